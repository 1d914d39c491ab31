package com.bradarel.model;

/**
 * Where to sign a process's PDF: the signing page, and the addresses to fetch and put back the file.
 */
public class ProcessSignPDF {
    public int result;
    public String resultDesc;
    public Address data;

    public static class Address {
        public String url;
        public String getFileAddress;
        public String putFileAddress;

        public String getUrl() {
            return url;
        }

        public String getGetFileAddress() {
            return getFileAddress;
        }

        public String getPutFileAddress() {
            return putFileAddress;
        }
    }

    public int getResult() {
        return result;
    }

    public Address getData() {
        return data;
    }
}
