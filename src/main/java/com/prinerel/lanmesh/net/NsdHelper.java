/*
 * Advertises this device over Android network service discovery and reports other devices of the
 * same service type. start() registers a service named from the device id, carrying id, nickname,
 * protocol version and port as TXT attributes, then starts discovery. Each found record that is
 * not this device goes into a queue that is resolved one record at a time, with a short delay
 * between resolves. A resolved record becomes an IP, a port and an attribute map passed to
 * Listener.onPeerFound, while setup and registration failures go to Listener.onError. stop() stops
 * discovery, unregisters and empties the queue.
 */
package com.prinerel.lanmesh.net;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.prinerel.lanmesh.core.Const;
import com.prinerel.lanmesh.core.Util;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * 封装 Android {@link NsdManager} 的服务注册与发现，对上层暴露简单的 Listener 回调。
 *
 * <p>实现要点：
 * <ul>
 *   <li>注册一个 _lanmesh._tcp 服务，属性里携带 deviceId / nickname / protoVersion / port（API 21+）</li>
 *   <li>持续发现其它 _lanmesh._tcp 服务，找到就 resolve 拿 IP</li>
 *   <li>resolve 解析是排队的，一次只解析一条</li>
 *   <li>自己发现自己 → 过滤</li>
 * </ul>
 */
public class NsdHelper {
    private static final String TAG = "LanMeshNsd";

    public interface Listener {
        void onPeerFound(String ip, int port, Map<String, String> attrs);
        void onError(String msg);
    }

    private final Context ctx;
    private final Listener listener;
    /**
     * Built as lm- plus Util.shortId(deviceId); resolvers strip the lm- prefix to recover the
     * short id, and discovery compares against this name to skip this device's own record.
     */
    private final String serviceName;
    private final int port;
    private final String nickname;
    private final String deviceId;

    private NsdManager nsd;
    private NsdManager.RegistrationListener regListener;
    private NsdManager.DiscoveryListener discListener;
    /**
     * Records waiting to be resolved; guarded by its own monitor because discovery callbacks and
     * the delayed resolveNext posts may run on different threads.
     */
    private final Queue<NsdServiceInfo> resolveQueue = new LinkedList<>();
    private volatile boolean running = false;
    /**
     * True while a resolve chain runs, so at most one resolveService call is in flight; read and
     * written only under resolveQueue's lock.
     */
    private boolean resolving = false;

    public String serviceName() { return serviceName; }

    public NsdHelper(Context ctx, String deviceId, String nickname, int port, Listener listener) {
        this.ctx = ctx.getApplicationContext();
        this.deviceId = deviceId;
        this.nickname = nickname;
        this.port = port;
        this.listener = listener;
        this.serviceName = "lm-" + Util.shortId(deviceId);
    }

    /** Start NSD registration + discovery. */
    public void start() {
        if (running) return;
        running = true;
        try {
            nsd = (NsdManager) ctx.getSystemService(Context.NSD_SERVICE);
            if (nsd == null) {
                listener.onError("系统没有 NSD 服务");
                return;
            }
            // Registration and discovery start independently; a failure in either arrives later
            // through its listener rather than as an exception here.
            register();
            discover();
        } catch (Throwable t) {
            Log.w(TAG, "start failed", t);
            listener.onError("NSD 启动失败: " + t.getClass().getSimpleName());
        }
    }

    private void register() {
        final NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(serviceName);
        info.setServiceType(Const.SERVICE_TYPE);
        info.setPort(port);
        // TXT attributes are set only on API 21 and later; older devices advertise just name, type
        // and port, and resolvers then fall back to the short id taken from the name.
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                info.setAttribute("deviceId", deviceId);
                info.setAttribute("nickname", nickname == null ? "" : nickname);
                info.setAttribute("protoVersion", String.valueOf(Const.PROTO_VERSION));
                // The port is repeated as an attribute so a resolver that gets port 0 can still
                // read it.
                info.setAttribute("port", String.valueOf(port));
            } catch (Throwable t) {
                Log.w(TAG, "setAttribute failed", t);
            }
        }
        regListener = new NsdManager.RegistrationListener() {
            @Override public void onServiceRegistered(NsdServiceInfo serviceInfo) {
                Log.i(TAG, "registered as " + serviceInfo.getServiceName());
            }
            @Override public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.w(TAG, "register failed: " + errorCode);
                // A registration failure only warns; the message tells the user that multicast is
                // used as the fallback, and discovery carries on separately.
                listener.onError("NSD 注册失败(" + errorCode + ")，使用组播兜底");
            }
            @Override public void onServiceUnregistered(NsdServiceInfo serviceInfo) {}
            @Override public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {}
        };
        try {
            nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, regListener);
        } catch (Throwable t) {
            Log.w(TAG, "registerService throw", t);
        }
    }

    private void discover() {
        discListener = new NsdManager.DiscoveryListener() {
            @Override public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.w(TAG, "startDiscovery failed: " + errorCode);
                listener.onError("NSD 发现启动失败(" + errorCode + ")");
            }
            @Override public void onStopDiscoveryFailed(String serviceType, int errorCode) {}
            @Override public void onDiscoveryStarted(String serviceType) {
                Log.i(TAG, "discovery started");
            }
            @Override public void onDiscoveryStopped(String serviceType) {}
            @Override public void onServiceFound(NsdServiceInfo info) {
                // Discovered records report the type with a trailing dot, so the configured type
                // plus a dot is compared; records of other types are ignored.
                if (!(Const.SERVICE_TYPE + ".").equals(info.getServiceType())) return;
                // Skips this device's own advertisement, matched by service name.
                if (serviceName.equals(info.getServiceName())) return;
                enqueueResolve(info);
            }
            @Override public void onServiceLost(NsdServiceInfo info) {}
        };
        try {
            nsd.discoverServices(Const.SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discListener);
        } catch (Throwable t) {
            Log.w(TAG, "discoverServices throw", t);
        }
    }

    /**
     * Ignores a record whose name is already queued, such as a repeated onServiceFound for one
     * service; a record currently being resolved has left the queue and can be queued again.
     */
    private void enqueueResolve(NsdServiceInfo info) {
        synchronized (resolveQueue) {
            for (NsdServiceInfo s : resolveQueue) {
                if (s.getServiceName().equals(info.getServiceName())) return;
            }
            resolveQueue.add(info);
            // Starts a chain only when none is running; an active chain picks this record up from
            // the queue.
            if (resolving) return;
            resolving = true;
        }
        // Called outside the lock so resolveService is never invoked while holding it.
        resolveNext();
    }

    /** Resolve queued service records one at a time. */
    private void resolveNext() {
        NsdServiceInfo next;
        synchronized (resolveQueue) {
            next = resolveQueue.poll();
            if (next == null) {
                // An empty queue ends the chain; clearing resolving under the same lock as the
                // poll means a concurrent enqueue either finds the chain still running with its
                // record queued, or starts a new one.
                resolving = false;
                return;
            }
        }
        NsdManager.ResolveListener r = new NsdManager.ResolveListener() {
            @Override public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                // A failure moves on to the next record after 300 ms instead of retrying this one.
                Log.w(TAG, "resolve failed " + serviceInfo.getServiceName() + ": " + errorCode);
                // 解析失败后稍等一下再 resolve 下一条
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override public void run() { resolveNext(); }
                }, 300);
            }
            @Override public void onServiceResolved(NsdServiceInfo serviceInfo) {
                try {
                    // The host may be null, in which case the record is dropped below.
                    final String ip = serviceInfo.getHost() != null
                        ? serviceInfo.getHost().getHostAddress() : null;
                    final Map<String, String> attrs = new HashMap<String, String>();
                    if (Build.VERSION.SDK_INT >= 21) {
                        try {
                            Map<String, byte[]> a = serviceInfo.getAttributes();
                            if (a != null) {
                                for (Map.Entry<String, byte[]> e : a.entrySet()) {
                                    try {
                                        // Each TXT value is decoded as UTF-8; a value that fails
                                        // to decode is skipped without affecting the others.
                                        attrs.put(e.getKey(), new String(e.getValue(), "UTF-8"));
                                    } catch (Throwable ignore) {}
                                }
                            }
                        } catch (Throwable ignore) {}
                    }
                    // Without a deviceId attribute the short id is taken from the lm- service
                    // name, e.g. lm-ab12 gives shortId ab12.
                    if (!attrs.containsKey("deviceId")) {
                        String sname = serviceInfo.getServiceName();
                        if (sname != null && sname.startsWith("lm-")) {
                            attrs.put("shortId", sname.substring(3));
                        }
                    }
                    int p = serviceInfo.getPort();
                    // A service port of 0 or less falls back to the port attribute; a missing
                    // attribute sets p to 0 and a non-numeric one leaves the service port, so in
                    // both cases the record is not reported.
                    if (p <= 0) {
                        try {
                            String ps = attrs.get("port");
                            p = ps != null ? Integer.parseInt(ps) : 0;
                        } catch (Throwable ignore) {}
                    }
                    // Only records with both an address and a positive port reach the listener.
                    if (ip != null && p > 0) {
                        listener.onPeerFound(ip, p, attrs);
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "handle resolved failed", t);
                } finally {
                    // Runs even when handling throws, so one bad record cannot stall the queue.
                    // resolving stays set until resolveNext finds the queue empty, so a record
                    // found meanwhile starts no second chain.
                    // 给系统 120ms 缓冲再 resolve 下一条
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override public void run() { resolveNext(); }
                    }, 120);
                }
            }
        };
        try {
            nsd.resolveService(next, r);
        } catch (Throwable t) {
            Log.w(TAG, "resolveService throw", t);
            // If resolveService throws, the chain stops with resolving cleared; records still
            // queued wait until the next onServiceFound starts a new chain.
            synchronized (resolveQueue) { resolving = false; }
        }
    }

    /** Unregister the NSD service and stop discovery. Safe to call multiple
     *  times (idempotent). */
    public void stop() {
        // Discovery is stopped before unregistering, and the queue is emptied so a resolveNext
        // already posted finds nothing and ends the chain.
        running = false;
        if (nsd == null) return;
        if (discListener != null) {
            try { nsd.stopServiceDiscovery(discListener); } catch (Throwable ignore) {}
            discListener = null;
        }
        if (regListener != null) {
            try { nsd.unregisterService(regListener); } catch (Throwable ignore) {}
            regListener = null;
        }
        synchronized (resolveQueue) {
            resolveQueue.clear();
        }
    }
}
