/*
 * Defines the LanMesh wire format, in which each frame is a big-endian int payload length, one
 * type byte, then the payload. Writer puts whole frames on a stream under its own lock, Reader
 * parses them back into Frame objects, and Frame.json turns a payload into a JSON object. Chunk
 * frames put a 4-byte chunk index ahead of raw bytes. Chunk bitmaps travel as Base64 strings of
 * BitSet bytes, and countSet tallies them within a chunk count.
 */
package com.prinerel.lanmesh.net;

import android.util.Base64;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.BitSet;

import com.prinerel.lanmesh.core.Const;

import org.json.JSONObject;

/**
 * LanMesh 帧协议。
 *
 * 帧布局：
 *   [int length][byte type][payload]
 *     - length: 大端 int，仅指 type 之后 payload 的字节数（不含 length/type 自身）
 *     - type: 1 字节
 *     - payload: 由 type 决定，多数为 UTF-8 JSON；T_CHUNK 例外：
 *         [int chunkIndex][chunk bytes...]
 *
 * JSON 使用 org.json。
 */
public final class Protocol {

    public static final String MAGIC = "LMSH";

    // ---- 帧类型 ----
    public static final int T_HELLO          = 0x01; // 握手
    public static final int T_HELLO_ACK      = 0x02; // 握手回包
    public static final int T_TEXT           = 0x03; // 文本消息
    public static final int T_TEXT_ACK       = 0x04; // 文本收悉
    public static final int T_FILE_OFFER     = 0x05; // 发送方请求发送文件
    public static final int T_FILE_ACCEPT    = 0x06; // 接收方接受
    public static final int T_FILE_REJECT    = 0x07; // 接收方拒绝
    public static final int T_CHUNK          = 0x08; // 分片（payload 前 4B 为 chunkIndex）
    public static final int T_FILE_DONE      = 0x09; // 发送方文件流结束
    public static final int T_FILE_RESULT    = 0x0A; // 接收方处理结果
    public static final int T_CANCEL         = 0x0B; // 中止传输
    public static final int T_PING           = 0x0C; // 心跳
    public static final int T_PONG           = 0x0D;
    // ---- 配对 ----
    public static final int T_TRUST_REQUEST  = 0x0E; // 请求对方授权信任
    public static final int T_TRUST_DENIED   = 0x0F; // 信任请求被拒绝
    public static final int T_BYE            = 0x10; // 主动断开

    private Protocol() {}

    // ---- 帧读写 ----

    /** 单方向的简单帧写入器；write 每次写整帧在锁内完成。 */
    public static final class Writer {
        private final DataOutputStream out;

        public Writer(OutputStream os) {
            this.out = new DataOutputStream(os);
        }

        /**
         * Synchronized, so length, type and payload of one frame are never interleaved with
         * another thread's frame; a 10-byte payload puts 4 + 1 + 10 = 15 bytes on the stream.
         */
        public synchronized void write(int type, byte[] payload) throws IOException {
            if (payload == null) payload = new byte[0];
            out.writeInt(payload.length);
            out.writeByte(type);
            out.write(payload);
            out.flush();
        }

        /**
         * A null object sends an empty payload, which Frame.json on the other side reads as an
         * empty JSON object.
         */
        public void writeJson(int type, JSONObject json) throws IOException {
            byte[] bs = json == null ? new byte[0] : json.toString().getBytes("UTF-8");
            write(type, bs);
        }

        /** 写 CHUNK 帧：payload = [int chunkIndex][bytes...]。 */
        public synchronized void writeChunk(int chunkIndex, byte[] chunk, int offset, int len) throws IOException {
            // The length field counts the index too, so a 1000-byte chunk is written with length
            // 1004; this method locks the same monitor as write, so chunk and JSON frames do not
            // interleave.
            int payloadLen = 4 + len;
            out.writeInt(payloadLen);
            out.writeByte(T_CHUNK);
            out.writeInt(chunkIndex);
            out.write(chunk, offset, len);
            out.flush();
        }
    }

    /** 单方向的简单帧读取器，阻塞读。返回 null 表示对端关闭。 */
    public static final class Reader {
        private final DataInputStream in;

        public Reader(InputStream is) {
            this.in = new DataInputStream(is);
        }

        public Frame read() throws IOException {
            int len;
            try {
                // Only an end of stream before the length yields null; one that comes later,
                // mid-frame, throws EOFException from readUnsignedByte or readFully.
                len = in.readInt();
            } catch (EOFException eof) {
                return null;
            }
            // 防御非法长度（避免巨量内存分配）
            if (len < 0 || len > Const.MAX_FRAME_BYTES) {
                // Checked before allocating the payload buffer; a zero length is allowed and gives
                // an empty payload.
                throw new IOException("非法帧长度: " + len);
            }
            // Read unsigned, so the type is 0 to 255 and matches the T_ constants written by
            // writeByte.
            int type = in.readUnsignedByte();
            byte[] payload = new byte[len];
            in.readFully(payload);
            return new Frame(type, payload);
        }
    }

    public static final class Frame {
        public final int type;
        public final byte[] payload;
        public Frame(int type, byte[] payload) { this.type = type; this.payload = payload; }
        public JSONObject json() {
            // Any failure, including an empty payload or malformed UTF-8 JSON, yields an empty
            // object rather than an exception.
            try { return new JSONObject(new String(payload, "UTF-8")); }
            catch (Throwable t) { return new JSONObject(); }
        }
    }

    // ---- bitmap helpers (Base64 of BitSet) ----

    public static String bitsetToBase64(BitSet bs) {
        // toByteArray is little-endian and drops trailing zero bytes, so bits 0 and 9 give bytes
        // 0x01 0x02 ("AQI="), and an empty set gives an empty string.
        byte[] bytes = (bs == null ? new BitSet() : bs).toByteArray();
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static BitSet bitsetFromBase64(String b64) {
        if (b64 == null || b64.length() == 0) return new BitSet();
        try {
            // Malformed Base64 is caught and treated like an empty bitmap.
            return BitSet.valueOf(Base64.decode(b64, Base64.NO_WRAP));
        } catch (Throwable t) {
            return new BitSet();
        }
    }

    /** 仅返回前 totalChunks 位中置位的数量。 */
    public static int countSet(BitSet bs, int totalChunks) {
        if (bs == null) return 0;
        int n = 0;
        // Stops at the first set bit at or beyond totalChunks, so bits {0, 2, 5} with totalChunks
        // 4 count as 2.
        for (int i = bs.nextSetBit(0); i >= 0 && i < totalChunks; i = bs.nextSetBit(i + 1)) n++;
        return n;
    }

    public static String typeName(int type) {
        switch (type) {
            case T_HELLO:          return "HELLO";
            case T_HELLO_ACK:      return "HELLO_ACK";
            case T_TEXT:           return "TEXT";
            case T_TEXT_ACK:       return "TEXT_ACK";
            case T_FILE_OFFER:     return "FILE_OFFER";
            case T_FILE_ACCEPT:    return "FILE_ACCEPT";
            case T_FILE_REJECT:    return "FILE_REJECT";
            case T_CHUNK:          return "CHUNK";
            case T_FILE_DONE:      return "FILE_DONE";
            case T_FILE_RESULT:    return "FILE_RESULT";
            case T_CANCEL:         return "CANCEL";
            case T_PING:           return "PING";
            case T_PONG:           return "PONG";
            case T_TRUST_REQUEST:  return "TRUST_REQUEST";
            case T_TRUST_DENIED:   return "TRUST_DENIED";
            case T_BYE:            return "BYE";
            // Unknown codes print in decimal, so 0x11 becomes "T?17".
            default:               return "T?" + type;
        }
    }
}
