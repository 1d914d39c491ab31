/*
 * Holds the reply to sending an email: a Result and a numeric send status, both reached through
 * plain getters and setters.
 */
package com.bradarel.model;

/**
 * <p>文件描述：email发送返回值类。</p>
 */
public class EmailSendResult {
    private Result result;//发送结果
    private int sendResult;//发送状态 0成功，1失败，2停用

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public int getSendResult() {
        return sendResult;
    }

    public void setSendResult(int sendResult) {
        this.sendResult = sendResult;
    }

}
