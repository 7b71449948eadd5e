/*
 * Copies a received file from a content URI into the root of a user-chosen SAF directory tree.
 * copyToTree resolves the tree, checks that it is writable, creates a new document with a MIME
 * type guessed from the file extension, then streams the bytes across through a 256 KB buffer. A
 * null from any framework call returns null at once, any throwable is logged and also returns
 * null, and both streams are closed in finally either way.
 */
package com.prinerel.lanmesh.core;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 将已收文件复制到用户通过 SAF 选择的目录树下。
 */
public final class PublicCopy {
    private PublicCopy() {}

    /**
     * 复制到 treeUri 根目录。返回新文件 URI 字符串；失败 null。
     */
    public static String copyToTree(Context ctx, String treeUri, Uri sourceUri, String fileName) {
        InputStream in = null;
        OutputStream out = null;
        try {
            DocumentFile tree = DocumentFile.fromTreeUri(ctx, Uri.parse(treeUri));
            if (tree == null || !tree.canWrite()) return null;
            // 直接放入用户选择的目录根（不创建子目录）
            DocumentFile dest = tree.createFile(mimeOf(fileName), fileName == null ? "file" : fileName);
            if (dest == null) return null;
            in = ctx.getContentResolver().openInputStream(sourceUri);
            if (in == null) return null;
            out = ctx.getContentResolver().openOutputStream(dest.getUri());
            if (out == null) return null;
            byte[] buf = new byte[256 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            out.flush();
            return dest.getUri().toString();
        } catch (Throwable t) {
            Log.w("LanMeshCopy", "copy to tree failed: " + t.getClass().getSimpleName() + " " + t.getMessage(), t);
            return null;
        } finally {
            try { if (in != null) in.close(); } catch (Throwable ignore) {}
            try { if (out != null) out.close(); } catch (Throwable ignore) {}
        }
    }

    private static String mimeOf(String name) {
        // The match ignores case, so "Photo.JPG" maps to image/jpeg; an unknown or missing
        // extension maps to application/octet-stream.
        String n = name == null ? "" : name.toLowerCase();
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }
}
