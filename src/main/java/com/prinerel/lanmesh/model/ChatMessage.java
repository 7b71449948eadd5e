package com.prinerel.lanmesh.model;

import java.util.UUID;

/** 一条聊天记录：文本或文件。 */
public class ChatMessage {
    public String msgId = UUID.randomUUID().toString();
    public String peerDeviceId;
    /** in / out */
    public String direction;
    /** text / file */
    public String type;
    public String text;
    public long timestamp = System.currentTimeMillis();
    /** sending / sent / failed / receiving / done / cancelled */
    public String status;
    public String error;

    public String fileId;
    public String fileName;
    public long fileSize;
    public String sha256;
    public String localPath;
    public String sourceUri;
    public String sourcePath;
    public int progress;
    public long speed;
    /** local / web */
    public String transferMode;

    public boolean isFile() { return "file".equals(type); }

    public boolean isOutgoing() { return "out".equals(direction); }
}
