/*
 * Sends files to a peer over a TCP socket, one thread per transfer, and tracks each transfer as a
 * Job keyed by file id while showing progress and completion notifications. sendFile registers a
 * Job and starts a thread running doSendFile. That thread hashes the source, exchanges HELLO and
 * HELLO_ACK through handshake, offers the file, skips the chunks the receiver reports as held,
 * streams the rest and waits for the receiver's result. The jobs map is locked on itself because
 * cancel, findJob and activeJobs may run on other threads; cancel sets the job's flag and closes
 * its socket so a blocked read or write fails. Progress reaches the UI through Bus posts and
 * through one shared transfer notification, and the finally block of doSendFile calls unregister
 * so that notification shows the final state.
 */
package com.prinerel.lanmesh.net;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.prinerel.lanmesh.R;
import com.prinerel.lanmesh.core.Bus;
import com.prinerel.lanmesh.core.Const;
import com.prinerel.lanmesh.core.Prefs;
import com.prinerel.lanmesh.core.Util;
import com.prinerel.lanmesh.model.ChatMessage;
import com.prinerel.lanmesh.model.MessageStore;
import com.prinerel.lanmesh.model.Peer;
import com.prinerel.lanmesh.ui.ChatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 统一管理文件传输：把 ChatMessage 封装成 Job，跑发送线程，实时推进进度给 UI，
 * 并在通知栏展示传输进度。
 */
public class TransferManager {

    private static final String TAG = "LanMeshTransfer";

    /**
     * Per-transfer state written by the sending thread (bytes, speed, socket) and read by other
     * threads for progress or cancelling; only cancelled and socket are volatile.
     */
    public static class Job {
        public final String fileId;
        public final ChatMessage msg;
        public long bytes;          // 累计已传输字节数
        public long total;          // 文件总字节数
        public volatile boolean cancelled = false;
        public long startedAt = System.currentTimeMillis();
        public long speed;          // 当前速率（字节/秒），由管理器按周期计算
        /**
         * The first speed sample is measured from job creation and zero bytes.
         */
        public long lastSampleAt = startedAt;
        public long lastSampleBytes = 0L;
        /**
         * Set only once a socket exists, so a cancel before that only sets the flag, which
         * doSendFile checks after hashing and in the chunk loop.
         */
        public volatile Socket socket;

        public Job(String fileId, ChatMessage msg, long total) {
            this.fileId = fileId;
            this.msg = msg;
            this.total = total;
        }

        /**
         * Clamped integer percentage, for example 50 of 200 bytes gives 25; an unknown or zero
         * total gives 0 rather than dividing by zero.
         */
        public int percent() {
            if (total <= 0) return 0;
            int p = (int) ((bytes * 100) / total);
            return p > 100 ? 100 : (p < 0 ? 0 : p);
        }

        public void cancel() {
            cancelled = true;
            // Reading the volatile field once into a local keeps the null check and the close on
            // the same socket.
            Socket s = socket;
            // Closing the socket makes a read or write that is blocked in doSendFile throw, so a
            // cancel takes effect without waiting for the peer.
            if (s != null) { try { s.close(); } catch (Throwable ignore) {} }
        }
    }

    private final Context ctx;
    private final Prefs prefs;
    private final MessageStore store;
    private final PeerRegistry peers;

    /**
     * Keyed by fileId, so registering a second job with the same id replaces the first in the map.
     */
    private final Map<String, Job> jobs = new HashMap<>();

    /**
     * One timestamp for all jobs, because every job updates the same notification id.
     */
    private long lastNotifyAt = 0L;

    public TransferManager(Context ctx, Prefs prefs, MessageStore store, PeerRegistry peers) {
        this.ctx = ctx.getApplicationContext();
        this.prefs = prefs;
        this.store = store;
        this.peers = peers;
        // nm is assigned before ensureChannel runs, since the channel is created through it.
        this.nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        ensureChannel();
    }

    // ========== 文件送达通知 + 未读提醒 ==========

    private static final String CH_DONE = "lanmesh_done";
    private NotificationManager nm;

    /** 确保送达/未读通知渠道存在（不同于传输进度通知渠道）。 */
    private void ensureDoneChannel() {
        // Notification channels exist only from API 26; below that NotificationCompat ignores the
        // channel id.
        if (Build.VERSION.SDK_INT < 26 || nm == null) return;
        NotificationChannel ch = new NotificationChannel(
                CH_DONE, "传输完成提醒", NotificationManager.IMPORTANCE_HIGH);
        ch.enableVibration(true);
        ch.setShowBadge(true);
        nm.createNotificationChannel(ch);
    }

    /**
     * 文件送达通知：独立于传输进度通知、真正会"弹"的提醒。
     * 用户即使不在聊天页面也能知道传输结果。
     */
    public void notifyDone(String fileName) {
        try {
            ensureDoneChannel();
            if (nm == null) return;
            NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH_DONE)
                    .setSmallIcon(R.drawable.ic_stat_notify)
                    .setContentTitle("传输完成")
                    .setContentText(fileName)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
            // The id falls in 2100 to 3099 and notifyMessage uses 3100 to 4099, so the two kinds
            // never replace each other; two done notices with the same millisecond remainder share
            // an id.
            nm.notify((int) (System.currentTimeMillis() % 1000) + 2100, b.build());
        } catch (Throwable t) {
            Log.w(TAG, "notify done failed", t);
        }
    }

    /**
     * 未读新消息提醒。
     */
    public void notifyMessage(String fromName, String preview) {
        try {
            ensureDoneChannel();
            if (nm == null) return;
            // Null parts become empty, so a sender "A" with a null preview gives "A：" and both
            // null give "".
            String text = (fromName == null ? "" : fromName + "：") + (preview == null ? "" : preview);
            NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH_DONE)
                    .setSmallIcon(R.drawable.ic_stat_notify)
                    .setContentTitle("新消息")
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
            nm.notify((int) (System.currentTimeMillis() % 1000) + 3100, b.build());
        } catch (Throwable t) {
            Log.w(TAG, "notify message failed", t);
        }
    }

    private void ensureChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            // The id "lanmesh_transfer" must match the one passed to the builder in
            // updateNotification.
            NotificationChannel ch = new NotificationChannel(
                    "lanmesh_transfer",
                    ctx.getString(R.string.service_channel_name),
                    NotificationManager.IMPORTANCE_LOW);
            ch.setDescription(ctx.getString(R.string.service_channel_desc));
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
    }

    // ========== 发送 ==========

    /**
     * 启动一个"发送文件给 peer"的任务。会在独立线程跑，进度通过 Bus 推到 UI。
     * @param localUri  localPath 不是可读文件时，从此 uri 读取
     * @param localPath 本地文件路径，优先使用
     */
    public void sendFile(final Peer peer, final ChatMessage msg, final Uri localUri, final String localPath) {
        // The job is registered before the thread starts, so cancel and findJob can see it at
        // once.
        final Job job = new Job(msg.fileId, msg, msg.fileSize);
        register(job);
        new Thread(new Runnable() {
            @Override public void run() {
                doSendFile(peer, msg, localUri, localPath, job);
            }
        }, "lanmesh-send-" + msg.fileId).start();
    }

    /**
     * A readable file at localPath wins; otherwise the content uri is used, and failing both it
     * throws so doSendFile records a failure.
     */
    private InputStream openInput(Uri uri, String localPath) throws Exception {
        if (localPath != null) {
            File f = new File(localPath);
            if (f.isFile()) return new FileInputStream(f);
        }
        if (uri == null) {
            throw new IllegalStateException("没有可读取的文件来源");
        }
        InputStream in = ctx.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IllegalStateException("无法打开文件流");
        }
        return in;
    }

    private void doSendFile(Peer peer, ChatMessage msg, Uri uri, String localPath, Job job) {
        Socket s = null;
        InputStream in = null;
        String sha256 = "";
        try {
            msg.status = "sending";
            msg.progress = 0;
            // The "sending" state is posted before hashing, which reads the whole file and can
            // take a while.
            Bus.post(Bus.MESSAGE_UPDATED, msg);

            // 计算 sha256
            in = openInput(uri, localPath);
            // Hashing consumes the stream, which is why the body is opened a second time after the
            // receiver accepts.
            sha256 = Util.sha256(in);
            Util.closeQuietly(in);

            if (job.cancelled) throw new InterruptedException("已取消");

            s = new Socket();
            // Stored before connect so that cancel can close the socket and abort a pending
            // connect as well.
            job.socket = s;
            s.connect(new InetSocketAddress(peer.host, peer.port), Const.SOCKET_TIMEOUT_MS);
            // Reads wait as long as the receiver's trust and file prompts (60 s), as doSendText does.
            s.setSoTimeout(65000);
            s.setSendBufferSize(256 * 1024);
            Protocol.Reader r = new Protocol.Reader(s.getInputStream());
            Protocol.Writer w = new Protocol.Writer(s.getOutputStream());

            JSONObject hello = new JSONObject();
            hello.put("magic", Protocol.MAGIC);
            hello.put("proto", Const.PROTO_VERSION);
            hello.put("deviceId", prefs.deviceId());
            hello.put("nickname", prefs.nickname());
            hello.put("port", 0);
            w.writeJson(Protocol.T_HELLO, hello);

            // 等对方确认连接
            if (!handshake(r, w, peer)) {
                throw new IllegalStateException("对方未确认连接");
            }

            JSONObject meta = new JSONObject();
            meta.put("fileId", msg.fileId);
            meta.put("fileName", msg.fileName);
            meta.put("fileSize", msg.fileSize);
            meta.put("chunkSize", Const.CHUNK_SIZE);
            meta.put("transferMode", "local");
            meta.put("sha256", sha256);
            w.writeJson(Protocol.T_FILE_OFFER, meta);

            // 等接收确认（附带对方已收分块的位图，用于断点续传）
            Protocol.Frame f;
            BitSet received = new BitSet();
            // Each read is also bounded by the 65 s socket timeout. This deadline only ends the
            // loop when unrelated frames keep arriving.
            long deadline = System.currentTimeMillis() + 65000;
            // Frames other than the four handled types are ignored while waiting for accept or
            // refusal.
            while (true) {
                f = r.read();
                if (f == null) throw new IllegalStateException("连接被中断");
                // The accept frame carries a base64 bitmap of chunks the receiver already holds.
                if (f.type == Protocol.T_FILE_ACCEPT) {
                    received = Protocol.bitsetFromBase64(f.json().optString("bitmap", ""));
                    break;
                }
                if (f.type == Protocol.T_FILE_REJECT) {
                    throw new IllegalStateException("对方拒绝接收: " + f.json().optString("reason", "未知"));
                }
                if (f.type == Protocol.T_CANCEL) {
                    throw new InterruptedException("对方取消");
                }
                if (f.type == Protocol.T_BYE) {
                    throw new IllegalStateException("对方断开连接");
                }
                if (System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("等待接收确认超时");
                }
            }

            // 传输正文（跳过对方已收的分块）
            in = openInput(uri, localPath);
            int chunkSize = Const.CHUNK_SIZE;
            byte[] buf = new byte[chunkSize];
            int chunkIndex = 0;
            long sent = 0;
            long lastProgressPush = 0;

            // 若对方已收到部分，跳过开头连续已收的分块
            long skipBytes = 0;
            if (!received.isEmpty()) {
                // Ceiling division, for example a size of 10 with chunkSize 4 gives 3 chunks.
                int totalChunks = (int) ((msg.fileSize + chunkSize - 1) / chunkSize);
                int skipChunks = 0;
                // Only the leading run of received chunks is skipped; with bits 0, 1, 2 and 4 set,
                // skipChunks is 3 and chunk 4 is sent again.
                for (int i = 0; i < totalChunks; i++) {
                    if (received.get(i)) { skipChunks++; continue; }
                    break;
                }
                skipBytes = (long) skipChunks * chunkSize;
                long skip = skipBytes;
                while (skip > 0) {
                    // skip may move fewer bytes than asked or none; on none, one byte is read to
                    // either advance or detect the end of the stream.
                    long sk = in.skip(skip);
                    if (sk <= 0) {
                        if (in.read() < 0) break;
                        skip--; continue;
                    }
                    skip -= sk;
                }
                // Chunk numbering and the sent count resume at the first chunk not skipped, so
                // progress starts from the bytes already held.
                chunkIndex = skipChunks;
                sent = skipBytes;
                job.bytes = sent;
            }

            // Ends on cancel or at end of input; a final short chunk is sent and the next pass
            // reads 0 bytes and breaks.
            while (!job.cancelled) {
                // A chunk is filled before it goes out, as a stream may return fewer bytes per
                // read; chunk i then always starts at i * chunkSize.
                int n = 0;
                for (int got; n < chunkSize && (got = in.read(buf, n, chunkSize - n)) >= 0; ) n += got;
                if (n == 0) break;
                w.writeChunk(chunkIndex, buf, 0, n);
                sent += n;
                chunkIndex++;
                job.bytes = sent;
                // Speed is sampled on every chunk but only recomputed once a second has passed.
                sampleSpeed(job);
                long now = System.currentTimeMillis();
                // UI and notification updates are throttled to at most one per 200 ms;
                // updateNotification throttles further to 2 s.
                if (now - lastProgressPush > 200) {
                    msg.progress = job.percent();
                    msg.speed = job.speed;
                    Bus.post(Bus.MESSAGE_UPDATED, msg);
                    updateNotification(job, "发送", msg.fileName);
                    lastProgressPush = now;
                }
            }
            // Distinguishes a cancel that stopped the loop from a normal end of input.
            if (job.cancelled) throw new InterruptedException("已取消");

            // send finish
            JSONObject finJson = new JSONObject();
            finJson.put("fileId", msg.fileId);
            finJson.put("sha256", sha256);
            finJson.put("size", msg.fileSize);
            w.writeJson(Protocol.T_FILE_DONE, finJson);

            // 等待完成确认（给对方留足写盘校验的时间）
            s.setSoTimeout(120000);
            boolean ok = false;
            String err = "";
            Protocol.Frame fcomp;
            // A null frame or a BYE leaves ok false, so the send is reported as failed.
            while ((fcomp = r.read()) != null) {
                if (fcomp.type == Protocol.T_FILE_RESULT) {
                    ok = fcomp.json().optBoolean("ok", false);
                    // The receiver's reported hash, if any, replaces the local one in the stored
                    // message.
                    sha256 = fcomp.json().optString("sha256", sha256);
                    err = fcomp.json().optString("error", "");
                    break;
                }
                if (fcomp.type == Protocol.T_BYE) { ok = false; break; }
            }
            if (!ok) throw new IllegalStateException("接收方校验失败: " + err);
            msg.status = "done";
            msg.progress = 100;
            notifyDone("已发送 " + msg.fileName);
            msg.sha256 = sha256;
            msg.speed = 0;
            store.update(msg);
            Bus.post(Bus.MESSAGE_UPDATED, msg);
            Bus.toast("已发送 " + msg.fileName);

        } catch (InterruptedException ie) {
            msg.status = "cancelled";
            msg.error = "已取消";
            store.update(msg);
            Bus.post(Bus.MESSAGE_UPDATED, msg);
        } catch (Throwable t) {
            Log.w(TAG, "send file failed", t);
            String reason = describe(t);
            // A cancel that closes the socket under a read or write lands here, and stays a cancel.
            msg.status = job.cancelled ? "cancelled" : "failed";
            msg.error = reason;
            msg.speed = 0;
            store.update(msg);
            Bus.post(Bus.MESSAGE_UPDATED, msg);
            if (!job.cancelled) Bus.toast("发送失败：" + reason);
        } finally {
            // Both resources are closed whichever way the send ended; closing the socket again
            // after a cancel is harmless.
            Util.closeQuietly(in);
            if (s != null) { try { s.close(); } catch (Throwable ignore) {} }
            // unregister refreshes the notification with the job's final state.
            unregister(job);
        }
    }

    /**
     * Falls back to the exception's simple class name when it has no message, so the error text is
     * never null.
     */
    private String describe(Throwable t) {
        String m = t.getMessage();
        return m == null ? t.getClass().getSimpleName() : m;
    }

    /**
     * Returns true only on HELLO_ACK, after taking the peer's nickname, marking it trusted and
     * touching the registry; the deadline is checked only between frames, so a single read is
     * bounded by the socket timeout.
     */
    public boolean handshake(Protocol.Reader r, Protocol.Writer w, Peer peer) throws Exception {
        Protocol.Frame f;
        // 给对方留出确认连接的时间
        long deadline = System.currentTimeMillis() + 65000;
        while (System.currentTimeMillis() < deadline) {
            f = r.read();
            if (f == null) return false;
            if (f.type == Protocol.T_HELLO_ACK) {
                JSONObject ack = f.json();
                peer.nickname = ack.optString("nickname", peer.nickname);
                peer.trusted = true;
                peer.lastSeen = System.currentTimeMillis();
                peers.touch(peer.deviceId, peer.host, peer.port);
                return true;
            }
            // A trust request means the receiver is prompting its user, so the loop keeps waiting
            // for the ack or a denial.
            if (f.type == Protocol.T_TRUST_REQUEST) {
                Bus.post(Bus.TOAST, "等待对方确认连接…");
                continue;
            }
            if (f.type == Protocol.T_TRUST_DENIED) return false;
            if (f.type == Protocol.T_BYE) return false;
        }
        return false;
    }

    // ========== 状态管理 ==========

    /** 计算瞬时速率：最多每秒采样一次，避免采样过密。 */
    private void sampleSpeed(Job j) {
        long now = System.currentTimeMillis();
        long dt = now - j.lastSampleAt;
        if (dt >= 1000) {
            long db = j.bytes - j.lastSampleBytes;
            // Bytes per second over the sample window, for example 3,000,000 bytes over 1500 ms
            // gives 2,000,000.
            j.speed = (db * 1000) / Math.max(1, dt);
            j.lastSampleAt = now;
            j.lastSampleBytes = j.bytes;
        }
    }

    public void register(Job job) {
        synchronized (jobs) { jobs.put(job.fileId, job); }
    }

    public void unregister(Job job) {
        synchronized (jobs) { jobs.remove(job.fileId); }
        // The job is removed first so updateNotification sees it as ended and shows the final
        // state instead of being throttled.
        updateNotification(job, "传输", job.msg == null ? "" : job.msg.fileName);
    }

    public boolean cancel(String fileId) {
        Job j;
        synchronized (jobs) { j = jobs.get(fileId); }
        // Returns whether a running job was found; the flag and socket close are left for the
        // sending thread to act on.
        if (j != null) { j.cancel(); return true; }
        return false;
    }

    public List<Job> activeJobs() {
        // Returns a copy, so callers can iterate without holding the lock while jobs are added or
        // removed.
        synchronized (jobs) { return new ArrayList<>(jobs.values()); }
    }

    public Job findJob(String fileId) {
        synchronized (jobs) { return jobs.get(fileId); }
    }

    // ========== 传输进度通知 ==========

    /** 刷新传输进度通知：进度最多每 2 秒刷新一次，完成时立即刷新。 */
    private void updateNotification(Job job, String verb, String fileName) {
        long now = System.currentTimeMillis();
        // A transfer is finished only when the total is known and all bytes are counted.
        boolean finish = (job.total > 0 && job.bytes >= job.total);
        // A job no longer registered has ended too: failed, or cancelled by either side.
        boolean ended = finish || job.cancelled || findJob(job.fileId) != job;
        // Ongoing updates are limited to one per 2 s; an ended job always refreshes.
        if (!ended && now - lastNotifyAt < 2000) return;
        lastNotifyAt = now;
        if (nm == null) return;
        try {
            Intent open = new Intent(ctx, ChatActivity.class);
            // FLAG_IMMUTABLE is only available from API 23.
            int piFlags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every transfer.
            PendingIntent pi = PendingIntent.getActivity(ctx, 0, open, piFlags);

            NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, "lanmesh_transfer")
                    .setSmallIcon(R.drawable.ic_stat_notify)
                    .setContentTitle(ctx.getString(R.string.transfer_notif_title))
                    .setContentText((fileName == null ? "" : fileName)
                            + " · " + job.percent() + "%")
                    .setOngoing(!ended)
                    .setOnlyAlertOnce(true)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setContentIntent(pi);
            // Without a known total no progress bar is shown.
            if (job.total > 0) b.setProgress(100, job.percent(), false);
            // A cancelled job gets the cancelled title and its progress bar removed.
            if (job.cancelled) {
                b.setContentTitle(ctx.getString(R.string.file_cancelled))
                        .setProgress(0, 0, false);
            }
            nm.notify(Const.NOTIF_ID_TRANSFER, b.build());
            if (ended) {
                // 短暂展示 2.5 秒后自动清掉
                final NotificationManager mgr = nm;
                // Posting to the main looper lets the delayed removal be scheduled from a sending
                // thread that has no looper of its own.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override public void run() {
                        try { mgr.cancel(Const.NOTIF_ID_TRANSFER); } catch (Throwable ignore) {}
                    }
                }, 2500);
            }
        } catch (Throwable t) {
            Log.w(TAG, "notify failed", t);
        }
    }

    /** 按任务当前进度刷新一次通知。 */
    public void updateProgress(Job job) {
        // Goes through the same throttle, so callers may call it as often as they like.
        updateNotification(job, "传输", job.msg == null ? "" : job.msg.fileName);
    }
}
