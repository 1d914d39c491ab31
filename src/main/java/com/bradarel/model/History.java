/*
 * Holds one history entry: an id, its text and a time stored as a long.
 */
package com.bradarel.model;

public class History {

    public int id;
    public String text;
    public long time;
}
