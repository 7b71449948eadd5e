/*
 * Finds peers on the same LAN over UDP multicast. start() takes a Wi-Fi multicast lock, binds a
 * socket to the shared multicast port and joins the group. It then runs a receive thread and a
 * HandlerThread that sends HELLO at jittered intervals. Both threads share that one socket and the
 * volatile running flag; stop() clears the flag, quits the sender, closes the socket and waits
 * briefly for the receiver. Each accepted HELLO or ACK from another device is reported through
 * Listener.onPeer, and each HELLO is answered with a unicast ACK, so both sides learn of each
 * other from one delivered HELLO.
 */
package com.prinerel.lanmesh.net;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.prinerel.lanmesh.core.Const;
import com.prinerel.lanmesh.core.Prefs;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.Random;

import org.json.JSONObject;

/**
 * UDP 组播心跳：用于发现同网设备。
 *
 * <p>实现要点：
 * <ul>
 *   <li>用 {@link MulticastSocket} 加入组播组 239.255.42.99:45901</li>
 *   <li>每 5-6.5 秒发送一次带随机抖动的 HELLO</li>
 *   <li>接收方回 ACK（单播给 sender）</li>
 *   <li>收到带合法端口的 HELLO/ACK 时调用 {@link Listener#onPeer(String,String,String,int)}</li>
 *   <li>只处理 ≤ 1024 字节的消息</li>
 * </ul>
 */
public class MulticastBeacon {
    private static final String TAG = "LanMeshMcast";
    /**
     * Receive blocks at most this long, so the loop rechecks running about once a second even when
     * no packet arrives.
     */
    private static final int RECEIVE_TIMEOUT_MS = 1000;

    public interface Listener {
        void onPeer(String deviceId, String nickname, String host, int port);
    }

    private final Context ctx;
    private final Prefs prefs;
    private final int tcpPort;
    private final Listener listener;
    private final Random random = new Random();

    private MulticastSocket socket;
    private InetAddress group;
    /**
     * Written by start and stop and read by both worker threads; volatile so they see stop()
     * clearing it.
     */
    private volatile boolean running = false;
    private Thread receiver;
    private Handler timer;
    private HandlerThread timerThread;
    /**
     * Held while the beacon runs, because Android Wi-Fi filters incoming multicast packets unless
     * some app holds a multicast lock.
     */
    private WifiManager.MulticastLock lock;

    public MulticastBeacon(Context ctx, Prefs prefs, int tcpPort, Listener listener) {
        this.ctx = ctx.getApplicationContext();
        this.prefs = prefs;
        this.tcpPort = tcpPort;
        this.listener = listener;
    }

    /** Start the beacon: acquire the multicast lock, join the group and start
     *  the receive and send threads. */
    @SuppressWarnings("deprecation")
    public void start() {
        // running is set before any setup so a repeated start returns early; only the socket-setup
        // failure path below resets it, while a lock failure is just logged.
        if (running) return;
        running = true;
        try {
            WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                lock = wm.createMulticastLock("lanmesh-mcast");
                // Not reference counted, so the single release in release() frees it however many
                // times acquire ran.
                lock.setReferenceCounted(false);
                lock.acquire();
            }
        } catch (Throwable t) {
            Log.w(TAG, "acquire multicast lock failed", t);
        }
        try {
            group = InetAddress.getByName(Const.MULTICAST_GROUP);
            // Created unbound so SO_REUSEADDR can be set before bind, letting other sockets on the
            // device bind the same port.
            socket = new MulticastSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(Const.MULTICAST_PORT));
            // TTL 4 lets a HELLO cross at most four router hops.
            socket.setTimeToLive(4);
            socket.setSoTimeout(RECEIVE_TIMEOUT_MS);
            // 选 wlan0 加入组播组
            NetworkInterface netIf = findWifiInterface();
            // Joining on the Wi-Fi interface ties the membership to that link; when none is found
            // the system chooses the interface.
            if (netIf != null) {
                socket.joinGroup(new InetSocketAddress(group, Const.MULTICAST_PORT), netIf);
                Log.i(TAG, "joined multicast on " + netIf.getName());
            } else {
                socket.joinGroup(group);
                Log.i(TAG, "joined multicast on default interface");
            }
        } catch (Throwable t) {
            Log.w(TAG, "multicast init failed", t);
            // Undo the partial setup: release() leaves the group, closes any socket and frees the
            // lock taken above; no threads exist yet at this point.
            running = false;
            release();
            return;
        }
        receiver = new Thread(new Runnable() {
            @Override public void run() { receiveLoop(); }
        }, "lanmesh-mcast-rx");
        // Daemon, so a receive thread still blocked in receive cannot keep the process's JVM
        // alive.
        receiver.setDaemon(true);
        receiver.start();
        timerThread = new HandlerThread("lanmesh-mcast-tx");
        timerThread.start();
        timer = new Handler(timerThread.getLooper());
        // The first HELLO goes out after 200 ms; each run schedules the next, so the chain ends
        // once running is false or stop() has cleared timer.
        scheduleNext(200);
    }

    private void scheduleNext(long delay) {
        if (!running || timer == null) return;
        timer.postDelayed(new Runnable() {
            @Override public void run() {
                broadcastHello();
                // HELLO goes out every MULTICAST_INTERVAL_MS plus 0..MULTICAST_JITTER_MS, so every 5.0
                // to 6.5 s. The jitter keeps devices that started together from sending in lockstep.
                int jitter = random.nextInt(Const.MULTICAST_JITTER_MS + 1);
                scheduleNext(Const.MULTICAST_INTERVAL_MS + jitter);
            }
        }, delay);
    }

    private void broadcastHello() {
        if (!running) return;
        try {
            JSONObject o = new JSONObject();
            o.put("t", "hello");
            o.put("deviceId", prefs.deviceId());
            o.put("nickname", prefs.nickname());
            o.put("port", tcpPort);
            o.put("protoVersion", Const.PROTO_VERSION);
            // ts is sent only in HELLO; the receive loop here does not read it.
            o.put("ts", System.currentTimeMillis());
            byte[] body = o.toString().getBytes("UTF-8");
            DatagramPacket p = new DatagramPacket(body, body.length, group, Const.MULTICAST_PORT);
            socket.send(p);
        } catch (Throwable t) {
            Log.w(TAG, "send beacon failed", t);
        }
    }

    /**
     * Replies by unicast to the HELLO sender's address on the multicast port, which every beacon
     * binds, so the peer's own socket receives it.
     */
    private void sendAck(InetAddress target) {
        if (!running) return;
        try {
            JSONObject o = new JSONObject();
            o.put("t", "ack");
            o.put("deviceId", prefs.deviceId());
            o.put("nickname", prefs.nickname());
            o.put("port", tcpPort);
            o.put("protoVersion", Const.PROTO_VERSION);
            byte[] body = o.toString().getBytes("UTF-8");
            DatagramPacket p = new DatagramPacket(body, body.length, target, Const.MULTICAST_PORT);
            socket.send(p);
        } catch (Throwable t) {
            Log.w(TAG, "send ack failed", t);
        }
    }

    private void receiveLoop() {
        // One 2048-byte buffer is reused for every packet; a longer datagram is cut to 2048 bytes
        // and then fails the 1024-byte limit below.
        byte[] buf = new byte[2048];
        while (running) {
            try {
                DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                socket.receive(pkt);
                int len = pkt.getLength();
                if (len <= 0 || len > 1024) continue;
                String text = new String(pkt.getData(), pkt.getOffset(), len, "UTF-8");
                JSONObject o = new JSONObject(text);
                String type = o.optString("t", "");
                String peerId = o.optString("deviceId", "");
                // Drops packets without a deviceId and this device's own HELLOs, which the group
                // can deliver back to the sender.
                if (peerId.length() == 0 || peerId.equals(prefs.deviceId())) continue;
                int port = o.optInt("port", 0);
                // Only ports 1 to 65535 pass; a missing port reads as 0 and is dropped, and so is,
                // for example, 70000.
                if (port <= 0 || port > 65535) continue;
                String nick = o.optString("nickname", "");
                String host = pkt.getAddress().getHostAddress();
                // Called on the receive thread for both HELLO and ACK; only a HELLO is answered,
                // so an ACK never triggers another ACK.
                listener.onPeer(peerId, nick, host, port);
                if ("hello".equals(type)) sendAck(pkt.getAddress());
            } catch (SocketTimeoutException ste) {
                // 正常
            } catch (Throwable t) {
                // After stop() closes the socket, receive throws; running is already false by
                // then, so that exception is not logged.
                if (running) Log.w(TAG, "receive failed", t);
            }
        }
    }

    /**
     * Returns the first up, non-loopback interface whose name starts with wlan, or null if there
     * is none or enumeration throws.
     */
    private NetworkInterface findWifiInterface() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                String n = ni.getName();
                if (n == null) continue;
                // wlan0 / wlan1 等
                if (n.startsWith("wlan")) return ni;
            }
        } catch (Throwable ignore) {}
        return null;
    }

    public void stop() {
        // Order matters: clearing running first stops further sends and ends the receive loop, and
        // closing the socket in release() then wakes a blocked receive before the 500 ms join.
        running = false;
        if (timerThread != null) {
            // quit() also discards the pending HELLO post.
            timerThread.quit();
            timerThread = null;
            timer = null;
        }
        release();
        if (receiver != null) {
            try { receiver.join(500); } catch (Throwable ignore) {}
            receiver = null;
        }
    }

    /** Close the multicast socket and release the multicast lock. Safe to
     *  call multiple times (idempotent). */
    private void release() {
        if (socket != null) {
            // Leave the group before closing; errors are ignored because the socket is discarded
            // either way.
            try { if (group != null) socket.leaveGroup(group); } catch (Throwable ignore) {}
            try { socket.close(); } catch (Throwable ignore) {}
            socket = null;
        }
        if (lock != null) {
            try { if (lock.isHeld()) lock.release(); } catch (Throwable ignore) {}
            lock = null;
        }
    }
}
