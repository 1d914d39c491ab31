/*
 * Response holding a status code and two counts; both counts read 0 when never assigned.
 */
package com.bradarel.model;

/**
 * 印章数量 请求结果
 */
public class SigningSignaturesResult {

    public int result;

    public Data data;

    public static class Data {
        /**
         * 印章数量
         */
        public int signatureCount;
        /**
         * 位置数量
         */
        public int positionCount;
    }
}
