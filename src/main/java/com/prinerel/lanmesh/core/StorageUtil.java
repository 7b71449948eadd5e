/*
 * Picks the directory for received files. downloadDir uses the public Download/LanMesh folder only
 * when the stored preference is "public", the API level is 28 or lower, and the folder exists
 * after mkdirs. Otherwise it uses the app-specific external folder, falling back to internal
 * storage. The stored preference is never changed.
 */
package com.prinerel.lanmesh.core;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

/** 收文件默认落盘目录：通常为应用专属外部目录；prefs=public 且 Android 9 及以下时用公共 Download/LanMesh。 */
public final class StorageUtil {
    private StorageUtil() {}

    /** 返回落盘目录并尝试创建（不回写偏好）。 */
    public static File downloadDir(Context ctx) {
        boolean wantPublic = "public".equals(com.prinerel.lanmesh.core.AppCore.get(ctx).prefs.downloadDir());
        if (wantPublic && Build.VERSION.SDK_INT <= 28) {
            File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "LanMesh");
            f.mkdirs();
            // 仅在目录真实可用时用；不可用仅本次回退私有目录，不改写用户偏好。
            if (f.isDirectory()) return f;
        }
        // 默认：应用专属目录（/Android/data/<pkg>/files/LanMesh）
        File f = ctx.getExternalFilesDir("LanMesh");
        // getExternalFilesDir returns null when shared storage is unavailable, so the app's
        // internal files directory is used instead.
        if (f == null) f = new File(ctx.getFilesDir(), "LanMesh");
        f.mkdirs();
        return f;
    }

    /** 公共 Download 是否可用（仅 Android 9 及以下）。 */
    public static boolean publicDirAvailable(Context ctx) {
        return Build.VERSION.SDK_INT <= 28;
    }
}
