/*
 * Runs one WebRTC peer connection with a single ordered data channel, driven by a manual
 * offer/answer exchange. The offering side calls startOffer, passes its emitted signal to the peer
 * out of band, then feeds the reply to applyAnswer; the answering side calls acceptOffer with the
 * offer code and emits its own answer. The local signal gathers the SDP and ICE candidates and is
 * handed out once, when ICE gathering completes or the fallback timer fires. A connect timeout and
 * a one-second countdown run on the main looper until the channel opens, and fail or close tears
 * everything down. Frames on the channel carry a length and type header.
 */
package com.prinerel.lanmesh.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.prinerel.lanmesh.core.Const;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * 单条虚拟局域网的 P2P 直连（WebRTC DataChannel）。
 *
 *  - 两端可在不同网络，通过 STUN 打洞；
 *  - 交换的是标准 WebRTC SDP 与 ICE 候选；
 *  - 一切收发都是有序 DataChannel，二进制帧自带长度前缀。
 *
 * 帧格式：
 *   [ 4 字节大端 payload 长度 ][ 1 字节 type ][ payload ]
 */
public class WebRtcSession {

    private static final String TAG = "LanMeshWebRtc";
    /**
     * After this delay the local signal is emitted with whatever candidates have been gathered so
     * far, even if ICE gathering has not reported COMPLETE.
     */
    private static final int SIGNAL_FALLBACK_MS = 10_000;

    /**
     * onLocalSignal fires at most once per session; onCountdown reports whole seconds left before
     * the connect timeout.
     */
    public interface Callback {
        void onLocalSignal(P2pSignal signal);
        void onCountdown(int remainingSeconds);
        void onConnected();
        void onFrame(int type, byte[] payload);
        void onError(String message);
        void onClosed(String reason);
    }

    /**
     * The factory is shared by every session in the process, built once under this lock and never
     * disposed here.
     */
    private static final Object FACTORY_LOCK = new Object();
    private static PeerConnectionFactory factory;

    /**
     * The timeout, signal fallback and countdown runnables are all posted to and removed from this
     * main-looper handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Remote candidates wait here until the remote description is set, because candidates cannot
     * be added before it.
     */
    private final List<IceCandidate> pendingRemoteIce = new ArrayList<>();

    private PeerConnection pc;
    private DataChannel dc;
    /**
     * Created with an empty SDP before negotiation starts so onIceCandidate can append candidates;
     * the SDP is filled in only after setLocalDescription succeeds.
     */
    private P2pSignal localSignal;
    private Callback callback;
    /**
     * Once true, fail() is a no-op and the runnables return without acting or rescheduling.
     */
    private boolean closed;
    private boolean connected;
    private boolean remoteDescriptionSet;
    private boolean signalEmitted;
    private boolean isOfferer;
    /**
     * Wall-clock millisecond deadline read by the countdown; the timeout itself uses a separate
     * delayed post of the same length.
     */
    private long deadline;

    /**
     * Returns true at once if the factory exists. Any Throwable during native initialization is
     * caught and reported as false, and because the factory stays null a later call tries again.
     */
    public static boolean ensureFactory(Context ctx) {
        synchronized (FACTORY_LOCK) {
            if (factory != null) return true;
            try {
                PeerConnectionFactory.InitializationOptions init = PeerConnectionFactory
                        .InitializationOptions.builder(ctx.getApplicationContext())
                        .setEnableInternalTracer(false)
                        .createInitializationOptions();
                PeerConnectionFactory.initialize(init);
                factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
                Log.i(TAG, "PeerConnectionFactory initialized");
                return factory != null;
            } catch (Throwable t) {
                Log.e(TAG, "factory init failed", t);
                return false;
            }
        }
    }

    /**
     * Only STUN servers are listed, no TURN relay, so ICE can use host and server-reflexive
     * candidates but has no relayed path.
     */
    private static List<PeerConnection.IceServer> iceServers() {
        List<PeerConnection.IceServer> list = new ArrayList<>();
        list.add(PeerConnection.IceServer.builder("stun:stun.miwifi.com:3478").createIceServer());
        list.add(PeerConnection.IceServer.builder("stun:stun.chat.bilibili.com:3478").createIceServer());
        list.add(PeerConnection.IceServer.builder("stun:stun.qq.com:3478").createIceServer());
        list.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer());
        return list;
    }

    /**
     * The data channel is created before createOffer so the offer includes a data section; without
     * it the answerer would never see onDataChannel. Every failure path, including a null peer
     * connection, ends in fail().
     */
    public void startOffer(Context ctx, Callback cb) {
        this.callback = cb;
        this.isOfferer = true;
        if (!ensureFactory(ctx)) {
            fail("WebRTC 初始化失败");
            return;
        }
        try {
            createPeerConnection(ctx);
            DataChannel.Init init = new DataChannel.Init();
            init.ordered = true;
            dc = pc.createDataChannel("lanmesh", init);
            registerDataChannel(dc);
            localSignal = new P2pSignal(P2pSignal.TYPE_OFFER, "");
            pc.createOffer(new SimpleSdpObserver() {
                @Override public void onCreateSuccess(SessionDescription sdp) {
                    Log.i(TAG, "offer created");
                    pc.setLocalDescription(new SimpleSdpObserver() {
                        @Override public void onSetSuccess() {
                            localSignal.sdp = sdp.description;
                            Log.i(TAG, "offer localDescription set");
                        }
                    }, sdp);
                }
                @Override public void onCreateFailure(String error) {
                    fail("创建 offer 失败: " + error);
                }
            }, new MediaConstraints());
            // The timers are armed after createOffer is only requested; offer creation and
            // candidate gathering continue asynchronously.
            deadline = System.currentTimeMillis() + Const.P2P_CONNECT_TIMEOUT_MS;
            main.postDelayed(timeout, Const.P2P_CONNECT_TIMEOUT_MS);
            main.postDelayed(signalFallback, SIGNAL_FALLBACK_MS);
            main.post(countdown);
        } catch (Throwable t) {
            fail("发起连接失败: " + t.getMessage());
        }
    }

    /**
     * The decoded code must be valid and of offer type before any connection is made. The
     * answering side creates no data channel of its own and instead receives the peer's through
     * onDataChannel.
     */
    public void acceptOffer(Context ctx, String remoteCode, Callback cb) {
        this.callback = cb;
        this.isOfferer = false;
        if (!ensureFactory(ctx)) {
            fail("WebRTC 初始化失败");
            return;
        }
        final P2pSignal remote = P2pSignal.decode(remoteCode);
        if (remote == null || !remote.isValid() || !P2pSignal.TYPE_OFFER.equals(remote.type)) {
            fail("邀请码无效或已损坏");
            return;
        }
        try {
            createPeerConnection(ctx);
            localSignal = new P2pSignal(P2pSignal.TYPE_ANSWER, "");
            // The offer's candidates are queued rather than added, since the remote description is
            // not set yet; the success callback flushes them.
            for (P2pSignal.IceEntry e : remote.ice) {
                pendingRemoteIce.add(new IceCandidate(e.mid, e.line, e.candidate));
            }
            Log.i(TAG, "acceptOffer sdpLen=" + remote.sdp.length() + " ice=" + remote.ice.size());
            pc.setRemoteDescription(new SimpleSdpObserver() {
                @Override public void onSetSuccess() {
                    remoteDescriptionSet = true;
                    // Flushing happens before createAnswer, so the offer's candidates are applied
                    // as soon as the remote description is in place.
                    flushRemoteIce();
                    pc.createAnswer(new SimpleSdpObserver() {
                        @Override public void onCreateSuccess(SessionDescription sdp) {
                            Log.i(TAG, "answer created");
                            pc.setLocalDescription(new SimpleSdpObserver() {
                                @Override public void onSetSuccess() {
                                    localSignal.sdp = sdp.description;
                                    Log.i(TAG, "answer localDescription set");
                                }
                            }, sdp);
                        }
                        @Override public void onCreateFailure(String error) {
                            fail("创建 answer 失败: " + error);
                        }
                    }, new MediaConstraints());
                }
            }, new SessionDescription(SessionDescription.Type.OFFER, remote.sdp));
            deadline = System.currentTimeMillis() + Const.P2P_CONNECT_TIMEOUT_MS;
            main.postDelayed(timeout, Const.P2P_CONNECT_TIMEOUT_MS);
            main.postDelayed(signalFallback, SIGNAL_FALLBACK_MS);
            main.post(countdown);
        } catch (Throwable t) {
            fail("接受邀请失败: " + t.getMessage());
        }
    }

    /**
     * Meant for the offering side after startOffer; a null peer connection means the session was
     * closed or never started. A rejected answer description ends the session through
     * SimpleSdpObserver.onSetFailure.
     */
    public void applyAnswer(String remoteCode) {
        if (pc == null) {
            // fail() drops errors once closed, so this one is reported directly.
            if (callback != null) callback.onError("会话已关闭");
            return;
        }
        P2pSignal remote = P2pSignal.decode(remoteCode);
        if (remote == null || !remote.isValid() || !P2pSignal.TYPE_ANSWER.equals(remote.type)) {
            fail("应答码无效或已损坏");
            return;
        }
        // Queued before the remote description is set, so the flush on success finds them all.
        for (P2pSignal.IceEntry e : remote.ice) {
            pendingRemoteIce.add(new IceCandidate(e.mid, e.line, e.candidate));
        }
        pc.setRemoteDescription(new SimpleSdpObserver() {
            @Override public void onSetSuccess() {
                remoteDescriptionSet = true;
                flushRemoteIce();
            }
        }, new SessionDescription(SessionDescription.Type.ANSWER, remote.sdp));
    }

    /**
     * Does nothing until the remote description is set. Each candidate is tried on its own and
     * failures are ignored, and the list is cleared so no candidate is added twice.
     */
    private void flushRemoteIce() {
        if (!remoteDescriptionSet || pc == null) return;
        for (IceCandidate c : pendingRemoteIce) {
            try { pc.addIceCandidate(c); } catch (Throwable ignored) {}
        }
        pendingRemoteIce.clear();
    }

    /**
     * Seconds are truncated: 4500 ms left reports 4, and a negative remainder clamps to 0.
     * Rescheduling stops once 0 is reported or the session is connected or closed.
     */
    private final Runnable countdown = new Runnable() {
        @Override public void run() {
            if (closed || connected) return;
            long left = deadline - System.currentTimeMillis();
            int sec = (int) Math.max(0, left / 1000);
            if (callback != null) callback.onCountdown(sec);
            if (sec > 0) main.postDelayed(this, 1000);
        }
    };

    /**
     * If the SDP is still empty when this runs, emitLocalSignal returns without emitting and this
     * path does not retry.
     */
    private final Runnable signalFallback = new Runnable() {
        @Override public void run() {
            if (!closed) emitLocalSignal();
        }
    };

    /**
     * Fires once unless the data channel opened or the session closed first.
     */
    private final Runnable timeout = new Runnable() {
        @Override public void run() {
            if (connected || closed) return;
            Log.w(TAG, "p2p connect timeout");
            fail("60 秒内未能建立 P2P 连接（可能是对称型 NAT 或防火墙），局域网功能仍可用");
        }
    };

    /**
     * Unified Plan semantics are selected. A null connection is turned into an exception so the
     * caller's catch block routes it to fail().
     */
    private void createPeerConnection(Context ctx) {
        PeerConnection.RTCConfiguration cfg = new PeerConnection.RTCConfiguration(iceServers());
        cfg.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        pc = factory.createPeerConnection(cfg, new SimpleObserver());
        if (pc == null) {
            throw new IllegalStateException("createPeerConnection 返回 null");
        }
    }

    /**
     * OPEN marks the session connected and cancels the timeout and countdown. CLOSED reaches
     * onClosed only when the session was not closed locally, and close() unregisters this observer
     * before closing the channel anyway.
     */
    private void registerDataChannel(final DataChannel channel) {
        channel.registerObserver(new DataChannel.Observer() {
            @Override public void onBufferedAmountChange(long amount) {}
            @Override public void onStateChange() {
                DataChannel.State s = channel.state();
                if (s == DataChannel.State.OPEN) {
                    connected = true;
                    main.removeCallbacks(timeout);
                    main.removeCallbacks(countdown);
                    if (callback != null) callback.onConnected();
                } else if (s == DataChannel.State.CLOSED) {
                    if (!closed && callback != null) {
                        callback.onClosed("连接已关闭");
                    }
                }
            }
            @Override public void onMessage(DataChannel.Buffer buffer) {
                try {
                    ByteBuffer bb = buffer.data;
                    int total = bb.remaining();
                    byte[] all = new byte[total];
                    bb.get(all);
                    // Messages shorter than the five-byte header are dropped without an error.
                    if (total < 5) return;
                    // 4 字节大端长度 + 1 字节类型，其后为 payload
                    int len = ((all[0] & 0xFF) << 24) | ((all[1] & 0xFF) << 16)
                            | ((all[2] & 0xFF) << 8) | (all[3] & 0xFF);
                    // A set top bit makes len negative and is rejected. Extra trailing bytes are
                    // ignored: bytes 00 00 00 02 07 AA BB CC give len 2, type 7, body AA BB.
                    if (len < 0 || len > total - 5) return;
                    int type = all[4] & 0xFF;
                    byte[] body = new byte[len];
                    System.arraycopy(all, 5, body, 0, len);
                    if (callback != null) callback.onFrame(type, body);
                } catch (Throwable t) {
                    Log.w(TAG, "onMessage parse failed", t);
                }
            }
        });
    }

    /**
     * The flag alone is not enough; the channel must still report OPEN as well.
     */
    public boolean isConnected() {
        return connected && dc != null && dc.state() == DataChannel.State.OPEN;
    }

    /**
     * A null payload sends a header-only frame with length 0. The length is written big-endian,
     * the ByteBuffer default. The buffer is flipped through a Buffer cast so the call binds to
     * Buffer.flip() on every runtime, and it is sent as binary.
     */
    public boolean sendFrame(int type, byte[] payload) {
        if (!isConnected()) return false;
        try {
            byte[] pl = payload == null ? new byte[0] : payload;
            ByteBuffer out = ByteBuffer.allocateDirect(5 + pl.length);
            out.putInt(pl.length);
            out.put((byte) type);
            out.put(pl);
            ((Buffer) out).flip();
            return dc.send(new DataChannel.Buffer(out, true));
        } catch (Throwable t) {
            Log.w(TAG, "send failed", t);
            return false;
        }
    }

    /**
     * Wraps the text and a millisecond timestamp in JSON and sends it as a UTF-8 frame of type 3.
     * Any exception, including a closed channel, yields false.
     */
    public boolean sendText(String text) {
        try {
            JSONObject o = new JSONObject();
            o.put("text", text);
            o.put("ts", System.currentTimeMillis());
            return sendFrame(3, o.toString().getBytes("UTF-8"));
        } catch (Throwable ignored) { return false; }
    }

    /**
     * The channel observer is unregistered before closing so its CLOSED transition does not report
     * onClosed. The channel is released before the peer connection, and the callback is not
     * notified from here.
     */
    public void close() {
        closed = true;
        main.removeCallbacks(timeout);
        main.removeCallbacks(signalFallback);
        main.removeCallbacks(countdown);
        if (dc != null) {
            try { dc.unregisterObserver(); dc.close(); dc.dispose(); } catch (Throwable ignored) {}
            dc = null;
        }
        if (pc != null) {
            try { pc.close(); pc.dispose(); } catch (Throwable ignored) {}
            pc = null;
        }
        connected = false;
    }

    /**
     * Closing first sets closed, so only the first failure reaches onError and later ones return
     * early.
     */
    private void fail(String msg) {
        if (closed) return;
        close();
        if (callback != null) callback.onError(msg);
    }

    /**
     * Both gathering COMPLETE and the fallback timer funnel here; the first call that finds a
     * non-empty SDP emits the signal and cancels the fallback.
     */
    private void emitLocalSignal() {
        if (signalEmitted || closed) return;
        if (localSignal == null || localSignal.sdp == null || localSignal.sdp.length() == 0) return;
        signalEmitted = true;
        main.removeCallbacks(signalFallback);
        Log.i(TAG, "emit signal type=" + localSignal.type
                + " sdpLen=" + localSignal.sdp.length()
                + " ice=" + localSignal.ice.size());
        if (callback != null) callback.onLocalSignal(localSignal);
    }

    private class SimpleObserver implements PeerConnection.Observer {
        @Override public void onSignalingChange(PeerConnection.SignalingState s) {}
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState s) {
            // ICE failure ends the session with an error instead of waiting for the connect
            // timeout.
            if (s == PeerConnection.IceConnectionState.FAILED) {
                fail("打洞失败：双方可能处于对称型 NAT 或被防火墙拦截。建议 ①同一 Wi-Fi 下改用局域网传输 ②换到有 IPv6 的网络 ③切换网络后重试");
            }
        }
        @Override public void onIceConnectionReceivingChange(boolean b) {}
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState s) {
            if (s == PeerConnection.IceGatheringState.COMPLETE) emitLocalSignal();
        }
        @Override public void onIceCandidate(IceCandidate candidate) {
            // Each gathered candidate is stored with its SDP line, mid and line index so the peer
            // can rebuild it in acceptOffer or applyAnswer.
            if (localSignal != null && candidate.sdp != null) {
                localSignal.ice.add(new P2pSignal.IceEntry(
                        candidate.sdp, candidate.sdpMid, candidate.sdpMLineIndex));
            }
        }
        @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
        @Override public void onAddStream(MediaStream mediaStream) {}
        @Override public void onRemoveStream(MediaStream mediaStream) {}
        @Override public void onDataChannel(DataChannel channel) {
            // Only the answering side arrives here with a null channel; the offering side already
            // holds the one it created.
            if (dc == null) { dc = channel; registerDataChannel(dc); }
        }
        @Override public void onRenegotiationNeeded() {}
        @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
        @Override public void onConnectionChange(PeerConnection.PeerConnectionState s) {
            if (s == PeerConnection.PeerConnectionState.CONNECTED) {
                Log.i(TAG, "peer connection connected");
            } else if (s == PeerConnection.PeerConnectionState.FAILED) {
                // A failed connection is reported once through fail(), since the closed check and
                // fail() both stop repeats.
                if (!closed) fail("连接失败（可能是网络切换或对端已关闭）");
            }
        }
    }

    /**
     * No-op adapter. A rejected local or remote description ends the session with an error.
     */
    private class SimpleSdpObserver implements SdpObserver {
        @Override public void onCreateSuccess(SessionDescription sessionDescription) {}
        @Override public void onSetSuccess() {}
        @Override public void onCreateFailure(String s) {}
        @Override public void onSetFailure(String s) { fail("设置会话描述失败: " + s); }
    }
}
