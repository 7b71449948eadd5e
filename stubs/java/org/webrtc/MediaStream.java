// Stand-in for the Android WebRTC library's MediaStream (stubs/ replaces host code);
// only a parameter type here, webrtc-java's streams are not exposed.
package org.webrtc;

/** Media stream placeholder; the app sends data only. */
public class MediaStream {
}
