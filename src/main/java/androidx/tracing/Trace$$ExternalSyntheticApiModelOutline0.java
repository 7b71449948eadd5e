/*
 * Static helpers that each forward one platform call to the object passed in: permission checks
 * and requests on the two activities, setting a window-insets listener on a drawer layout, and
 * assigning the content MIME types an editor reports. Nothing is stored between calls.
 */
package androidx.tracing;

import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.drawerlayout.widget.DrawerLayout;

import com.prinerel.lanmesh.ui.ChatActivity;
import com.prinerel.lanmesh.ui.MainActivity;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * Returns the platform's granted or denied constant for the permission; it does not prompt the
     * user.
     */
    public static /* synthetic */ int m(MainActivity mainActivity, String permission) {
        return mainActivity.checkSelfPermission(permission);
    }

    public static /* synthetic */ int m(ChatActivity chatActivity, String permission) {
        return chatActivity.checkSelfPermission(permission);
    }

    public static /* synthetic */ void m(DrawerLayout drawerLayout, View.OnApplyWindowInsetsListener onApplyWindowInsetsListener) {
        drawerLayout.setOnApplyWindowInsetsListener(onApplyWindowInsetsListener);
    }

    public static /* synthetic */ void m(EditorInfo editorInfo, String[] contentMimeTypes) {
        editorInfo.contentMimeTypes = contentMimeTypes;
    }

    /**
     * The outcome arrives later through the activity's permission-result callback, carrying this
     * same request code.
     */
    public static /* synthetic */ void m(MainActivity mainActivity, String[] permissions, int requestCode) {
        mainActivity.requestPermissions(permissions, requestCode);
    }

    public static /* synthetic */ void m(ChatActivity chatActivity, String[] permissions, int requestCode) {
        chatActivity.requestPermissions(permissions, requestCode);
    }
}
