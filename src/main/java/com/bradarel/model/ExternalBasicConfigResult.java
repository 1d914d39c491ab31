/*
 * Holds two switches, one that turns off setting a watermark and one that turns off setting access
 * users, under a result code.
 */
package com.bradarel.model;

public class ExternalBasicConfigResult {

    public Data data;

    public int result;

    public static class Data {
        public boolean disabledSetWatermark;

        public boolean disabledSetAccessUsers;
    }
}
