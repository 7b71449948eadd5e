// Stand-in for the Android WebRTC library's SessionDescription (stubs/ replaces host code);
// converts to and from webrtc-java's RTCSessionDescription.
package org.webrtc;

import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;

/** An SDP offer or answer. */
public class SessionDescription {

    /** Kind of description. */
    public enum Type { OFFER, PRANSWER, ANSWER }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }

    /** The webrtc-java form of this description. */
    RTCSessionDescription toRtc() {
        RTCSdpType t = type == Type.PRANSWER ? RTCSdpType.PR_ANSWER : RTCSdpType.valueOf(type.name());
        return new RTCSessionDescription(t, description);
    }

    /** Wraps a description that webrtc-java created. */
    static SessionDescription fromRtc(RTCSessionDescription d) {
        Type t = d.sdpType == RTCSdpType.PR_ANSWER ? Type.PRANSWER : Type.valueOf(d.sdpType.name());
        return new SessionDescription(t, d.sdp);
    }
}
