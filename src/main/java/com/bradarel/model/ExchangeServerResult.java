/*
 * Holds a list of exchange servers, each with a display name, a code string and a numeric id.
 */
package com.bradarel.model;

import java.util.ArrayList;

public class ExchangeServerResult {

    public int result;

    public ArrayList<Item> data;

    public static final class Item {
        public String serverName;

        public String serverCode;

        public long serverId;
    }
}
