// Stand-in for the Android WebRTC library's SdpObserver (stubs/ replaces host code);
// PeerConnection feeds it from webrtc-java's description observers.
package org.webrtc;

/** Results of creating or setting a session description. */
public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);
    void onSetSuccess();
    void onCreateFailure(String error);
    void onSetFailure(String error);
}
