// Stand-in for the Android WebRTC library's RtpReceiver (stubs/ replaces host code);
// only a parameter type here, webrtc-java's receivers are not exposed.
package org.webrtc;

/** RTP receiver placeholder; the app sends data only. */
public class RtpReceiver {
}
