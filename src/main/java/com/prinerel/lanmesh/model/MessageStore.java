package com.prinerel.lanmesh.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.prinerel.lanmesh.core.Const;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** 聊天记录数据库（SQLite），每个会话只保留最新 MAX_MESSAGES_PER_PEER 条。 */
public class MessageStore extends SQLiteOpenHelper {

    private static final String DB = "messages.db";
    private static final String T = "messages";

    public MessageStore(Context ctx) {
        super(ctx.getApplicationContext(), DB, null, 1);
    }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + T + " (peer_id TEXT NOT NULL, msg_id TEXT NOT NULL, ts INTEGER NOT NULL,"
                + " data TEXT NOT NULL, PRIMARY KEY (peer_id, msg_id))");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    public synchronized void append(ChatMessage m) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("peer_id", m.peerDeviceId);
        v.put("msg_id", m.msgId);
        v.put("ts", m.timestamp);
        v.put("data", toJson(m));
        db.insertWithOnConflict(T, null, v, SQLiteDatabase.CONFLICT_REPLACE);
        // 超出上限的旧消息删掉
        db.execSQL("DELETE FROM " + T + " WHERE peer_id = ? AND rowid NOT IN (SELECT rowid FROM " + T
                + " WHERE peer_id = ? ORDER BY ts DESC, rowid DESC LIMIT ?)",
                new Object[]{m.peerDeviceId, m.peerDeviceId, Const.MAX_MESSAGES_PER_PEER});
    }

    public synchronized void update(ChatMessage m) {
        ContentValues v = new ContentValues();
        v.put("data", toJson(m));
        getWritableDatabase().update(T, v, "peer_id = ? AND msg_id = ?", new String[]{m.peerDeviceId, m.msgId});
    }

    public synchronized ChatMessage find(String peerId, String msgId) {
        List<ChatMessage> l = query("peer_id = ? AND msg_id = ?", new String[]{peerId, msgId});
        return l.isEmpty() ? null : l.get(0);
    }

    /** 旧的在前。 */
    public synchronized List<ChatMessage> load(String peerId) {
        return query("peer_id = ?", new String[]{peerId});
    }

    public synchronized void remove(String peerId, String msgId) {
        getWritableDatabase().delete(T, "peer_id = ? AND msg_id = ?", new String[]{peerId, msgId});
    }

    public synchronized void clear(String peerId) {
        getWritableDatabase().delete(T, "peer_id = ?", new String[]{peerId});
    }

    public synchronized List<String> peerIds() {
        List<String> out = new ArrayList<>();
        Cursor c = getReadableDatabase().query(true, T, new String[]{"peer_id"}, null, null, null, null, null, null);
        try { while (c.moveToNext()) out.add(c.getString(0)); } finally { c.close(); }
        return out;
    }

    private List<ChatMessage> query(String where, String[] args) {
        List<ChatMessage> out = new ArrayList<>();
        Cursor c = getReadableDatabase().query(T, new String[]{"data"}, where, args, null, null, "ts ASC, rowid ASC");
        try { while (c.moveToNext()) out.add(fromJson(c.getString(0))); } finally { c.close(); }
        return out;
    }

    private static String toJson(ChatMessage m) {
        try {
            return new JSONObject()
                    .put("msgId", m.msgId).put("peerDeviceId", m.peerDeviceId)
                    .put("direction", m.direction).put("type", m.type).put("text", m.text)
                    .put("timestamp", m.timestamp).put("status", m.status).put("error", m.error)
                    .put("fileId", m.fileId).put("fileName", m.fileName).put("fileSize", m.fileSize)
                    .put("sha256", m.sha256).put("localPath", m.localPath).put("sourceUri", m.sourceUri)
                    .put("sourcePath", m.sourcePath).put("progress", m.progress).put("speed", m.speed)
                    .put("transferMode", m.transferMode).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static ChatMessage fromJson(String s) {
        ChatMessage m = new ChatMessage();
        try {
            JSONObject o = new JSONObject(s);
            m.msgId = o.optString("msgId", m.msgId);
            m.peerDeviceId = str(o, "peerDeviceId");
            m.direction = str(o, "direction");
            m.type = str(o, "type");
            m.text = str(o, "text");
            m.timestamp = o.optLong("timestamp", m.timestamp);
            m.status = str(o, "status");
            m.error = str(o, "error");
            m.fileId = str(o, "fileId");
            m.fileName = str(o, "fileName");
            m.fileSize = o.optLong("fileSize", 0);
            m.sha256 = str(o, "sha256");
            m.localPath = str(o, "localPath");
            m.sourceUri = str(o, "sourceUri");
            m.sourcePath = str(o, "sourcePath");
            m.progress = o.optInt("progress", 0);
            m.speed = o.optLong("speed", 0);
            m.transferMode = str(o, "transferMode");
        } catch (Exception ignore) {}
        return m;
    }

    /** 缺省字段读作 null（JSONObject.put(null) 不写键）。 */
    private static String str(JSONObject o, String k) {
        return o.isNull(k) ? null : o.optString(k);
    }
}
