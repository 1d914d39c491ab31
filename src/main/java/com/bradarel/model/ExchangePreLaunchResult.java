/*
 * Holds the reply to preparing an exchange: a code string, a result code, and the file and folder
 * ids as boxed Long lists.
 */
package com.bradarel.model;

import java.util.ArrayList;

public class ExchangePreLaunchResult {

    public String code;

    public int result;

    public Data data;

    public static final class Data {
        public ArrayList<Long> fileIds;

        public ArrayList<Long> folderIds;
    }
}
