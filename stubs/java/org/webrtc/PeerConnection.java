// Stand-in for the Android WebRTC library's PeerConnection (stubs/ replaces host code);
// hands the work on to webrtc-java's RTCPeerConnection.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelInit;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceConnectionState;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCPeerConnectionState;
import dev.onvoid.webrtc.RTCRtpReceiver;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.RTCSignalingState;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;

/** One WebRTC connection to a remote peer. */
public class PeerConnection {

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    /** webrtc-java always negotiates Unified Plan, whatever is chosen here. */
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    /** A STUN or TURN server. */
    public static class IceServer {
        final String url;

        IceServer(String url) {
            this.url = url;
        }

        /**
         * Only the URL is kept; unlike the Android builder, there is no setUsername or
         * setPassword, so TURN credentials never reach webrtc-java.
         */
        public static Builder builder(String url) {
            return new Builder(url);
        }

        /** Builds an IceServer. */
        public static class Builder {
            private final String url;

            Builder(String url) {
                this.url = url;
            }

            public IceServer createIceServer() {
                return new IceServer(url);
            }
        }
    }

    /** Connection settings. */
    public static class RTCConfiguration {
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        private final List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }

        /** The webrtc-java form of these settings. */
        dev.onvoid.webrtc.RTCConfiguration toRtc() {
            dev.onvoid.webrtc.RTCConfiguration c = new dev.onvoid.webrtc.RTCConfiguration();
            for (IceServer s : iceServers) {
                RTCIceServer r = new RTCIceServer();
                r.urls = Collections.singletonList(s.url);
                c.iceServers.add(r);
            }
            return c;
        }
    }

    /** Connection events, delivered on webrtc-java's native thread. */
    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}
        default void onConnectionChange(PeerConnectionState newState) {}
    }

    private final RTCPeerConnection pc;
    private boolean closed;

    PeerConnection(RTCPeerConnection pc) {
        this.pc = pc;
    }

    /** Turns webrtc-java's connection events into Observer calls. */
    static PeerConnectionObserver forward(final Observer o) {
        return new PeerConnectionObserver() {
            @Override public void onSignalingChange(RTCSignalingState s) {
                o.onSignalingChange(SignalingState.valueOf(s.name().replace("PR_ANSWER", "PRANSWER")));
            }
            @Override public void onConnectionChange(RTCPeerConnectionState s) {
                o.onConnectionChange(PeerConnectionState.valueOf(s.name()));
            }
            @Override public void onIceConnectionChange(RTCIceConnectionState s) {
                o.onIceConnectionChange(IceConnectionState.valueOf(s.name()));
            }
            @Override public void onIceConnectionReceivingChange(boolean receiving) {
                o.onIceConnectionReceivingChange(receiving);
            }
            @Override public void onIceGatheringChange(RTCIceGatheringState s) {
                o.onIceGatheringChange(IceGatheringState.valueOf(s.name()));
            }
            @Override public void onIceCandidate(RTCIceCandidate c) {
                o.onIceCandidate(IceCandidate.fromRtc(c));
            }
            @Override public void onIceCandidatesRemoved(RTCIceCandidate[] cs) {
                IceCandidate[] out = new IceCandidate[cs.length];
                for (int i = 0; i < cs.length; i++) out[i] = IceCandidate.fromRtc(cs[i]);
                o.onIceCandidatesRemoved(out);
            }
            @Override public void onAddStream(dev.onvoid.webrtc.media.MediaStream s) {
                // An empty placeholder stands in for the stream, unlike the Android library, which
                // hands over the remote stream with its tracks.
                o.onAddStream(new MediaStream());
            }
            @Override public void onRemoveStream(dev.onvoid.webrtc.media.MediaStream s) {
                o.onRemoveStream(new MediaStream());
            }
            @Override public void onDataChannel(RTCDataChannel channel) {
                o.onDataChannel(new DataChannel(channel));
            }
            @Override public void onRenegotiationNeeded() {
                o.onRenegotiationNeeded();
            }
            @Override public void onAddTrack(RTCRtpReceiver r, dev.onvoid.webrtc.media.MediaStream[] ss) {
                MediaStream[] out = new MediaStream[ss.length];
                for (int i = 0; i < ss.length; i++) out[i] = new MediaStream();
                // The receiver and streams passed on are empty placeholders, not the ones
                // webrtc-java reported.
                o.onAddTrack(new RtpReceiver(), out);
            }
        };
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        RTCDataChannelInit i = new RTCDataChannelInit();
        i.ordered = init.ordered;
        return new DataChannel(pc.createDataChannel(label, i));
    }

    public void createOffer(SdpObserver observer, MediaConstraints constraints) {
        // The constraints are ignored here and in createAnswer, whereas the Android library
        // applies them to the offer or answer.
        pc.createOffer(new RTCOfferOptions(), created(observer));
    }

    public void createAnswer(SdpObserver observer, MediaConstraints constraints) {
        pc.createAnswer(new RTCAnswerOptions(), created(observer));
    }

    public void setLocalDescription(SdpObserver observer, SessionDescription sdp) {
        pc.setLocalDescription(sdp.toRtc(), set(observer));
    }

    public void setRemoteDescription(SdpObserver observer, SessionDescription sdp) {
        pc.setRemoteDescription(sdp.toRtc(), set(observer));
    }

    /** webrtc-java reports no result, so this is true unless it throws. */
    public boolean addIceCandidate(IceCandidate candidate) {
        pc.addIceCandidate(candidate.toRtc());
        return true;
    }

    /** Closes the connection; later calls do nothing. */
    public void close() {
        if (closed) return;
        closed = true;
        pc.close();
    }

    /** webrtc-java frees the connection on close, so this only closes it if still open. */
    public void dispose() {
        close();
    }

    private static CreateSessionDescriptionObserver created(final SdpObserver o) {
        return new CreateSessionDescriptionObserver() {
            @Override public void onSuccess(RTCSessionDescription d) {
                o.onCreateSuccess(SessionDescription.fromRtc(d));
            }
            @Override public void onFailure(String error) {
                o.onCreateFailure(error);
            }
        };
    }

    private static SetSessionDescriptionObserver set(final SdpObserver o) {
        return new SetSessionDescriptionObserver() {
            @Override public void onSuccess() {
                o.onSetSuccess();
            }
            @Override public void onFailure(String error) {
                o.onSetFailure(error);
            }
        };
    }
}
