package com.bradarel.model;

/**
 * The server's reply to a sent message: the result and the id the server gave the message.
 */
public class TalkMessageSend {
    private Result result;
    private long msgId;

    public Result getResult() {
        return result;
    }

    public long getMsgId() {
        return msgId;
    }
}
