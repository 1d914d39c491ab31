/*
 * Holds a list of users, each with a name and a user id, under an int result code.
 */
package com.bradarel.model;

import java.util.ArrayList;

public class ExchangeAuditResult {

    public int result;

    public ArrayList<Item> data;

    public static final class Item {
        public String name;

        public int userId;
    }
}
