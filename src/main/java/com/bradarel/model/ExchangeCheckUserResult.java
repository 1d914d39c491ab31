/*
 * Holds a list of accounts, each with an account id and a name, under an int result code.
 */
package com.bradarel.model;

import java.util.ArrayList;

public class ExchangeCheckUserResult {

    public int result;

    public ArrayList<Item> data;

    public static final class Item {
        public int accountId;
        public String name;
    }
}
