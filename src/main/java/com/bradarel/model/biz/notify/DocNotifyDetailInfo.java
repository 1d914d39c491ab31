package com.bradarel.model.biz.notify;

import java.util.ArrayList;

/**
 * One read-reminder in detail: the document, who sent it, who handles it, and the messages left on it.
 */
public class DocNotifyDetailInfo {
    private int notifyId; // 消息标识
    private int notifyType; // 消息类型
    private long fileId; // 文档标识(文件)
    private long folderId; // 文档标识(文件夹)
    private String fName; // 文档名称
    private int creator; // 创建者标识
    private String creatorName; // 创建者名称
    private long createTime; // 创建时间
    private String message; // 附言
    private int currentHandleState; // 我的处理状态
    private boolean handler; // 我是否为处理人
    private ArrayList<Handle> handleList; // 处理人列表
    private ArrayList<Message> messageList; // 留言列表

    public static class Handle {
        private int userId;
        private String userName;
        private int handleState;
        private long handleTime;

        public String getUserName() {
            return userName;
        }

        public int getHandleState() {
            return handleState;
        }

        public long getHandleTime() {
            return handleTime;
        }
    }

    public static class Message {
        private long messageId;
        private int userId;
        private String userName;
        private int gender;
        private String message;
        private long createTime;

        public long getMessageId() {
            return messageId;
        }

        public int getUserId() {
            return userId;
        }

        public String getUserName() {
            return userName;
        }

        public int getGender() {
            return gender;
        }

        public String getMessage() {
            return message;
        }

        public long getCreateTime() {
            return createTime;
        }
    }

    public int getNotifyType() {
        return notifyType;
    }

    public long getFileId() {
        return fileId;
    }

    public long getFolderId() {
        return folderId;
    }

    public String getfName() {
        return fName;
    }

    public int getCreator() {
        return creator;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getMessage() {
        return message;
    }

    public int getCurrentHandleState() {
        return currentHandleState;
    }

    public boolean isHandler() {
        return handler;
    }

    public ArrayList<Handle> getHandleList() {
        return handleList;
    }

    public ArrayList<Message> getMessageList() {
        return messageList;
    }

    public void setMessageList(ArrayList<Message> messageList) {
        this.messageList = messageList;
    }
}
