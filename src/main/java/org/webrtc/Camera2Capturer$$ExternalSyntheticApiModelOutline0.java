/*
 * Single static helper that returns whatever the given cache's get yields for the class passed in.
 */
package org.webrtc;

import kotlinx.coroutines.internal.ClassValueCtorCache$cache$1;

public final /* synthetic */ class Camera2Capturer$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ Object m(ClassValueCtorCache$cache$1 cache, Class type) {
        return cache.get(type);
    }
}
