/*
 * Models a chat message and builds outgoing ones. Each newXxxMessage factory makes a fresh id,
 * "uuid-" followed by a random UUID, and stores it both as the message id and as data.uuid. It
 * sets push to GROUP or USER from isGroup, stamps the current time and clears recall. The
 * type-specific payload goes into Data.data as an ImageData, FileData or LinkData object.
 * newFileData and newLinkData turn an untyped payload back into those classes through a Gson round
 * trip.
 */
package com.bradarel.model.im;

import com.google.gson.Gson;

import java.util.UUID;

public class MessageInfo {
    public String id; // 消息ID uuid-xx
    public String push; // 消息类型 GROUP USER
    public long from; // 发送方
    public long to; // 群组ID或接收方ID
    public long timestamp; // 发送时间
    public boolean recall; // 撤回消息  true false
    public Data data;

    /**
     * Serializes the value with Gson and parses that JSON as FileData, so any object with matching
     * field names, such as a map, becomes a typed FileData. Gson skips fields that FileData lacks.
     */
    public static FileData newFileData(Object data) {
        Gson gson = new Gson();
        String json = gson.toJson(data);
        return gson.fromJson(json, FileData.class);
    }

    /**
     * Does the same Gson round trip as newFileData, but targets LinkData, so the id, name,
     * isFolder and the other link fields are copied by name.
     */
    public static LinkData newLinkData(Object data) {
        Gson gson = new Gson();
        String json = gson.toJson(data);
        return gson.fromJson(json, LinkData.class);
    }

    /**
     * A text message carries the text in data.value and has no nested payload, so data.data stays
     * null and data.fileId stays 0.
     */
    public static MessageInfo newTextMessage(String value, boolean isGroup, long from, long to) {
        String uuid = "uuid-" + UUID.randomUUID().toString();
        MessageInfo info = new MessageInfo();
        info.id = uuid;
        info.push = isGroup ? "GROUP" : "USER";
        info.from = from;
        info.to = to;
        info.recall = false;
        info.timestamp = System.currentTimeMillis();
        Data dataInfo = new Data();
        dataInfo.type = "text";
        dataInfo.uuid = uuid;
        dataInfo.value = value;
        info.data = dataInfo;
        return info;
    }

    /**
     * The file name also goes into data.value. orgWidth and orgHeight copy the given width and
     * height, so no separate original size is kept.
     */
    public static MessageInfo newImageMessage(String fileName, long fileSize, int width, int height, boolean isGroup, long from, long to) {
        String uuid = "uuid-" + UUID.randomUUID().toString();
        MessageInfo info = new MessageInfo();
        info.id = uuid;
        info.push = isGroup ? "GROUP" : "USER";
        info.from = from;
        info.to = to;
        info.recall = false;
        info.timestamp = System.currentTimeMillis();
        Data data = new Data();
        data.type = "img";
        data.uuid = uuid;
        data.value = fileName;
        ImageData imageData = new ImageData();
        String fileExt = "";
        // The extension is the text after the last dot, or empty if there is no dot. For example
        // "photo.tar.gz" gives "gz" and "notes." gives "". fileName must not be null.
        int lastIndexOf = fileName.lastIndexOf(".");
        if (lastIndexOf != -1) {
            fileExt = fileName.substring(lastIndexOf + 1);
        }
        imageData.ext = fileExt;
        imageData.name = fileName;
        imageData.size = fileSize;
        imageData.width = width;
        imageData.height = height;
        imageData.orgWidth = width;
        imageData.orgHeight = height;
        data.data = imageData;
        info.data = data;
        return info;
    }

    /**
     * The name goes into data.value, and the extension and size go into a FileData payload.
     */
    public static MessageInfo newFileMessage(String fileName, long fileSize, boolean isGroup, long from, long to) {
        String uuid = "uuid-" + UUID.randomUUID().toString();
        MessageInfo info = new MessageInfo();
        info.id = uuid;
        info.push = isGroup ? "GROUP" : "USER";
        info.from = from;
        info.to = to;
        info.recall = false;
        info.timestamp = System.currentTimeMillis();
        Data data = new Data();
        data.type = "file";
        data.uuid = uuid;
        data.value = fileName;
        data.fileId = 0;
        FileData fileData = new FileData();
        String fileExt = "";
        // Extension rule as for images: "report.pdf" yields "pdf", and a name with no dot yields
        // "".
        int lastIndexOf = fileName.lastIndexOf(".");
        if (lastIndexOf != -1) {
            fileExt = fileName.substring(lastIndexOf + 1);
        }
        fileData.ext = fileExt;
        fileData.size = fileSize;
        data.data = fileData;
        info.data = data;
        return info;
    }

    /**
     * Builds a message that points at an existing file or folder. linkData.id joins fId and
     * serverId with a pipe, so fId 35 and serverId 2 give "35|2".
     */
    public static MessageInfo newLinkMessage(long fId, long serverId, long parentFolderId, boolean isFolder, String fileName, long timeStamp, String extend, String type, boolean isGroup, long from, long to) {
        String uuid = "uuid-" + UUID.randomUUID().toString();
        MessageInfo info = new MessageInfo();
        info.id = uuid;
        info.push = isGroup ? "GROUP" : "USER";
        info.from = from;
        info.to = to;
        info.recall = false;
        info.timestamp = System.currentTimeMillis();
        Data data = new Data();
        data.type = "link";
        data.uuid = uuid;
        data.value = fileName;
        data.fileId = 0;
        LinkData linkData = new LinkData();
        String fileExt = "";
        int lastIndexOf = fileName.lastIndexOf(".");
        linkData.id = fId + "|" + serverId;
        // A folder gets an empty extension even if its name has a dot: a folder named "v1.2"
        // yields "" rather than "2".
        if (!isFolder && lastIndexOf != -1) {
            fileExt = fileName.substring(lastIndexOf + 1);
        }
        linkData.ext = fileExt;
        linkData.extend = extend;
        linkData.name = fileName;
        linkData.type = type;
        linkData.isFolder = isFolder;
        // Every link built by this factory starts with canViewer false.
        linkData.canViewer = false;
        // This is the caller's timeStamp, kept apart from the message timestamp, which comes from
        // the clock.
        linkData.timeStamp = timeStamp;
        linkData.parentFolderId = parentFolderId;
        data.data = linkData;
        info.data = data;
        return info;
    }

    /**
     * Common envelope for all message types. type selects which payload class data holds.
     */
    public static class Data {
        public String type; // img file link text
        public String uuid;
        public long fileId; // fileId
        public String value;
        /**
         * Link messages put a LinkData here, and text messages leave it null.
         */
        public Object data; // img ImageData   file FileData
    }

    public static class ImageData {
        public long size; // 文件大小
        public String name;
        public String ext; // 文件扩展名
        public int orgHeight; // 高分辨率图片高
        public int orgWidth; // 高分辨率图片宽
        public int height; // 图片高
        public int width;  // 图片宽
    }

    public static class FileData {
        public String ext; // 文件扩展名
        public long size; //  文件大小
    }

    public static class LinkData {
        public String id;
        public String ext; // 文件扩展名
        public String extend;
        public String name;
        public String type; //文件类型
        public boolean isFolder; //是否是文件夹
        public boolean canViewer; //是否支持在线浏览
        public long timeStamp;
        public long parentFolderId; //上级文件夹或库的ID

    }
}
