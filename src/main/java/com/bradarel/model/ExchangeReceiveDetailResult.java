/*
 * Holds the detail of one received exchange: the approve id, a status, and its file and folder
 * ids.
 */
package com.bradarel.model;

public class ExchangeReceiveDetailResult {

    public int result;

    public Data data;

    public static class Data {
        public long approveId;

        public int status;

        public long folderId;

        public long fileId;
    }
}
