// Stand-in for the Android WebRTC library's MediaConstraints (stubs/ replaces host code);
// webrtc-java takes no constraints, so this only carries the type.
package org.webrtc;

/** Offer/answer constraints; none are used. */
public class MediaConstraints {
}
