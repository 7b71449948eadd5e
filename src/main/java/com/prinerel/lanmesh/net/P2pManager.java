/*
 * Holds the one process-wide P2P chat session and its state for the UI. Each start or accept
 * replaces any earlier WebRtcSession with a new one wired to a fresh SessionCallback, which turns
 * session events into state changes, log lines and chat text posted on Bus. The initiator calls
 * startOffer, shows localCode, then calls applyAnswer with the peer's code; the responder calls
 * acceptOffer and sends back its localCode. sendText works only once the session reports
 * connected.
 */
package com.prinerel.lanmesh.net;

import android.content.Context;
import android.util.Log;

import com.prinerel.lanmesh.core.AppCore;
import com.prinerel.lanmesh.core.Bus;
import com.prinerel.lanmesh.core.Prefs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 上层 P2P 连接管理器（单例）。承接 UI 的 “发起连接 / 接受连接 / 发消息” 调用，负责：
 *
 * <ul>
 *   <li>状态机：idle -> connecting -> offer_ready/answer_ready -> connected / failed</li>
 *   <li>UI 回调：通过 {@link Bus} 投递 ('p2p_state'/'p2p_detail'/'p2p_text'/'p2p_log' 事件)</li>
 * </ul>
 *
 * <p>角色：
 * <ul>
 *   <li>本端 <b>发起</b>：{@link #startOffer()} -> 用户拿到 offer 码发给对端 -> 对端贴回 answer 码 -> {@link #applyAnswer(String)}</li>
 *   <li>本端 <b>被发起</b>：{@link #acceptOffer(String)} -> 把 answer 码人工发回发起方</li>
 * </ul>
 */
public class P2pManager {
    private static final String TAG = "LanMeshP2p";

    public static final String ST_IDLE = "idle";
    public static final String ST_CONNECTING = "connecting";
    public static final String ST_OFFER_READY = "offer_ready";
    public static final String ST_ANSWER_READY = "answer_ready";
    public static final String ST_CONNECTED = "connected";
    public static final String ST_FAILED = "failed";

    private static P2pManager inst;

    /**
     * Synchronized so concurrent first calls create a single instance; the application context is
     * kept so the singleton does not hold on to an activity.
     */
    public static synchronized P2pManager get(Context ctx) {
        if (inst == null) inst = new P2pManager(ctx.getApplicationContext());
        return inst;
    }

    private final Context ctx;
    private final Prefs prefs;
    private WebRtcSession session;
    /**
     * One of the ST_ values; changed only through setState, so each change also reaches the log
     * and Bus.
     */
    private String state = ST_IDLE;
    private String detail = "";
    /**
     * The last code produced by onLocalSignal, an offer or an answer depending on role.
     */
    private String localCode = "";
    private final List<String> logs = new ArrayList<String>();

    private P2pManager(Context ctx) {
        this.ctx = ctx;
        this.prefs = AppCore.get(ctx).prefs;
    }

    public String state() { return state; }
    public String detail() { return detail; }
    public String localCode() { return localCode; }
    /**
     * Posts the state and then the detail as two separate events; a null detail becomes empty.
     */
    private void setState(String s, String d) {
        this.state = s;
        this.detail = d == null ? "" : d;
        addLog("[" + s + "] " + this.detail);
        Bus.post(Bus.P2P_STATE, s);
        Bus.post(Bus.P2P_DETAIL, this.detail);
    }

    private void addLog(String line) {
        if (line == null) return;
        // Keeps only the newest 60 lines by dropping from the front, e.g. adding a 61st line
        // removes the oldest.
        logs.add(line);
        while (logs.size() > 60) logs.remove(0);
        Bus.post(Bus.P2P_LOG, line);
    }

    /**
     * Returns a copy, so callers cannot change the stored list.
     */
    public List<String> logs() { return new ArrayList<String>(logs); }
    public void clearLogs() { logs.clear(); }

    /** 发起侧：生成 offer 码，供 UI 展示+复制。 */
    public void startOffer() {
        // Closing first tears down any earlier session before a new one replaces it.
        close();
        setState(ST_CONNECTING, "正在生成邀请码…");
        session = new WebRtcSession();
        session.startOffer(ctx, new SessionCallback());
    }

    /** 被发起侧：收到对端贴来的 offer 码，生成 answer 码。 */
    public void acceptOffer(String remoteCode) {
        // Logs only the code's length, not its contents.
        Log.i(TAG, "acceptOffer codeLen=" + (remoteCode == null ? 0 : remoteCode.length()));
        close();
        setState(ST_CONNECTING, "正在解析邀请码并生成应答码…");
        session = new WebRtcSession();
        session.acceptOffer(ctx, remoteCode, new SessionCallback());
    }

    /** 发起侧：收到对端贴回的 answer 码，完成协商。 */
    public void applyAnswer(String remoteCode) {
        // applyAnswer needs the session created by startOffer; without one it moves to failed
        // instead of creating a session.
        if (session == null) { setState(ST_FAILED, "请先发起连接"); return; }
        setState(ST_CONNECTING, "正在应用应答码…");
        session.applyAnswer(remoteCode);
    }

    /** 发送聊天消息。 */
    public boolean sendText(String text) {
        if (session == null || !session.isConnected()) {
            Bus.toast("P2P 尚未连接");
            return false;
        }
        // Only text the session accepted is echoed locally with the 我: prefix.
        boolean ok = session.sendText(text);
        if (ok) {
            addLog("我: " + text);
            Bus.post(Bus.P2P_TEXT, "我: " + text);
        }
        return ok;
    }

    public boolean isConnected() { return session != null && session.isConnected(); }

    public void close() {
        if (session != null) { session.close(); session = null; }
        // A failed state is kept so its error stays visible; any other state returns to idle.
        if (!ST_FAILED.equals(state)) setState(ST_IDLE, "");
    }

    private class SessionCallback implements WebRtcSession.Callback {
        @Override public void onLocalSignal(P2pSignal sig) {
            localCode = sig.encode();
            Log.i(TAG, "onLocalSignal type=" + sig.type + " codeLen=" + localCode.length());
            // Any signal that is not an offer is treated as an answer.
            if (P2pSignal.TYPE_OFFER.equals(sig.type)) {
                setState(ST_OFFER_READY, "把邀请码发给对方，然后粘贴对方的应答码");
            } else {
                setState(ST_ANSWER_READY, "把应答码发给对方");
            }
        }
        @Override public void onConnected() {
            setState(ST_CONNECTED, "P2P 直连已建立");
        }
        @Override public void onFrame(int type, byte[] payload) {
            // 3 = 聊天帧
            if (type == 3) {
                try {
                    String s = new String(payload, "UTF-8");
                    JSONObject o = new JSONObject(s);
                    String t = "对方: " + o.optString("text", "");
                    addLog(t);
                    Bus.post(Bus.P2P_TEXT, t);
                } catch (Throwable t) {
                    Log.w(TAG, "frame parse failed", t);
                }
            }
        }
        @Override public void onCountdown(int seconds) {
            // Zero or negative counts are not logged.
            if (seconds > 0) addLog("[倒计时] 剩余 " + seconds + " 秒");
        }
        /**
         * Closing returns to idle with the reason as detail, while an error moves to failed, which
         * close() then keeps.
         */
        @Override public void onClosed(String reason) { setState(ST_IDLE, reason); }
        @Override public void onError(String msg) { setState(ST_FAILED, msg); }
    }
}
