/*
 * Signing reply: a result code and two signature counts in data.
 */
package com.bradarel.model;

public class SigningSignatureResult {

    public int result;
    public Data data;

    public static class Data {
        public int signatureCount;// 文档所有签章数量
        public int positionCount;// 当前用户可操作签章位置数量
    }
}
