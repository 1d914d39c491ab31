/*
 * Wraps a push command name with an optional payload. Message addresses a payload to one user or
 * one group by id.
 */
package com.bradarel.model.im;

/**
 * 推送信息
 */
public class PushInfo {
    public String cmd; //login在线 logon上线 logout下线  leave离开
    public Object data;

    public PushInfo(String cmd, Object data) {
        this.cmd = cmd;
        this.data = data;
    }

    /**
     * For commands that carry no payload, so data is null.
     */
    public PushInfo(String cmd) {
        this.cmd = cmd;
        this.data = null;
    }

    public static class Message {
        public String push; //消息类型（USER or GROUP）
        public long to; //要收消息的用户或组id  USER为userId   GROUP为groupId
        public Object data;

        public Message(String push, long to, Object data) {
            this.push = push;
            this.to = to;
            this.data = data;
        }
    }
}
