/*
 * Keeps one shared instance per process, built on first get() from the application context, so the
 * preference store, message store and peer registry are each created once and the registry shares
 * the same Prefs. The network service is set later through attachService, and service() returns
 * null until then; both lock the instance.
 */
package com.prinerel.lanmesh.core;

import android.content.Context;

import com.prinerel.lanmesh.model.MessageStore;
import com.prinerel.lanmesh.net.NetService;
import com.prinerel.lanmesh.net.PeerRegistry;

/**
 * 进程级单例：持有 Prefs、MessageStore、PeerRegistry 与已绑定的 NetService。
 */
public final class AppCore {

    private static AppCore instance;

    public static boolean themeFadeIn;
    /** 记忆的目标 Tab；-1 表示无记录 */
    public static int lastTabMemory = -1;

    public final Prefs prefs;
    public final MessageStore messages;
    public final PeerRegistry peers;

    private NetService service; // 绑定的后台网络服务（引用）

    private AppCore(Context ctx) {
        // Only the application context is kept, so the singleton does not hold on to an Activity
        // passed by the first caller.
        Context app = ctx.getApplicationContext();
        this.prefs = new Prefs(app);
        this.messages = new MessageStore(app);
        this.peers = new PeerRegistry(prefs);
    }

    public static synchronized AppCore get(Context ctx) {
        if (instance == null) instance = new AppCore(ctx);
        return instance;
    }

    public synchronized void attachService(NetService s) { this.service = s; }

    public synchronized NetService service() { return service; }
}
