// Stand-in for the Android WebRTC library's DataChannel (stubs/ replaces host code);
// hands the work on to webrtc-java's RTCDataChannel.
package org.webrtc;

import java.nio.ByteBuffer;

import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelObserver;

/** A data channel of a PeerConnection. */
public class DataChannel {

    /** Options for a new channel. */
    public static class Init {
        /**
         * Only ordered is carried over; the Android Init also has fields such as maxRetransmits,
         * negotiated and id, which have no counterpart here.
         */
        public boolean ordered = true;
    }

    /** One message; data is read from its position to its limit. */
    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    /** Channel events, delivered on webrtc-java's native thread. */
    public interface Observer {
        void onBufferedAmountChange(long previousAmount);
        void onStateChange();
        void onMessage(Buffer buffer);
    }

    /** Channel state. */
    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final RTCDataChannel channel;
    private boolean disposed;

    DataChannel(RTCDataChannel channel) {
        this.channel = channel;
    }

    public void registerObserver(final Observer observer) {
        channel.registerObserver(new RTCDataChannelObserver() {
            @Override public void onBufferedAmountChange(long previousAmount) {
                observer.onBufferedAmountChange(previousAmount);
            }
            @Override public void onStateChange() {
                observer.onStateChange();
            }
            @Override public void onMessage(RTCDataChannelBuffer buffer) {
                observer.onMessage(new Buffer(buffer.data, buffer.binary));
            }
        });
    }

    public void unregisterObserver() {
        channel.unregisterObserver();
    }

    public State state() {
        return State.valueOf(channel.getState().name());
    }

    /** Sends the buffer's remaining bytes; false if webrtc-java refuses them. */
    public boolean send(Buffer buffer) {
        // webrtc-java sends a whole array or direct buffer, so only the remaining bytes are copied.
        byte[] bytes = new byte[buffer.data.remaining()];
        buffer.data.duplicate().get(bytes);
        try {
            channel.send(new RTCDataChannelBuffer(ByteBuffer.wrap(bytes), buffer.binary));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void close() {
        channel.close();
    }

    /** Frees the native channel; a second call does nothing. */
    public void dispose() {
        if (disposed) return;
        disposed = true;
        channel.dispose();
    }
}
