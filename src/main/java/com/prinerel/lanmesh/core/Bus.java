/*
 * Delivers events, each a type string plus an untyped payload, from any thread to listeners on the
 * main thread. post queues a Runnable on a main-looper Handler; when it runs, it copies the
 * listener list under its lock and calls each listener in registration order. Registration ignores
 * null and duplicate listeners, and a listener that throws does not stop delivery to the rest.
 */
package com.prinerel.lanmesh.core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * 轻量事件总线：后台网络线程 -> 主线程 UI。
 * 监听者由调用方注册，用完务必 unregister（本类持强引用）。
 */
public final class Bus {

    public interface Listener { void onEvent(String type, Object payload); }

    public static final String PEERS_CHANGED = "peers_changed";
    public static final String PEER_UPDATED = "peer_updated";
    public static final String MESSAGE_NEW = "message_new";
    public static final String MESSAGE_UPDATED = "message_updated";
    public static final String TRANSFER_STATE = "transfer_state";
    public static final String TRUST_REQUEST = "trust_request";
    public static final String FILE_REQUEST = "file_request";
    public static final String SERVICE_STATE = "service_state";
    public static final String TOAST = "toast";                    // payload: String
    public static final String PORT_MAP = "port_map";
    public static final String P2P_TEXT = "p2p_text";
    public static final String P2P_STATE = "p2p_state";
    public static final String P2P_LOG = "p2p_log";
    public static final String P2P_DETAIL = "p2p_detail";
    public static final String MANUAL_RESULT = "manual_result";

    private static final List<Listener> LISTENERS = new ArrayList<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Bus() {}

    public static void register(Listener l) {
        if (l == null) return;
        // contains uses equals, so a listener registered twice is stored once and a single
        // unregister removes it.
        synchronized (LISTENERS) { if (!LISTENERS.contains(l)) LISTENERS.add(l); }
    }

    public static void unregister(Listener l) {
        synchronized (LISTENERS) { LISTENERS.remove(l); }
    }

    /** 由任意线程调用；监听者回调保证在主线程。 */
    public static void post(final String type, final Object payload) {
        // The listener list is read when the Runnable runs, not when post is called, so a listener
        // registered in between still receives the event.
        MAIN.post(new Runnable() {
            @Override public void run() {
                List<Listener> copy;
                // Callbacks run on a copy, so a listener may register or unregister during
                // onEvent; one removed after the copy still receives this event.
                synchronized (LISTENERS) { copy = new ArrayList<>(LISTENERS); }
                for (Listener l : copy) {
                    try { l.onEvent(type, payload); }
                    catch (Throwable t) {
                        // 单个监听者异常隔离，避免影响其他
                    }
                }
            }
        });
    }

    public static void toast(String text) { post(TOAST, text); }
}
