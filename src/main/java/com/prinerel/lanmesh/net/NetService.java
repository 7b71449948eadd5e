/*
 * Runs the app's LAN side as a foreground service. It binds a TCP listener on the first free port
 * in a fixed range and hands each accepted socket to a Session on a bounded thread pool. It
 * announces and finds peers through NSD, adds a multicast beacon after a delay, and asks for a
 * router port mapping. The trust and file gates given to each Session block that pool thread on a
 * CountDownLatch, stored per device id in pendingTrust or pendingFiles, until
 * answerTrust/answerFileAccept releases it or the wait times out. One HandlerThread worker runs,
 * one at a time, the 5 s housekeeping loop, outgoing text sends, manual connects, discovery
 * restarts and port mapping. onCreate must set up the worker before anything posts to it, and must
 * bind the server before discovery and the notification read the port.
 */
package com.prinerel.lanmesh.net;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.prinerel.lanmesh.R;
import com.prinerel.lanmesh.core.AppCore;
import com.prinerel.lanmesh.core.Bus;
import com.prinerel.lanmesh.core.Const;
import com.prinerel.lanmesh.core.Prefs;
import com.prinerel.lanmesh.core.Util;
import com.prinerel.lanmesh.model.ChatMessage;
import com.prinerel.lanmesh.model.MessageStore;
import com.prinerel.lanmesh.model.Peer;
import com.prinerel.lanmesh.ui.MainActivity;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** 前台服务：TCP 服务 + 发现 + 加连接 + 包等待 + 接收决策。 */
public class NetService extends Service {

    private static final String TAG = "LanMeshService";
    /**
     * Channel id used by buildServiceNotification both for creating the channel and for building
     * the ongoing notification.
     */
    private static final String CH_SERVICE = "lanmesh_service";

    /**
     * Set in onCreate. onDestroy clears it only while it still points at this instance, so tearing
     * down an older service cannot null out a newer one.
     */
    private static NetService instance;
    /**
     * Returns null before onCreate has run and after onDestroy.
     */
    public static NetService get() { return instance; }

    private Prefs prefs;
    private MessageStore store;
    private PeerRegistry peers;
    private TransferManager transfer;
    private ServerSocket server;
    /**
     * Stays at the default until startServer binds. The same value goes into NSD and multicast
     * announcements, outgoing HELLO frames, port mapping and the notification text.
     */
    private int port = Const.DEFAULT_TCP_PORT;
    private WebShareServer webShare;

    private NsdHelper nsd;
    private MulticastBeacon beacon;
    /**
     * Stops startMulticast from running twice. setLanEnabled(false) and restartDiscovery reset it
     * when they drop the beacon; refreshDiscovery leaves it set.
     */
    private boolean multicastStarted = false;

    /** 单请求的信任确认句柄。 */
    public static class TrustRequest {
        public final String deviceId;
        public final String nickname;
        public final String host;
        /**
         * Counted down once, either by answerTrust or by onDestroy, which wakes the waiting thread
         * early.
         */
        final CountDownLatch latch = new CountDownLatch(1);
        /** 0=接受, 1=拒绝, 2=超时（默认） */
        volatile int answer = 2;
        TrustRequest(String d, String n, String h) {
            this.deviceId = d; this.nickname = n; this.host = h;
        }
    }

    /**
     * One entry per device id, guarded by synchronizing on the map itself. A newer request for the
     * same device replaces the older one, so answerTrust reaches only the newest.
     */
    private final Map<String, TrustRequest> pendingTrust = new HashMap<>();

    /** 单请求的文件确认句柄。 */
    public static class FileRequest {
        public final String deviceId;
        public final String fileName;
        public final long size;
        final CountDownLatch latch = new CountDownLatch(1);
        /**
         * Same encoding as TrustRequest.answer. askFileAccept returns true only when the value is
         * 0.
         */
        volatile int answer = 2;
        FileRequest(String d, String n, long s) { deviceId = d; fileName = n; size = s; }
    }
    /**
     * Keyed by peer id and locked the same way as pendingTrust.
     */
    private final Map<String, FileRequest> pendingFiles = new HashMap<>();

    /**
     * Posts a runnable that runs right away and then re-posts itself 5000 ms after each run
     * finishes, so the gap is fixed rather than the rate. It posts PEERS_CHANGED when
     * removeExpired reports a removal, and PEER_UPDATED with a null payload when peers remain. The
     * loop stops once onDestroy quits workerThread.
     */
    private void scheduleHousekeeping() {
        worker.post(new Runnable() { @Override public void run() {
            // 同时巡检"通知是否还在"，被滑走就立刻补回来
            ensureServiceNotification();
            if (peers.removeExpired()) Bus.post(Bus.PEERS_CHANGED, null);
            else if (peers.size() > 0) Bus.post(Bus.PEER_UPDATED, null);
            worker.postDelayed(this, 5000);
        }});
    }

    /**
     * Fixed at MAX_CONCURRENT_TRANSFERS threads, so at most that many inbound sessions run at
     * once. Further accepted sockets wait in the pool's queue.
     */
    private ExecutorService connPool;
    /**
     * A single thread, so a slow send or manual connect (up to about 68 s) delays housekeeping and
     * every other posted task.
     */
    private Handler worker;
    private HandlerThread workerThread;
    private Handler mainHandler;

    /**
     * Order matters: the worker must exist before scheduleHousekeeping and startPortMapping post
     * to it. Housekeeping is started even when LAN is off, so the notification is still restored.
     */
    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        AppCore core = AppCore.get(this);
        this.prefs = core.prefs;
        this.store = core.messages;
        this.peers = core.peers;
        this.transfer = new TransferManager(this, prefs, store, peers);
        core.attachService(this);
        connPool = Executors.newFixedThreadPool(Const.MAX_CONCURRENT_TRANSFERS);
        workerThread = new HandlerThread("lanmesh-worker");
        workerThread.start();
        worker = new Handler(workerThread.getLooper());
        mainHandler = new Handler(getMainLooper());

        scheduleHousekeeping();

        // With LAN off, no server is bound, and the notification shows the default port.
        if (!prefs.lanEnabled()) {
            // 局域网总开关关闭：不起任何局域网能力
        } else {
            acquireKeepAlive();
            startServer();
            startDiscovery();
            startPortMapping();
            if (prefs.webShareEnabled()) startWebShare();
        }
        // After startServer, so the notification shows the port actually bound.
        startForegroundCompat();
        Log.i(TAG, "service started, tcp port=" + port);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;  // 被杀后由系统重新创建
    }

    /**
     * Binding is not offered. Other code reaches the service through get() or
     * AppCore.attachService.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * 用户从最近任务列表滑掉 app 时，设一个 1 秒后重新拉起服务的闹钟。
     */
    @Override public void onTaskRemoved(Intent rootIntent) {
        try {
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent restart = new Intent(this, NetService.class);
            // Request code 101 with FLAG_UPDATE_CURRENT reuses one PendingIntent across repeated
            // removals. FLAG_IMMUTABLE is added only on API 23 and later.
            PendingIntent pi = PendingIntent.getService(this, 101, restart,
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
            // AlarmManager.set is inexact from API 19, so the 1 s delay is a target, not a
            // guarantee.
            am.set(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + 1000L, pi);
        } catch (Throwable t) { Log.w(TAG, "restart on task removed failed", t); }
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The order of teardown matters. Closing the server ends acceptLoop. shutdownNow interrupts
     * pool threads, and an interrupted latch wait returns as a timeout. Releasing each trust latch
     * with answer still 2 makes askTrustBlocking return false at once.
     */
    @Override public void onDestroy() {
        Log.i(TAG, "service destroying");
        releaseKeepAlive();
        if (webShare != null) webShare.stop();
        if (nsd != null) nsd.stop();
        if (beacon != null) beacon.stop();
        if (server != null) try { server.close(); } catch (Throwable ignored) {}
        if (connPool != null) connPool.shutdownNow();
        if (workerThread != null) workerThread.quit();
        synchronized (pendingTrust) {
            for (TrustRequest r : pendingTrust.values()) r.latch.countDown();
            pendingTrust.clear();
        }
        if (instance == this) instance = null;
        // Detaches from AppCore so it no longer holds a destroyed service.
        AppCore.get(this).attachService(null);
        super.onDestroy();
    }

    /**
     * 保活：
     * - WifiLock WIFI_MODE_FULL_HIGH_PERF：阻止 Wi-Fi 进入省电态
     * - WakeLock PARTIAL：CPU 保持运行
     */
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;

    private void acquireKeepAlive() {
        // Locks from an earlier call are released before new ones replace them.
        releaseKeepAlive();
        try {
            // Each lock is taken in its own try block, so a failure on one still lets the other be
            // acquired.
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if (wm != null) {
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "lanmesh:wifi");
                // Not reference counted, so one release frees it however often it was acquired.
                wifiLock.setReferenceCounted(false);
                wifiLock.acquire();
            }
        } catch (Throwable t) { Log.w(TAG, "wifi lock failed", t); }
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lanmesh:cpu");
                // Like the Wi-Fi lock, one release in releaseKeepAlive frees this lock however
                // many times it was acquired.
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        } catch (Throwable t) { Log.w(TAG, "wake lock failed", t); }
    }

    /**
     * Clearing both fields makes a second call do nothing. isHeld guards against releasing a lock
     * that was never acquired.
     */
    private void releaseKeepAlive() {
        try { if (wifiLock != null && wifiLock.isHeld()) wifiLock.release(); } catch (Throwable ignored) {}
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Throwable ignored) {}
        wifiLock = null; wakeLock = null;
    }

    // -------- Web 分享 --------

    private void startWebShare() {
        // Failures are logged and not passed on, so onCreate and setLanEnabled carry on without
        // web sharing.
        try {
            webShare = new WebShareServer(this);
            webShare.start();
        } catch (Throwable t) { Log.w(TAG, "web share start failed", t); }
    }

    /**
     * Reports the default port while web sharing is not running.
     */
    public int getWebPort() { return webShare == null ? WebShareServer.DEFAULT_PORT : webShare.getPort(); }

    /**
     * 局域网总开关——开=启动 TCP/发现/端口映射，关=全部停掉。
     */
    public void setLanEnabled(boolean on) {
        // Each part starts only if it is missing, so calling this twice with true does not rebind.
        // acquireKeepAlive releases any old locks first. Each call queues a fresh port-mapping
        // attempt.
        if (on) {
            if (server == null) startServer();
            if (nsd == null) startDiscovery();
            if (prefs.webShareEnabled() && webShare == null) startWebShare();
            acquireKeepAlive();
            startPortMapping();
        } else {
            if (nsd != null) { nsd.stop(); nsd = null; }
            if (beacon != null) { beacon.stop(); beacon = null; }
            multicastStarted = false;
            if (webShare != null) { webShare.stop(); webShare = null; }
            // Closing the socket makes the blocked accept() throw, and with server set to null
            // acceptLoop leaves its loop.
            try { if (server != null) server.close(); } catch (Throwable ignored) {}
            server = null;
            releaseKeepAlive();
        }
    }

    public boolean isWebShareRunning() { return webShare != null; }

    /** 启动/停止网页分享服务。仅在局域网总开关打开时才允许开启。 */
    public void setWebShareEnabled(boolean on) {
        // When LAN is off, a request to turn web sharing on is ignored. Turning it off is always
        // allowed.
        if (on && !prefs.lanEnabled()) return;
        if (on == isWebShareRunning()) return;
        if (on) startWebShare();
        else {
            // The field is cleared first so isWebShareRunning reports false at once. Relay files
            // are cleaned up before the server stops.
            WebShareServer ws = webShare;
            webShare = null;
            if (ws != null) {
                ws.cleanupRelayFiles();
                ws.stop();
            }
        }
    }

    // -------- 端口映射 --------

    private void startPortMapping() {
        // 延迟 5 秒再尝试
        worker.postDelayed(new Runnable() {
            @Override public void run() {
                try {
                    PortMapper.map(NetService.this, port, new PortMapper.Callback() {
                        @Override public void onResult(String proto, String extIp, int extPort, String err) {
                            if (proto != null) {
                                Log.i(TAG, "port mapped via " + proto + " -> " + extIp + ":" + extPort);
                                Bus.post(Bus.PORT_MAP, proto + " " + extIp + ":" + extPort);
                            } else {
                                Log.i(TAG, "port mapping unavailable: " + err);
                                Bus.post(Bus.PORT_MAP, "fail:" + Util.safe(err));
                            }
                        }
                    });
                } catch (Throwable t) { Log.w(TAG, "port mapping crashed", t); }
            }
        }, 5000);
    }

    // -------- TCP 服务 --------

    private void startServer() {
        // 逐个探测可绑定的端口，找到后即作为 TCP 监听端口，
        // 这样 NSD/多播里宣告的端口就等于真实监听端口。
        for (int p = Const.DEFAULT_TCP_PORT; p < Const.DEFAULT_TCP_PORT + Const.PORT_SCAN_RANGE; p++) {
            ServerSocket ss = null;
            try {
                ss = new ServerSocket();
                // Set before bind so a port still in TIME_WAIT from an earlier run can be bound
                // again.
                ss.setReuseAddress(true);
                ss.bind(new InetSocketAddress(p));
                server = ss;
                port = p;
                break;
            } catch (IOException ignored) {
                // A socket that failed to bind is closed before the next port is tried.
                if (ss != null) try { ss.close(); } catch (Throwable ignored2) {}
            }
        }
        // When no port binds, server stays null and port keeps its earlier value, so the
        // notification shows that value.
        if (server == null) {
            Log.e(TAG, "no free port, LAN server disabled");
            Bus.toast("无法监听局域网端口，请重启 App");
            return;
        }
        Thread t = new Thread(new Runnable() { @Override public void run() { acceptLoop(); }}, "lanmesh-accept");
        // A daemon thread, so it never keeps the process alive by itself.
        t.setDaemon(true); t.start();
    }

    private void acceptLoop() {
        while (server != null && !server.isClosed()) {
            Socket s = null;
            try {
                s = server.accept();
                s.setTcpNoDelay(true);
                // Every connection gets its own Session, whose gates call back into this service's
                // blocking prompts. If the pool is already shut down, the rejection is caught and
                // the socket is closed.
                connPool.execute(new Session(this, s, prefs, store, peers, transfer,
                        new Session.TrustGate() {
                            @Override public boolean askTrust(String deviceId, String nickname, String host) {
                                return NetService.this.askTrustBlocking(deviceId, nickname, host);
                            }
                        },
                        new Session.FileGate() {
                            @Override public boolean askAccept(String deviceId, String fileName, long size) {
                                return NetService.this.askFileAccept(deviceId, fileName, size);
                            }
                        }));
            } catch (Throwable t) {
                if (server != null && !server.isClosed()) Log.w(TAG, "accept failed", t);
                Util.closeQuietly(s);
            }
        }
    }

    public int getPort() { return port; }

    /** 重启局域网发现层（NSD + 多播）。 */
    public void restartDiscovery() {
        // When LAN is off, nothing is posted. Otherwise it tears down both NSD and the beacon and
        // clears multicastStarted, so the delayed check in startDiscovery starts a new beacon.
        if (!prefs.lanEnabled()) return;  // 总开关关着时不起发现
        worker.post(new Runnable() { @Override public void run() {
            if (nsd != null) { nsd.stop(); nsd = null; }
            if (beacon != null) { beacon.stop(); beacon = null; }
            multicastStarted = false;
            startDiscovery();
        }});
    }

    /** 仅刷新 NSD 广播（不重建 multicast）。 */
    public void refreshDiscovery() {
        if (!prefs.lanEnabled()) return;  // 总开关关着时不起发现
        worker.post(new Runnable() { @Override public void run() {
            // The beacon and multicastStarted are left alone, so the delayed fallback that
            // startDiscovery schedules finds multicast already started and does nothing.
            if (nsd != null) nsd.stop();
            startDiscovery();
        }});
    }

    // -------- 发现 --------

    private void startDiscovery() {
        // 主路径：NSD
        try {
            nsd = new NsdHelper(this, prefs.deviceId(), prefs.nickname(), port, new NsdHelper.Listener() {
                @Override public void onPeerFound(String host, int serverPort, Map<String, String> txt) {
                    String did = txt.get("deviceId");
                    // Handles a TXT record whose deviceId is missing or shorter than 8 characters.
                    // Example: deviceId "abc" with shortId "1234" gives the id "short-1234". With
                    // no shortId the peer is dropped.
                    if (did == null || did.length() < 8) {
                        // 没有完整 deviceId 时用短 id 占位
                        String shortId = txt.get("shortId");
                        if (shortId == null) return;
                        did = "short-" + shortId;
                    }
                    String nick = txt.get("nickname");
                    // When upsert returns true, the whole list is refreshed. Otherwise only this
                    // peer's entry is sent to listeners.
                    if (peers.upsert(did, nick, host, serverPort, "nsd")) {
                        Bus.post(Bus.PEERS_CHANGED, null);
                    } else {
                        Bus.post(Bus.PEER_UPDATED, peers.get(did));
                    }
                }
                @Override public void onError(String msg) { Log.w(TAG, "nsd: " + msg); }
            });
            nsd.start();
        } catch (Throwable t) {
            Log.w(TAG, "nsd start failed", t);
        }
        // 备用路径：多播心跳
        // 5 秒后启动组播：NSD 无邻居时作为补充，已有邻居时与 NSD 并行。
        worker.postDelayed(new Runnable() { @Override public void run() {
            // Both branches start multicast if it has not started yet. They differ only in the
            // reason written to the log.
            if (!multicastStarted && !peers.hasOnlinePeer()) startMulticast("NSD 5 秒无邻居");
            else if (!multicastStarted) startMulticast("NSD 已有邻居，组播并行");
        }}, Const.DISCOVERY_FALLBACK_MS);
    }

    private void startMulticast(String reason) {
        if (multicastStarted) return;
        // Set before the beacon is built, so a beacon that fails to start is not tried again until
        // the flag is reset.
        multicastStarted = true;
        Log.i(TAG, "start multicast: " + reason);
        try {
            beacon = new MulticastBeacon(this, prefs, port, new MulticastBeacon.Listener() {
                @Override public void onPeer(String did, String nick, String host, int p) {
                    // Unlike NSD, only results where upsert returns true are posted. Other updates
                    // are not broadcast.
                    if (peers.upsert(did, nick, host, p, "multicast")) {
                        Bus.post(Bus.PEERS_CHANGED, null);
                    }
                }
            });
            beacon.start();
        } catch (Throwable t) {
            Log.w(TAG, "multicast start failed", t);
        }
    }

    /** 启动前台服务并显示常驻通知。 */
    private void startForegroundCompat() {
        // Errors are logged so onCreate still finishes. ensureServiceNotification also calls this
        // method to bring the notification back.
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                // 清理旧版服务通知
                try { nm.cancel(Const.NOTIF_ID_SERVICE_LEGACY); } catch (Throwable ignored2) {}
            }
            startForeground(Const.NOTIF_ID_SERVICE, buildServiceNotification());
        } catch (Throwable t) { Log.w(TAG, "startForeground failed", t); }
    }

    /** 统一构建"常驻通知"，让 startForeground() 与 巡检恢复 复用同一份外观。 */
    private Notification buildServiceNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel that already exists does not change its importance, so calling this
        // on every rebuild is harmless.
        if (Build.VERSION.SDK_INT >= 26 && nm != null) {
            NotificationChannel ch = new NotificationChannel(CH_SERVICE,
                    getString(R.string.service_channel_name),
                    NotificationManager.IMPORTANCE_MIN);
            ch.setDescription(getString(R.string.service_channel_desc));
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) piFlags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), piFlags);
        return new NotificationCompat.Builder(this, CH_SERVICE)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setColor(getResources().getColor(R.color.accent))
                .setContentTitle(getString(R.string.service_title))
                .setContentText("服务运行中 · 端口 " + port + " · " + Util.safe(Util.localIpv4(this)))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOnlyAlertOnce(true)
                .setContentIntent(pi)
                .build();
    }

    /** 通知被用户滑走时，在 5s 巡检里调 startForeground() 补回。 */
    private void ensureServiceNotification() {
        // On API 23 and later, it looks through this app's active notifications for
        // NOTIF_ID_SERVICE and calls startForeground again if it is missing. Older systems cannot
        // check, so they re-post at most once every 60 s. Runs only on the worker thread.
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return;
            // API 23+ 可查询当前显示的通知
            if (Build.VERSION.SDK_INT >= 23) {
                boolean found = false;
                StatusBarNotification[] active = nm.getActiveNotifications();
                if (active != null) {
                    for (StatusBarNotification sn : active) {
                        // The same id that startForeground was given.
                        if (sn.getId() == Const.NOTIF_ID_SERVICE) { found = true; break; }
                    }
                }
                if (!found) {
                    Log.i(TAG, "service notification dismissed, restoring");
                    startForegroundCompat();
                }
            } else {
                // 老系统只能每 60 秒再 notify 一次
                long now = System.currentTimeMillis();
                if (now - lastNotifyRefresh > 60_000L) {
                    lastNotifyRefresh = now;
                    nm.notify(Const.NOTIF_ID_SERVICE, buildServiceNotification());
                }
            }
        } catch (Throwable t) { Log.w(TAG, "ensure notification failed", t); }
    }
    /**
     * Starts at 0, so on old APIs the first housekeeping pass posts the notification right away.
     */
    private long lastNotifyRefresh = 0;

    // -------- 对外 API --------

    /** 用户回复"是否信任该设备"，唤醒等待中的请求。 */
    public void answerTrust(String deviceId, boolean accept) {
        TrustRequest r;
        synchronized (pendingTrust) { r = pendingTrust.get(deviceId); }
        // A missing entry means the request already timed out, was replaced, or never existed, so
        // the answer is dropped.
        if (r == null) return;
        // The answer is written before countDown, so the woken thread reads it.
        r.answer = accept ? 0 : 1;
        r.latch.countDown();
    }

    /**
     * Lets the UI look up an open request. It returns null once the waiting thread has removed it.
     */
    public TrustRequest pendingTrustFor(String deviceId) {
        synchronized (pendingTrust) { return pendingTrust.get(deviceId); }
    }

    /** 信任确认时阻塞等待的入口；超时默认拒绝。 */
    private boolean askTrustBlocking(String deviceId, String nickname, String host) {
        TrustRequest req = new TrustRequest(deviceId, nickname, host);
        synchronized (pendingTrust) { pendingTrust.put(deviceId, req); }
        Bus.post(Bus.TRUST_REQUEST, req);
        try {
            req.latch.await(Const.TRUST_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {}
        synchronized (pendingTrust) { pendingTrust.remove(deviceId); }
        if (req.answer == 1) { prefs.deny(deviceId); return false; }
        if (req.answer == 2) { // 超时
            Bus.toast("信任确认超时，已断开 " + (nickname == null ? Util.shortId(deviceId) : nickname));
            return false;
        }
        prefs.trust(deviceId);
        Peer p = peers.get(deviceId);
        if (p != null) p.trusted = true;
        Bus.post(Bus.PEERS_CHANGED, null);
        return true;
    }

    /** 文件接收请求的确认入口；阻塞后台线程等待用户回应。 */
    public boolean askFileAccept(String peerId, String fileName, long size) {
        FileRequest fr = new FileRequest(peerId, fileName, size);
        synchronized (pendingFiles) { pendingFiles.put(peerId, fr); }
        Bus.post(Bus.FILE_REQUEST, fr);
        try {
            fr.latch.await(60000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {}
        synchronized (pendingFiles) { pendingFiles.remove(peerId); }
        return fr.answer == 0;
    }

    public void answerFileAccept(String peerId, boolean accept) {
        FileRequest fr;
        synchronized (pendingFiles) { fr = pendingFiles.get(peerId); }
        // Does nothing when no request for this peer is waiting.
        if (fr == null) return;
        fr.answer = accept ? 0 : 1;
        fr.latch.countDown();
    }

    // -------- 发送 --------

    /** 异步发送文本，完成后更新消息状态。 */
    public void sendText(final Peer peer, final ChatMessage msg) {
        // Returns at once. The outcome arrives later through msg.status, store.update and
        // MESSAGE_UPDATED.
        worker.post(new Runnable() { @Override public void run() { doSendText(peer, msg); }});
    }

    /**
     * Sends HELLO, runs transfer.handshake, writes the TEXT frame, then reads frames until
     * TEXT_ACK, BYE or end of stream. Frames of other types are skipped. Any exception, including
     * a read timeout, marks the message failed and shows a toast. The socket is closed in finally.
     */
    private void doSendText(final Peer peer, final ChatMessage msg) {
        Socket s = null;
        try {
            s = new Socket();
            s.connect(new InetSocketAddress(peer.host, peer.port), Const.SOCKET_TIMEOUT_MS);
            // A long read timeout while the handshake runs, so it can outlast the other side's
            // user confirmation.
            s.setSoTimeout(65000);
            s.setTcpNoDelay(true);
            Protocol.Reader in = new Protocol.Reader(s.getInputStream());
            Protocol.Writer out = new Protocol.Writer(s.getOutputStream());

            JSONObject hello = new JSONObject();
            hello.put("magic", Protocol.MAGIC);
            hello.put("proto", Const.PROTO_VERSION);
            hello.put("deviceId", prefs.deviceId());
            hello.put("nickname", prefs.nickname());
            hello.put("port", port);
            out.writeJson(Protocol.T_HELLO, hello);

            if (!transfer.handshake(in, out, peer)) throw new IllegalStateException("对方未确认连接");

            JSONObject jo = new JSONObject();
            jo.put("msgId", msg.msgId);
            jo.put("fromDeviceId", prefs.deviceId());
            jo.put("fromNickname", prefs.nickname());
            jo.put("timestamp", msg.timestamp);
            jo.put("text", msg.text);
            out.writeJson(Protocol.T_TEXT, jo);

            // Once the text is written, the read timeout drops back to SOCKET_TIMEOUT_MS for the
            // acknowledgement.
            s.setSoTimeout(Const.SOCKET_TIMEOUT_MS);
            boolean ok = false;
            while (true) {
                Protocol.Frame r = in.read();
                if (r == null) break;
                // Success comes from the ack's "ok" field, which defaults to false when it is
                // absent.
                if (r.type == Protocol.T_TEXT_ACK) { ok = r.json().optBoolean("ok", false); break; }
                if (r.type == Protocol.T_BYE) break;
            }
            if (!ok) throw new IllegalStateException("对方未确认收到");
            msg.status = "sent"; msg.error = null;
            store.update(msg);
            Bus.post(Bus.MESSAGE_UPDATED, msg);
        } catch (Throwable t) {
            msg.status = "failed";
            // Uses the exception's class name when it has no message, so the error shown to the
            // user is never empty.
            msg.error = t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
            store.update(msg);
            Bus.post(Bus.MESSAGE_UPDATED, msg);
            Bus.toast("发送失败：" + msg.error);
        } finally { Util.closeQuietly(s); }
    }

    public void sendFile(final Peer peer, final ChatMessage msg, final Uri uri, final String name) {
        transfer.sendFile(peer, msg, uri, name);
    }

    public TransferManager transfers() { return transfer; }

    // -------- 手动加连接 --------

    /** 手动连接到指定 IP:端口，交换身份后加入通讯录。 */
    public void connectManual(final String host, final int targetPort) {
        // Posted on the caller's thread before the worker takes the job, so the UI can show
        // progress at once.
        Bus.post(Bus.SERVICE_STATE, "connecting:" + host + ":" + targetPort);
        worker.post(new Runnable() { @Override public void run() {
            Socket s = null;
            String resultMsg = null;
            Peer added = null;
            try {
                s = new Socket();
                // 对方可能在等待用户确认是否信任，读超时要长于该等待
                s.connect(new InetSocketAddress(host, targetPort), Const.SOCKET_TIMEOUT_MS);
                s.setSoTimeout(68000);

                Protocol.Reader in = new Protocol.Reader(s.getInputStream());
                Protocol.Writer out = new Protocol.Writer(s.getOutputStream());

                JSONObject hello = new JSONObject();
                hello.put("magic", Protocol.MAGIC);
                hello.put("proto", Const.PROTO_VERSION);
                hello.put("deviceId", prefs.deviceId());
                hello.put("nickname", prefs.nickname());
                hello.put("port", port);
                out.writeJson(Protocol.T_HELLO, hello);

                // 等 ACK / 重复等待 / BYE / 超时
                long wallDeadline = System.currentTimeMillis() + 65000;
                while (System.currentTimeMillis() < wallDeadline) {
                    Protocol.Frame r = in.read();
                    if (r == null) { resultMsg = "对方关闭了连接"; break; }
                    // The other side is still waiting for its user, so the loop keeps reading
                    // instead of counting this frame as a result.
                    if (r.type == Protocol.T_TRUST_REQUEST) {
                        Bus.post(Bus.TOAST, "已连接，等待对方在设备上确认…");
                        continue;
                    }
                    if (r.type == Protocol.T_HELLO_ACK) {
                        JSONObject jo = r.json();
                        String pid = jo.optString("deviceId", "");
                        if (pid.length() < 8) break;
                        // The peer is stored with the port that was dialled, not a port taken from
                        // the ack, and with the source tagged "manual".
                        peers.upsert(pid, jo.optString("nickname", ""), host, targetPort, "manual");
                        added = peers.get(pid);
                        if (added != null) {
                            added.trusted = prefs.isTrusted(pid);
                            // 记住对方地址，便于之后回连
                            prefs.rememberPeerAddress(pid, host, targetPort);
                        }
                        break;
                    }
                    if (r.type == Protocol.T_TRUST_DENIED) { resultMsg = "对方拒绝连接"; break; }
                }
                // Covers the deadline running out and a HELLO_ACK that was rejected.
                if (added == null && resultMsg == null) resultMsg = "等待对方确认超时";
            } catch (Throwable t) {
                // Cleared so that a throw after the peer lookup is still reported as a failure.
                added = null;
                resultMsg = t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
            } finally { Util.closeQuietly(s); }
            if (added != null) {
                Bus.post(Bus.PEERS_CHANGED, null);
                Bus.post(Bus.MANUAL_RESULT, "ok");
                Bus.toast("已添加 " + added.displayName());
            } else {
                // MANUAL_RESULT is either "ok" or "fail:" followed by the reason.
                Bus.post(Bus.MANUAL_RESULT, "fail:" + Util.safe(resultMsg));
            }
        }});
    }
}
