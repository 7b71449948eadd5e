// Stand-in for the Android WebRTC library's PeerConnectionFactory (stubs/ replaces host code);
// hands the work on to webrtc-java's PeerConnectionFactory with a headless audio module.
package org.webrtc;

import android.content.Context;

import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.internal.NativeLoader;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;

/** Creates PeerConnections. */
public class PeerConnectionFactory {

    /** Process-wide options; none of them change anything here. */
    public static class InitializationOptions {

        public static Builder builder(Context context) {
            return new Builder();
        }

        /** Builds InitializationOptions. */
        public static class Builder {
            public Builder setEnableInternalTracer(boolean enable) {
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    /** Builds a PeerConnectionFactory. */
    public static class Builder {
        public PeerConnectionFactory createPeerConnectionFactory() {
            // The default audio module opens a sound device and kills the JVM where there is none.
            return new PeerConnectionFactory(
                    new dev.onvoid.webrtc.PeerConnectionFactory(new HeadlessAudioDeviceModule()));
        }
    }

    /** Loads webrtc-java's native library, so a missing or broken one fails here. */
    public static void initialize(InitializationOptions options) {
        try {
            NativeLoader.loadLibrary("webrtc-java");
        } catch (Exception e) {
            throw new IllegalStateException("webrtc-java native library failed to load", e);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    private final dev.onvoid.webrtc.PeerConnectionFactory factory;

    private PeerConnectionFactory(dev.onvoid.webrtc.PeerConnectionFactory factory) {
        this.factory = factory;
    }

    /** Returns null if webrtc-java cannot create the connection. */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config,
                                               PeerConnection.Observer observer) {
        try {
            RTCPeerConnection pc = factory.createPeerConnection(config.toRtc(),
                    PeerConnection.forward(observer));
            return pc == null ? null : new PeerConnection(pc);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
