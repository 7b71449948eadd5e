// Stand-in for the Android WebRTC library's IceCandidate (stubs/ replaces host code);
// converts to and from webrtc-java's RTCIceCandidate.
package org.webrtc;

import dev.onvoid.webrtc.RTCIceCandidate;

/** One ICE candidate line with its media section. */
public class IceCandidate {

    /**
     * The Android class also carries a serverUrl field; this one has none.
     */
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }

    /** The webrtc-java form of this candidate. */
    RTCIceCandidate toRtc() {
        return new RTCIceCandidate(sdpMid, sdpMLineIndex, sdp);
    }

    /** Wraps a candidate that webrtc-java gathered. */
    static IceCandidate fromRtc(RTCIceCandidate c) {
        return new IceCandidate(c.sdpMid, c.sdpMLineIndex, c.sdp);
    }
}
