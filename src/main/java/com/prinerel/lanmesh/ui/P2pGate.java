/*
 * Decides whether the WebRTC-based P2P path can be offered. versionAllowed checks the OS level and
 * shows an alert when it is too low. probe loads the WebRTC classes by reflection and actually
 * runs PeerConnectionFactory.initialize, turning any failure into a readable message. probeAsync
 * runs probe on a new thread and posts the result back through a main-looper Handler, so the
 * callback may touch UI; a null message means usable.
 */
package com.prinerel.lanmesh.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.prinerel.lanmesh.R;
import com.prinerel.lanmesh.core.Util;

/**
 * 跨路由的 P2P（WebRTC）功能闸门：系统版本检查与 WebRTC 运行库探活。
 */
public final class P2pGate {

    public interface ProbeCallback {
        void onResult(String errMsgOrNull);
    }

    private P2pGate() {}

    /** 系统版本是否满足 P2P 门槛；不满足时弹窗说明，返回 false。 */
    public static boolean versionAllowed(Activity a) {
        // LOLLIPOP is API 21; anything at or above it passes without showing UI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        Ui.alert(a,
                a.getString(R.string.p2p_low_version_title),
                a.getString(R.string.p2p_low_version_msg, Util.systemVersion()),
                a.getString(R.string.know),
                null);
        return false;
    }

    /**
     * 异步探活 WebRTC 运行库是否真正可用：不只检查类是否存在，
     * 还会真正触发 PeerConnectionFactory.initialize。
     * 在子线程执行，回调切回主线程；errMsg 为 null 表示可用。
     */
    public static void probeAsync(final Activity a, final ProbeCallback cb) {
        // Bound to the main looper rather than the caller's thread, so the posted callback runs on
        // the UI thread wherever probeAsync is called from.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                final String err = probe(a);
                main.post(new Runnable() {
                    public void run() {
                        // A null callback is allowed, but the probe and its initialize side effect
                        // still run.
                        if (cb != null) {
                            cb.onResult(err);
                        }
                    }
                });
            }
        }, "lanmesh-p2p-probe").start();
    }

    /** 反射探活（无 compile 期耦合）；null=可用，否则返回人类可读的失败原因。 */
    public static String probe(Context ctx) {
        try {
            // Only a failure on this first lookup reaches the outer ClassNotFoundException branch,
            // which reports the library as not packaged.
            Class<?> factory = Class.forName("org.webrtc.PeerConnectionFactory");
            // The catch below takes every Throwable, so a missing nested class is reported as an
            // initialization failure rather than a missing library.
            try {
                Class<?> optsCls = Class.forName("org.webrtc.PeerConnectionFactory$InitializationOptions");
                Class<?> builderCls = Class.forName("org.webrtc.PeerConnectionFactory$InitializationOptions$Builder");
                // builder is static and gets a null receiver; the application context is passed so
                // no Activity is held by the library.
                Object builder = optsCls.getMethod("builder", Context.class)
                        .invoke(null, ctx.getApplicationContext());
                Object opts = builderCls.getMethod("createInitializationOptions").invoke(builder);
                factory.getMethod("initialize", optsCls).invoke(null, opts);
                return null;
            } catch (Throwable init) {
                // Exceptions thrown inside the invoked methods arrive wrapped in
                // InvocationTargetException, so that wrapper's name is what gets reported for
                // them.
                return "WebRTC 初始化失败：" + init.getClass().getSimpleName()
                        + (init.getMessage() == null ? "" : " " + init.getMessage());
            }
        } catch (ClassNotFoundException e) {
            return "当前安装包未集成 WebRTC 运行库（阶段一仅局域网）";
        } catch (Throwable t) {
            return "WebRTC 不可用：" + t.getClass().getSimpleName();
        }
    }
}
