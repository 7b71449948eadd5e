/*
 * Handles one inbound TCP connection from start to end. It reads a HELLO frame, checks the magic
 * value and the device id, and records the peer's address in PeerRegistry and Prefs. An untrusted
 * peer is put to TrustGate, and then HELLO-ACK is sent. After that it reads frames until the
 * stream ends or BYE arrives. Text frames are stored in MessageStore and acknowledged. A file
 * offer takes over the same Reader to receive chunks into a .part file, with a .state bitmap that
 * allows resume, then checks SHA-256, renames the file and may copy it into a SAF tree. The UI is
 * told through Bus posts, and TransferManager tracks the running job.
 */
package com.prinerel.lanmesh.net;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.prinerel.lanmesh.core.Bus;
import com.prinerel.lanmesh.core.Const;
import com.prinerel.lanmesh.core.Prefs;
import com.prinerel.lanmesh.core.StorageUtil;
import com.prinerel.lanmesh.core.Util;
import com.prinerel.lanmesh.model.ChatMessage;
import com.prinerel.lanmesh.model.MessageStore;
import com.prinerel.lanmesh.model.Peer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.util.BitSet;

import org.json.JSONObject;

/**
 * 一条入站连接的完整处理：HELLO 握手 → 信任判定 → 消息循环（文本 / 文件接收 / 取消 / ping）。
 */
public class Session implements Runnable {
    private static final String TAG = "LanMeshSession";
    /** A file receive fails when no chunk has arrived for this long. */
    private static final long RECEIVE_TIMEOUT_MS = 10 * 60 * 1000L;

    /**
     * Called on the session thread, so run() blocks until it answers; a null gate counts as a
     * refusal.
     */
    public interface TrustGate {
        /** 对方首次连来请求信任，返回 true=同意。 */
        boolean askTrust(String deviceId, String nickname, String address);
    }

    /**
     * Also blocks the session thread; when auto-accept is off and this gate is null, every offer
     * is rejected.
     */
    public interface FileGate {
        /** 未开启自动接收时询问是否接受文件，返回 true=接受。 */
        boolean askAccept(String peerDeviceId, String fileName, long size);
    }

    private final Context ctx;
    private final Socket socket;
    private final Prefs prefs;
    private final MessageStore store;
    private final PeerRegistry peers;
    private final TransferManager transfer;
    private final TrustGate trustGate;
    private final FileGate fileGate;

    public Session(Context ctx, Socket socket, Prefs prefs, MessageStore store,
                   PeerRegistry peers, TransferManager transfer,
                   TrustGate trustGate, FileGate fileGate) {
        // Only the application context is kept, so the session never holds an Activity; it is used
        // for the storage directory and for ContentResolver/DocumentFile calls.
        this.ctx = ctx.getApplicationContext();
        this.socket = socket;
        this.prefs = prefs;
        this.store = store;
        this.peers = peers;
        this.transfer = transfer;
        this.trustGate = trustGate;
        this.fileGate = fileGate;
    }

    @Override
    public void run() {
        try {
            // The timeout covers every in.read(), including those inside the file loop; a silent
            // peer raises an exception that is caught below and ends that stage.
            socket.setSoTimeout(Const.SOCKET_TIMEOUT_MS);
            socket.setReceiveBufferSize(256 * 1024);
            Protocol.Reader in = new Protocol.Reader(socket.getInputStream());
            Protocol.Writer out = new Protocol.Writer(socket.getOutputStream());

            // The first frame must be HELLO; anything else returns without a reply, and the
            // finally block closes the socket.
            Protocol.Frame first = in.read();
            if (first == null || first.type != Protocol.T_HELLO) {
                Log.w(TAG, "非 HELLO 首帧，关闭");
                return;
            }
            JSONObject hello = first.json();
            if (!Protocol.MAGIC.equals(hello.optString("magic", ""))) {
                Log.w(TAG, "magic 不匹配，关闭");
                return;
            }
            String peerId = hello.optString("deviceId", "");
            String peerNick = hello.optString("nickname", "");
            int peerPort = hello.optInt("port", 0);
            // An id shorter than 8 characters, or one equal to our own id (a connection from this
            // device), is dropped with no reply.
            if (peerId.length() < 8 || peerId.equals(prefs.deviceId())) return;

            String remoteIp = socket.getInetAddress().getHostAddress();
            // An unknown peer is inserted with source "manual" and is then fetched again, so that
            // peer refers to the registry's own object; if it is still null, the session just
            // closes.
            Peer peer = peers.get(peerId);
            if (peer == null) {
                peers.upsert(peerId, peerNick, remoteIp,
                        peerPort > 0 ? peerPort : Const.DEFAULT_TCP_PORT, "manual");
                peer = peers.get(peerId);
            }
            if (peer != null) {
                // These fields are written straight onto the registry's object; host always comes
                // from the socket's remote address, not from the HELLO.
                peer.nickname = peerNick;
                peer.lastSeen = System.currentTimeMillis();
                if (peerPort > 0) peer.port = peerPort;
                peer.host = remoteIp;
                // Saves the advertised port or, when that is 0, the port already known, so a later
                // outbound connection can reach this peer.
                prefs.rememberPeerAddress(peerId, remoteIp, peerPort > 0 ? peerPort : peer.port);

                // 信任判定
                if (!prefs.isTrusted(peerId)) {
                    // A peer that was denied before gets TRUST_DENIED without the gate being asked
                    // again.
                    if (prefs.isDenied(peerId)) {
                        out.writeJson(Protocol.T_TRUST_DENIED, new JSONObject().put("reason", "已被拒绝"));
                        return;
                    }
                    // 发送信任请求并等待确认
                    out.writeJson(Protocol.T_TRUST_REQUEST, new JSONObject()
                            .put("deviceId", prefs.deviceId())
                            .put("nickname", prefs.nickname()));
                    // The TRUST_REQUEST sent above gives the peer our id and nickname while
                    // askTrust blocks; the socket timeout covers only reads, so it does not limit
                    // this wait.
                    boolean accepted = trustGate != null
                            && trustGate.askTrust(peerId, peerNick, remoteIp);
                    if (!accepted) {
                        out.writeJson(Protocol.T_TRUST_DENIED, new JSONObject().put("reason", "对方拒绝"));
                        return;
                    }
                    // Trust is saved in Prefs and also set on the in-memory peer, and
                    // PEERS_CHANGED makes peer lists redraw.
                    prefs.trust(peerId);
                    peer.trusted = true;
                    Bus.post(Bus.PEERS_CHANGED, null);
                }

                // HELLO-ACK
                out.writeJson(Protocol.T_HELLO_ACK, new JSONObject()
                        .put("ok", true)
                        .put("deviceId", prefs.deviceId())
                        .put("nickname", prefs.nickname())
                        .put("port", 0));

                // 消息循环
                while (true) {
                    // A null frame means the stream ended; the loop exits and the finally block
                    // closes the socket.
                    Protocol.Frame f = in.read();
                    if (f == null) break;
                    switch (f.type) {
                        case Protocol.T_TEXT:
                            handleText(f.json(), peer, out);
                            break;
                        case Protocol.T_FILE_OFFER:
                            // handleFileOffer reads every later frame itself until the transfer
                            // ends, so text frames that arrive mid-transfer go to its switch,
                            // where only chunk, done, cancel, bye and ping are handled.
                            handleFileOffer(f.json(), peer, in, out);
                            break;
                        case Protocol.T_PING:
                            out.writeJson(Protocol.T_PONG, new JSONObject());
                            break;
                        case Protocol.T_CANCEL:
                            String cancelId = f.json().optString("fileId", "");
                            // Passes the id to TransferManager as is, even when the frame has none
                            // and the id is empty.
                            transfer.cancel(cancelId);
                            break;
                        case Protocol.T_BYE:
                            return;
                        default:
                            // ignore
                    }
                }
            }
        } catch (Throwable e) {
            String m = e.getMessage();
            // A socket closed from another thread shows up as an exception with this message; it
            // is logged at info level and not as a warning.
            if (m != null && m.contains("Socket closed")) {
                Log.i(TAG, "socket closed");
            } else {
                Log.w(TAG, "session error", e);
            }
        } finally {
            // Runs on every exit path, including the early returns after a bad HELLO or a refused
            // trust request.
            try { socket.close(); } catch (Throwable ignore) {}
        }
    }

    // ---------- text ----------
    private void handleText(JSONObject j, Peer peer, Protocol.Writer out) {
        try {
            String text = j.optString("text", "");
            // Empty text is dropped without a TEXT_ACK.
            if (text.length() == 0) return;
            ChatMessage m = new ChatMessage();
            // Keeps the sender's msgId so the ACK echoes the id the sender knows; without one, the
            // id ChatMessage already holds is used.
            m.msgId = j.optString("msgId", m.msgId);
            m.peerDeviceId = peer.deviceId;
            m.direction = "in";
            m.type = "text";
            m.text = text;
            // Uses the sender's timestamp, falling back to the local time when none is sent.
            m.timestamp = j.optLong("timestamp", System.currentTimeMillis());
            m.status = "sent";
            store.append(m);
            peer.lastSeen = System.currentTimeMillis();
            // Refreshes the registry entry using the peer's current host and port.
            peers.touch(peer.deviceId, peer.host, peer.port);
            Bus.post(Bus.MESSAGE_NEW, m);
            Bus.post(Bus.PEERS_CHANGED, null);
            transfer.notifyMessage(peer.displayName(), text);
            // The ACK is sent only after the message is stored; a failure at any step is logged
            // and the session keeps reading frames.
            out.writeJson(Protocol.T_TEXT_ACK, new JSONObject()
                    .put("msgId", m.msgId).put("ok", true));
        } catch (Throwable t) {
            Log.w(TAG, "handleText failed", t);
        }
    }

    // ---------- file ----------
    private void handleFileOffer(JSONObject j, Peer peer, Protocol.Reader in, Protocol.Writer out) {
        // The offered name goes through Util.safeFileName before it is used for the final file or
        // shown to the gate.
        String fileId = j.optString("fileId", "");
        String fileName = Util.safeFileName(j.optString("fileName", "file"));
        long fileSize = j.optLong("fileSize", 0L);
        int chunkSize = j.optInt("chunkSize", Const.CHUNK_SIZE);
        String sha256 = j.optString("sha256", "");

        // A rejection sends FILE_REJECT and returns to run()'s loop, so the connection stays open
        // for further frames.
        if (fileId.length() == 0 || fileSize <= 0 || chunkSize <= 0) {
            reject(out, fileId, "参数不合法"); return;
        }
        if (chunkSize > 2097144) { reject(out, fileId, "分块过大"); return; }

        // 未开启自动接收时需经 FileGate 确认，没有 FileGate 则拒绝
        boolean accept = true;
        // With auto-accept on, the gate is skipped; otherwise askAccept blocks this thread until
        // the user decides.
        if (!prefs.autoAcceptFiles()) {
            accept = fileGate != null && fileGate.askAccept(peer.deviceId, fileName, fileSize);
        }
        if (!accept) { reject(out, fileId, "对方未接受文件"); return; }

        File dir = getReceiveDir();
        if (dir == null) { reject(out, fileId, "无法创建保存目录"); return; }
        // Needs fileSize plus an 8 MiB margin of free space; a usable-space value of 0 skips the
        // check.
        long avail = dir.getUsableSpace();
        if (avail > 0 && avail < fileSize + 8 * 1024 * 1024) {
            reject(out, fileId, "对方存储空间不足"); return;
        }

        // Ceiling division. Example: a 5,000,000-byte file with 1,048,576-byte chunks gives
        // (5,000,000 + 1,048,575) / 1,048,576 = 5 chunks, and the last one holds 805,696 bytes.
        int total = (int) ((fileSize + chunkSize - 1) / chunkSize);
        File part = new File(dir, ".part-" + fileId);
        File state = new File(dir, ".state-" + fileId);
        // Both temp names are built from the sender's fileId; comparing canonical paths rejects an
        // id whose separators or ".." would place the file outside dir.
        if (!isDirectChild(dir, part) || !isDirectChild(dir, state)) {
            reject(out, fileId, "参数不合法"); return;
        }

        // 断点续传：恢复 recvBitmap
        BitSet recv = new BitSet(total);
        boolean resumed = false;
        // Resume needs both files, and the saved size, chunkSize and total must all match.
        // part.length() must equal fileSize, which setLength below makes true once a receive has
        // started.
        if (part.isFile() && state.isFile()) {
            try {
                JSONObject sj = new JSONObject(readSmall(state));
                if (sj.optLong("size", -1) == fileSize
                        && sj.optInt("chunkSize", -1) == chunkSize
                        && sj.optInt("total", -1) == total
                        && part.length() == fileSize) {
                    recv = Protocol.bitsetFromBase64(sj.optString("bits", ""));
                    resumed = true;
                }
            } catch (Throwable t) { Log.w(TAG, "resume state broken, restart", t); }
        }
        // Without a usable state, the old files are deleted and every chunk counts as missing.
        if (!resumed) {
            if (part.exists()) part.delete();
            if (state.exists()) state.delete();
            recv.clear();
        }

        // 回 FILE-ACCEPT
        try {
            // FILE_ACCEPT returns the bitmap of chunks already held along with the chunk size in
            // use; if it cannot be sent, the offer ends without creating a chat message.
            out.writeJson(Protocol.T_FILE_ACCEPT, new JSONObject()
                    .put("fileId", fileId)
                    .put("bitmap", Protocol.bitsetToBase64(recv))
                    .put("chunkSize", chunkSize));
        } catch (Throwable t) { Log.w(TAG, "send accept failed", t); return; }

        // 建文件消息
        String mid = "file-" + fileId;
        // The message id is derived from fileId, so a resumed offer reuses the same chat entry and
        // resets its status, error and speed instead of adding a new one.
        ChatMessage msg = store.find(peer.deviceId, mid);
        boolean created = (msg == null);
        if (msg == null) {
            msg = new ChatMessage();
            msg.msgId = mid;
            msg.peerDeviceId = peer.deviceId;
            msg.direction = "in";
            msg.type = "file";
            msg.fileId = fileId;
            msg.fileName = fileName;
            msg.fileSize = fileSize;
            msg.sha256 = sha256;
            msg.timestamp = System.currentTimeMillis();
            msg.status = "receiving";
            msg.transferMode = "local";
            // Progress starts from the bits already set; for example, 3 of 5 chunks gives 3 * 100
            // / 5 = 60.
            msg.progress = (int) (Protocol.countSet(recv, total) * 100L / Math.max(1, total));
            store.append(msg);
        } else {
            msg.fileName = fileName;
            msg.fileSize = fileSize;
            msg.sha256 = sha256;
            msg.status = "receiving";
            msg.error = null;
            msg.speed = 0;
            msg.progress = (int) (Protocol.countSet(recv, total) * 100L / Math.max(1, total));
            store.update(msg);
        }
        Bus.post(created ? Bus.MESSAGE_NEW : Bus.MESSAGE_UPDATED, msg);

        TransferManager.Job job = new TransferManager.Job(fileId, msg, fileSize);
        // A resumed byte count is the set chunks times chunkSize, clamped to fileSize because the
        // last chunk is shorter; 5 chunks give 5,242,880, clamped to 5,000,000.
        job.bytes = Protocol.countSet(recv, total) * (long) chunkSize;
        if (job.bytes > fileSize) job.bytes = fileSize;
        job.socket = socket;
        transfer.register(job);

        RandomAccessFile raf = null;
        String failed = "";
        long lastState = 0, lastProg = 0;
        long speedMark = System.currentTimeMillis();
        long speedBytes = job.bytes;
        long deadline = System.currentTimeMillis() + RECEIVE_TIMEOUT_MS;
        boolean ok = false;
        boolean stop = false;
        try {
            raf = new RandomAccessFile(part, "rw");
            // Setting the full length first lets chunks be written at any offset in any order, and
            // it makes the part length match fileSize for a later resume check.
            raf.setLength(fileSize);

            // job.cancelled is set outside this loop and is checked only between frames; the
            // deadline is also checked only between frames, while a blocked read is limited by the
            // socket timeout.
            while (!job.cancelled) {
                if (System.currentTimeMillis() > deadline) { failed = "接收超时"; ok = false; break; }
                Protocol.Frame f = in.read();
                if (f == null) { failed = "连接中断"; ok = false; break; }
                switch (f.type) {
                    case Protocol.T_CHUNK: {
                        // A chunk payload is a 4-byte big-endian chunk index followed by the data,
                        // so at least 5 bytes are needed.
                        if (f.payload.length < 5) break;
                        // Example: the index bytes 00 00 01 02 decode to 258.
                        int cidx = ((f.payload[0] & 0xff) << 24) | ((f.payload[1] & 0xff) << 16)
                                | ((f.payload[2] & 0xff) << 8) | (f.payload[3] & 0xff);
                        int clen = f.payload.length - 4;
                        // Out-of-range indexes are ignored without ending the transfer.
                        if (cidx < 0 || cidx >= total) break;
                        long offset = (long) cidx * chunkSize;
                        // Data beyond the end of the file is dropped; for example, index 4 starts
                        // at offset 4,194,304, so clen is capped at 805,696.
                        if (offset + clen > fileSize) clen = (int) (fileSize - offset);
                        if (clen <= 0) break;
                        raf.seek(offset);
                        raf.write(f.payload, 4, clen);
                        recv.set(cidx);
                        job.bytes += clen;
                        if (job.bytes > fileSize) job.bytes = fileSize;
                        long now = System.currentTimeMillis();
                        // The deadline counts from the last chunk, so only a stalled transfer times out.
                        deadline = now + RECEIVE_TIMEOUT_MS;
                        // Speed is measured over windows of at least one second; 2,000,000 bytes
                        // in 1,250 ms gives 1,600,000 bytes per second.
                        long dt = now - speedMark;
                        if (dt >= 1000) {
                            job.speed = (job.bytes - speedBytes) * 1000 / Math.max(1, dt);
                            speedBytes = job.bytes; speedMark = now;
                        }
                        // UI updates are limited to about one every 200 ms, and state writes to
                        // one every 1.5 s, which keeps Bus traffic and disk writes down.
                        if (now - lastProg > 200) {
                            msg.progress = job.percent();
                            msg.speed = job.speed;
                            Bus.post(Bus.MESSAGE_UPDATED, msg);
                            transfer.updateProgress(job);
                            lastProg = now;
                        }
                        if (now - lastState > 1500) {
                            writeState(state, fileSize, chunkSize, total, recv);
                            lastState = now;
                        }
                        break;
                    }
                    case Protocol.T_FILE_DONE: {
                        JSONObject cj = f.json();
                        // A non-empty hash in FILE_DONE replaces the one from the offer; whether
                        // the file is complete is judged only by the hash check further down.
                        String remoteSha = cj.optString("sha256", sha256);
                        if (remoteSha.length() > 0) sha256 = remoteSha;
                        ok = true; failed = "";
                        break;
                    }
                    case Protocol.T_CANCEL:
                        // CANCEL and BYE set stop, so the loop exits after the switch.
                        failed = "对方取消"; ok = false; stop = true; break;
                    case Protocol.T_BYE:
                        failed = "对方断开"; ok = false; stop = true; break;
                    case Protocol.T_PING:
                        out.writeJson(Protocol.T_PONG, new JSONObject()); break;
                    default: break;
                }
                if (ok || stop) break;
            }
            // A local cancel replaces any other failure text, and the status below becomes
            // "cancelled".
            if (job.cancelled) { failed = "已取消"; }
        } catch (Throwable t) {
            Log.w(TAG, "receive failed", t);
            // Any exception, a read timeout included, becomes the failure text: its message, or
            // the class name when there is no message.
            failed = (t.getMessage() == null) ? t.getClass().getSimpleName() : t.getMessage();
            ok = false;
        } finally {
            Util.closeQuietly(raf);
            // The bitmap is saved on every exit path, so a later offer with the same fileId can
            // resume from it.
            writeState(state, fileSize, chunkSize, total, recv);
            transfer.unregister(job);
        }

        // On failure, the .part and .state files stay on disk for resume, and the sender gets
        // FILE_RESULT with ok=false.
        if (!ok) {
            msg.status = job.cancelled ? "cancelled" : "failed";
            msg.error = failed;
            msg.speed = 0;
            store.update(msg);
            Bus.post(Bus.MESSAGE_UPDATED, msg);
            try {
                out.writeJson(Protocol.T_FILE_RESULT, new JSONObject()
                        .put("fileId", fileId).put("ok", false).put("error", failed));
            } catch (Throwable ig) {}
            return;
        }

        // SHA-256 校验
        msg.progress = 100; msg.speed = 0;
        // The status stays "receiving" at 100% while the file is being hashed.
        msg.status = "receiving";
        Bus.post(Bus.MESSAGE_UPDATED, msg);
        String actualSha = "";
        // If hashing throws, actualSha stays empty, and the comparison fails whenever a hash was
        // expected.
        try { actualSha = Util.sha256(part); } catch (Throwable ig) {}
        // An empty expected hash skips verification entirely.
        if (sha256.length() != 0 && !actualSha.equalsIgnoreCase(sha256)) {
            // The bad data is dropped, so a retry of this fileId fetches every chunk again.
            part.delete();
            state.delete();
            msg.status = "failed";
            msg.error = "SHA-256 校验失败";
            store.update(msg);
            Bus.post(Bus.MESSAGE_UPDATED, msg);
            try {
                out.writeJson(Protocol.T_FILE_RESULT, new JSONObject()
                        .put("fileId", fileId).put("ok", false)
                        .put("error", "SHA-256 校验失败").put("sha256", actualSha));
            } catch (Throwable ig) {}
            return;
        }

        // 重命名
        File finalFile = Util.uniqueFile(dir, fileName);
        // On a failed rename, .part and .state are left in place.
        boolean renamed = part.renameTo(finalFile);
        if (!renamed) {
            msg.status = "failed";
            msg.error = "文件重命名失败";
            store.update(msg);
            Bus.post(Bus.MESSAGE_UPDATED, msg);
            return;
        }
        // The state file is removed only after the rename succeeds.
        state.delete();

        // 可选：拷贝到 SAF 树，成功后删除本地文件
        String treePath = prefs.saveTreeUri();
        String savedUri = null;
        // When a SAF tree is set and the copy succeeds, the local file is deleted and localPath
        // holds the document Uri; otherwise it holds the absolute path.
        if (treePath != null && treePath.length() > 0) {
            savedUri = copyToTree(treePath, finalFile, fileName);
            if (savedUri != null) { finalFile.delete(); }
        }

        msg.status = "done";
        msg.localPath = (savedUri != null) ? savedUri : finalFile.getAbsolutePath();
        // The stored hash is the one computed from the received bytes.
        msg.sha256 = actualSha;
        msg.progress = 100;
        store.update(msg);
        Bus.post(Bus.MESSAGE_UPDATED, msg);
        Bus.toast("已接收 " + finalFile.getName());
        transfer.notifyDone("已接收 " + finalFile.getName());

        // Sent last, after the file is saved and the message marked done.
        try {
            out.writeJson(Protocol.T_FILE_RESULT, new JSONObject()
                    .put("fileId", fileId).put("ok", true).put("sha256", actualSha));
        } catch (Throwable ig) {}
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the parents are compared; any
     * IOException counts as not a direct child, so the offer is rejected.
     */
    private static boolean isDirectChild(File dir, File f) {
        try {
            File base = dir.getCanonicalFile();
            File c = f.getCanonicalFile();
            return base.equals(c.getParentFile());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Best effort: a write error is swallowed, because the caller returns right after it anyway.
     */
    private void reject(Protocol.Writer out, String fileId, String reason) {
        try {
            out.writeJson(Protocol.T_FILE_REJECT, new JSONObject()
                    .put("fileId", fileId).put("reason", reason));
        } catch (Throwable ig) {}
    }

    /**
     * Overwrites the whole state file with JSON holding size, chunkSize, total and the base64
     * bitmap; a failure is only logged, and the next offer then starts from zero.
     */
    private void writeState(File state, long fileSize, int chunkSize, int total, BitSet bits) {
        FileOutputStream fos = null;
        try {
            JSONObject j = new JSONObject();
            j.put("size", fileSize);
            j.put("chunkSize", chunkSize);
            j.put("total", total);
            j.put("bits", Protocol.bitsetToBase64(bits));
            fos = new FileOutputStream(state);
            fos.write(j.toString().getBytes("UTF-8"));
            fos.flush();
        } catch (Throwable t) {
            Log.w(TAG, "write resume state failed", t);
        } finally { Util.closeQuietly(fos); }
    }

    /**
     * Reads at most 256 KiB, looping because one read may return fewer bytes, and stops early at
     * end of stream.
     */
    private String readSmall(File f) throws Exception {
        FileInputStream fis = new FileInputStream(f);
        try {
            int n = (int) Math.min(f.length(), 256 * 1024);
            byte[] buf = new byte[n];
            int r = 0;
            while (r < n) {
                int x = fis.read(buf, r, n - r);
                if (x < 0) break; r += x;
            }
            return new String(buf, 0, r, "UTF-8");
        } finally { Util.closeQuietly(fis); }
    }

    /** 返回 Uri 字符串，失败返回 null */
    private String copyToTree(String treeUriStr, File src, String fileName) {
        // Creates a document in the tree and streams the file into it; it returns null when the
        // tree cannot be written, the document cannot be created, no stream opens, or anything
        // throws.
        OutputStream os = null; InputStream is = null;
        try {
            Uri treeUri = Uri.parse(treeUriStr);
            DocumentFile tree = DocumentFile.fromTreeUri(ctx, treeUri);
            if (tree == null || !tree.canWrite()) return null;
            // The MIME type comes only from the file extension.
            String mime = mimeOf(fileName);
            DocumentFile df = tree.createFile(mime, fileName);
            if (df == null) return null;
            is = new FileInputStream(src);
            os = ctx.getContentResolver().openOutputStream(df.getUri());
            if (os == null) return null;
            byte[] buf = new byte[256 * 1024];
            int n;
            while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
            os.flush();
            Log.i(TAG, "copied to tree: " + df.getUri());
            return df.getUri().toString();
        } catch (Throwable t) {
            Log.w(TAG, "copy to tree failed", t);
            return null;
        } finally { Util.closeQuietly(is); Util.closeQuietly(os); }
    }

    /**
     * Matches the extension without regard to case; a null or unknown name gets
     * application/octet-stream.
     */
    private String mimeOf(String fn) {
        String l = fn == null ? "" : fn.toLowerCase();
        if (l.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (l.endsWith(".jpg") || l.endsWith(".jpeg")) return "image/jpeg";
        if (l.endsWith(".png")) return "image/png";
        if (l.endsWith(".mp4")) return "video/mp4";
        if (l.endsWith(".mp3")) return "audio/mpeg";
        if (l.endsWith(".pdf")) return "application/pdf";
        if (l.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }

    /**
     * Creates the download directory when it is missing; it returns null when no directory is
     * available or mkdirs fails, and the offer is then rejected.
     */
    private File getReceiveDir() {
        File d = StorageUtil.downloadDir(ctx);
        if (d == null) return null;
        if (!d.exists()) { if (!d.mkdirs()) return null; }
        return d;
    }
}
