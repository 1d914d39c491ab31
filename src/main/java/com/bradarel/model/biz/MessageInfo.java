package com.bradarel.model.biz;

/**
 * Message record with public fields. The meaning of each value follows the inline notes, and
 * nothing here enforces it.
 */
public class MessageInfo {
    public long talkId;
    public long msgId;      //消息记录ID.
    public int msgType;     //消息类型.
    public String code;     //讨论编号.
    public int senderId;    //发送者id.
    public String senderName;
    public String talkName; //讨论名称
    public int userType;    //用户类型(1:人; 2:组).
    public int userId;      //用户id.
    public int userSex;     //用户性别.
    public String userName; //用户名称
    public long remindId;   //消息ID.
    public long remindTime; //消息时间.
    public String content;  //内容.
    public long readTime;   //阅读时间.
    /**
     * 0 means read and 1 means unread. No other value is handled in this class.
     */
    public int unread;      //unread(0:已：1：未读)

    /**
     * A workshop (group) talk: MsgService.saveMessage stores its row with userSex -1, a person's
     * with the participant's sex.
     */
    public boolean isWorkShop() {
        return userSex == -1;
    }
}
