/*
 * Runs a minimal HTTP/1.1 server that serves a one-page browser chat, its state as JSON, the app's
 * own APK, and file upload and download. A daemon accept thread hands each socket to a cached
 * thread pool, where handle reads the request line and headers from one buffered stream and routes
 * by method and path prefix; every response closes its connection. Browser texts and uploads
 * become ChatMessage records in AppCore's message store under a peer id of "web-" plus the guest
 * query value, and the state endpoint reads all such sessions back. The running flag, server
 * socket and pool are shared by start, stop and the accept loop.
 */
package com.prinerel.lanmesh.net;

import android.content.Context;
import android.util.Log;

import com.prinerel.lanmesh.core.AppCore;
import com.prinerel.lanmesh.core.Bus;
import com.prinerel.lanmesh.core.Prefs;
import com.prinerel.lanmesh.core.Util;
import com.prinerel.lanmesh.model.ChatMessage;
import com.prinerel.lanmesh.model.Peer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Small HTTP server on the phone serving a browser mini chat.
 * Texts and files sent from a browser are stored in the message store
 * under peerDeviceId web-<guestId>.
 */
public class WebShareServer {
    /**
     * First port tried; start walks upward from here through ten consecutive ports.
     */
    public static final int DEFAULT_PORT = 45902;
    private static final String TAG = "LanMeshWeb";
    private static final String WEB_PEER = "web-guest";
    private final Context ctx;
    /**
     * Holds the port actually bound by start, which can be higher than DEFAULT_PORT when earlier
     * ports were taken; stateJson reports this value to the page.
     */
    private int port = DEFAULT_PORT;
    /**
     * Set only once a bind succeeds, so a null here after the port loop means every candidate port
     * failed.
     */
    private ServerSocket server;
    /**
     * Volatile because start and stop run on the caller's thread while acceptLoop reads it on its
     * own thread to decide whether to keep accepting.
     */
    private volatile boolean running;
    /**
     * Created in start; stop's shutdownNow interrupts in-flight request handlers.
     */
    private ExecutorService pool;

    /**
     * Keeps the application context, not the caller's, since the server and its threads can
     * outlive an activity.
     */
    public WebShareServer(Context c) { ctx = c.getApplicationContext(); }

    public int getPort() { return port; }

    /**
     * Binds the first free port, then starts the accept thread; calling it again while running
     * does nothing.
     */
    public void start() {
        if (running) return;
        // Tries DEFAULT_PORT to DEFAULT_PORT + 9, e.g. 45902 then 45903 and so on up to 45911,
        // stopping at the first port that binds.
        for (int p = DEFAULT_PORT; p < DEFAULT_PORT + 10; p++) {
            ServerSocket candidate = null;
            try {
                candidate = new ServerSocket();
                // Reuse-address must be set before bind so a port left in TIME_WAIT by an earlier
                // run can be bound again at once.
                candidate.setReuseAddress(true);
                candidate.bind(new InetSocketAddress(p));
                server = candidate;
                port = p;
                break;
            } catch (Throwable ignored) {
                // A failed bind leaves an open unbound socket, so it is closed before moving on to
                // the next port.
                Util.closeQuietly(candidate);
            }
        }
        // With no port bound the method returns before running is set, so no thread or pool is
        // created.
        if (server == null) { Log.w(TAG, "no free port for web share"); return; }
        running = true;
        // A cached pool grows a thread per concurrent connection, so a slow upload does not block
        // other requests.
        pool = Executors.newCachedThreadPool();
        // Daemon thread so the blocking accept call does not keep the process alive on its own.
        Thread t = new Thread(new Runnable() { public void run() { acceptLoop(); } }, "lanmesh-web-accept");
        t.setDaemon(true);
        t.start();
        Log.i(TAG, "web share on " + port);
    }

    /**
     * Clearing running first lets acceptLoop tell the exception caused by closing the socket from
     * a real accept failure.
     */
    public void stop() {
        running = false;
        // Closing the server socket unblocks the accept call in acceptLoop with an exception,
        // which ends the loop.
        try { if (server != null) server.close(); } catch (Throwable ignored) {}
        if (pool != null) pool.shutdownNow();
    }

    /**
     * Accepts one connection at a time and hands each to the pool; it keeps looping after errors
     * until running is false.
     */
    private void acceptLoop() {
        while (running) {
            try {
                final Socket s = server.accept();
                // An 8 second read timeout makes any blocking read in handle or receiveFile throw
                // if the client stalls, which frees the pool thread.
                s.setSoTimeout(8000);
                s.setTcpNoDelay(true);
                s.setSendBufferSize(256 * 1024);
                // The socket variable is final so the anonymous Runnable can capture it; handle
                // always closes it.
                pool.execute(new Runnable() { public void run() { handle(s); } });
            } catch (Throwable e) {
                // Errors are logged only while running, so the exception raised by stop closing
                // the socket stays silent.
                if (running) Log.w(TAG, "accept failed", e);
            }
        }
    }

    /**
     * Serves exactly one request per connection: it reads the request line and headers, dispatches
     * on method and path, and always closes the socket in finally. Any exception is logged and the
     * client gets no further response.
     */
    private void handle(Socket s) {
        try {
            InputStream in = s.getInputStream();
            BufferedInputStream bin = new BufferedInputStream(in, 16384);
            // The request line and headers are read byte by byte from the same buffered stream
            // that later supplies the body, so no body bytes already buffered are lost.
            String request = readLine(bin);
            if (request == null) return;
            String[] parts = request.split(" ");
            // A request line needs method, target and version, e.g. "GET /api/state?g=gk3x9p2q
            // HTTP/1.1" splits into three parts; anything shorter is dropped without a reply.
            if (parts.length < 3) return;
            String method = parts[0];
            String path = parts[1];
            // The guest id comes from the query parameter g on every route; a missing or too short
            // value maps to the shared "guest" session.
            String guest = safeGuest(param(path, "g"));
            long contentLength = 0;
            // Headers end at the first empty line, or at end of stream; only Content-Length is
            // kept and all other headers are skipped.
            while (true) {
                String header = readLine(bin);
                if (header == null || header.length() <= 0) break;
                int colon = header.indexOf(':');
                // Lines with no colon, or with a colon at position 0, have no header name and are
                // skipped.
                if (colon <= 0) continue;
                String key = header.substring(0, colon).trim().toLowerCase(Locale.US);
                String value = header.substring(colon + 1).trim();
                if ("content-length".equals(key)) {
                    // An unparsable Content-Length keeps the earlier value, which is 0 unless a
                    // prior Content-Length line set it; with 0 no body is read.
                    try { contentLength = Long.parseLong(value); } catch (Throwable ignored) {}
                }
            }
            // The page needs an exact path match, while the other routes use prefix matches so a
            // query string can follow.
            if ("GET".equals(method) && ("/".equals(path) || "/index.html".equals(path))) {
                sendHtml(s, page());
            } else if ("GET".equals(method) && path.startsWith("/api/state")) {
                sendJson(s, stateJson(guest));
            } else if ("GET".equals(method) && path.startsWith("/app.apk")) {
                sendApk(s);
            } else if ("GET".equals(method) && path.startsWith("/f?")) {
                sendFile(s, param(path, "name"));
            } else if ("PUT".equals(method) && path.startsWith("/upload")) {
                // Passing the buffered stream rather than the raw socket stream matters: body
                // bytes may already sit in its buffer after header parsing.
                receiveFile(s, bin, param(path, "name"), contentLength, guest);
            } else if ("POST".equals(method) && path.startsWith("/api/clear")) {
                // Only the phone itself may clear; browsers on the LAN are refused.
                if (!s.getInetAddress().isLoopbackAddress()) { sendStatus(s, 403, "forbidden"); return; }
                // Runs only for loopback callers after the 403 check above, and returns the number
                // of guest sessions cleared.
                int n = cleanupAll(ctx);
                sendJson(s, "{\"ok\":true,\"removed\":" + n + "}");
            } else if ("POST".equals(method) && path.startsWith("/text")) {
                // Text bodies are capped at 64 KiB; a longer Content-Length reads only the first
                // 65536 bytes.
                byte[] body = readBody(bin, contentLength, 64 * 1024);
                // Decoded as UTF-8 and trimmed, so a whitespace-only post is answered with ok but
                // stores nothing.
                String text = new String(body, "UTF-8").trim();
                if (text.length() > 0) appendText(guest, text);
                sendJson(s, "{\"ok\":true}");
            } else {
                sendStatus(s, 404, "not found");
            }
        } catch (Throwable e) {
            Log.w(TAG, "handle failed", e);
        } finally {
            // Closing here covers every route, including early returns, which matches the
            // Connection: close header each reply sends.
            try { s.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Reads one line as single bytes cast to char, so non-ASCII bytes are not decoded; CR is
     * dropped and LF ends the line.
     */
    private String readLine(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') break;
            if (c != '\r') sb.append((char) c);
            // Stops once the line exceeds 8192 characters, leaving the rest of that line in the
            // stream for the next read.
            if (sb.length() > 8192) break;
        }
        // Returns null only at end of stream with nothing read; an empty line, which ends the
        // headers, comes back as "".
        if (c < 0 && sb.length() == 0) return null;
        return sb.toString();
    }

    /**
     * Reads up to min(len, max) bytes, looping because a single read may return fewer bytes than
     * asked.
     */
    private byte[] readBody(InputStream in, long len, int max) throws Exception {
        if (len <= 0) return new byte[0];
        // The cap is applied before the cast, so a huge Content-Length cannot overflow the int;
        // e.g. len 100000 with max 65536 gives 65536.
        int want = (int) Math.min(len, max);
        byte[] b = new byte[want];
        int off = 0;
        while (off < want) {
            int n = in.read(b, off, want - off);
            if (n < 0) break;
            off += n;
        }
        return b;
    }

    /**
     * Scans the query after the first '?' for key=value pairs split on '&', returning the first
     * match URL-decoded, or null if the key is absent.
     */
    private String param(String path, String key) {
        int q = path.indexOf('?');
        if (q < 0) return null;
        String[] pairs = path.substring(q + 1).split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            // Pairs with no '=' or an empty key are skipped, so "?g" alone yields null for g.
            if (eq <= 0) continue;
            String k = pairs[i].substring(0, eq);
            if (k.equals(key)) {
                // URLDecoder turns '+' into a space and %XX into UTF-8 characters; if decoding
                // throws, the raw value is returned instead.
                try { return URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"); }
                catch (Throwable e) { return pairs[i].substring(eq + 1); }
            }
        }
        return null;
    }

    private File relayDir() {
        // Browser uploads land here, inside the app's own storage, and are surfaced as file messages.
        File d = new File(receiveDir(), "web");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    public void cleanupRelayFiles() { cleanupAll(ctx); }

    /**
     * Clears every session in the message store, not just browser guests, then deletes the plain
     * files in the web directory under the external LanMesh folder. It returns the number of
     * sessions cleared, or 0 if anything throws.
     */
    public static int cleanupEverything(Context ctx) {
        try {
            AppCore core = AppCore.get(ctx);
            int sessions = 0;
            for (String peerId : core.messages.peerIds()) {
                core.messages.clear(peerId);
                sessions++;
            }
            // listFiles returns null when the directory is missing, which the next line checks;
            // subdirectories are left in place.
            File[] files = new File(ctx.getExternalFilesDir("LanMesh"), "web").listFiles();
            if (files != null) for (int i = 0; i < files.length; i++) if (files[i].isFile()) files[i].delete();
            Log.i(TAG, "everything cleaned: sessions=" + sessions);
            return sessions;
        } catch (Throwable t) {
            Log.w(TAG, "cleanup everything failed", t);
            return 0;
        }
    }

    // Clears the browser guest sessions and relayed files; returns the number of sessions cleared.
    public static int cleanupAll(Context ctx) {
        // Any exception, including a failed AppCore lookup, is logged and reported as 0 sessions
        // cleared.
        try {
            AppCore core = AppCore.get(ctx);
            int sessions = 0;
            for (String peerId : core.messages.peerIds()) {
                // Only peer ids starting with "web-" are cleared, so chats with real peers are
                // kept.
                if (peerId == null || !peerId.startsWith("web-")) continue;
                core.messages.clear(peerId);
                sessions++;
            }
            int files = 0;
            // Counted files are those actually deleted, but the count is only logged; the return
            // value is the session count.
            File[] list = new File(ctx.getExternalFilesDir("LanMesh"), "web").listFiles();
            if (list != null) for (File f : list) {
                if (f.isFile() && f.delete()) files++;
            }
            Log.i(TAG, "web records cleaned: sessions=" + sessions + " files=" + files);
            return sessions;
        } catch (Throwable t) {
            Log.w(TAG, "cleanup web records failed", t);
            return 0;
        }
    }

    /**
     * Prefers the app's external LanMesh folder and falls back to the internal files directory
     * when external storage is unavailable, creating it when missing.
     */
    private File receiveDir() {
        File base = ctx.getExternalFilesDir("LanMesh");
        if (base == null) base = new File(ctx.getFilesDir(), "LanMesh");
        if (!base.exists()) base.mkdirs();
        return base;
    }

    /**
     * Streams exactly len bytes of the PUT body into a new file in the relay directory, then
     * records it as a file message and replies with the stored name. A zero length produces an
     * empty file, and a read timeout throws out of here to handle.
     */
    private void receiveFile(Socket s, InputStream in, String name, long len, String guest) throws Exception {
        if (name == null || name.length() == 0) { sendStatus(s, 400, "missing name"); return; }
        String safe = Util.safeFileName(name);
        // The target file comes from Util.uniqueFile, given the relay directory and the name
        // returned by Util.safeFileName.
        File out = Util.uniqueFile(relayDir(), safe);
        FileOutputStream fos = new FileOutputStream(out);
        byte[] b = new byte[256 * 1024];
        // remain counts down from Content-Length; it stays above 0 only when the stream ended
        // before all bytes arrived.
        long remain = len;
        try {
            while (remain > 0) {
                // Each read asks for at most the buffer size or the bytes still owed, so nothing
                // past the declared body is consumed.
                int want = (int) Math.min(b.length, remain);
                int n = in.read(b, 0, want);
                if (n < 0) break;
                fos.write(b, 0, n);
                remain -= n;
            }
        } finally {
            fos.flush();
            fos.close();
            // A connection that ends before Content-Length bytes leaves no file behind.
            if (remain > 0) out.delete();
        }
        // After an incomplete body the file is already deleted in finally, so no message is
        // recorded for it.
        if (remain > 0) { sendStatus(s, 400, "incomplete upload"); return; }
        // The message goes under this guest's web- session, so the upload shows in the page state
        // for every browser.
        addFileMessage(guest, out);
        sendJson(s, "{\"ok\":true,\"name\":\"" + safe.replace("\"", "") + "\"}");
        Bus.post(Bus.TOAST, "浏览器上传: " + safe + " (" + Util.humanSize(out.length()) + ")");
    }

    /**
     * Streams the installed APK from the package's sourceDir as a download named LinkMesh.apk;
     * errors are only logged.
     */
    private void sendApk(Socket s) {
        FileInputStream fis = null;
        try {
            // sourceDir is the path of the installed base APK, so the file served is the one
            // running on this phone.
            String src = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), 0).sourceDir;
            File apk = new File(src);
            if (!apk.isFile()) { sendStatus(s, 404, "apk not found"); return; }
            OutputStream out = s.getOutputStream();
            // Content-Length is taken from the file size, so the browser can show download
            // progress and knows where the body ends.
            String head = "HTTP/1.1 200 OK\r\n"
                    + "Content-Type: application/vnd.android.package-archive\r\n"
                    + "Content-Length: " + apk.length() + "\r\n"
                    + "Content-Disposition: attachment; filename=\"LinkMesh.apk\"\r\n"
                    + "Connection: close\r\n\r\n";
            out.write(head.getBytes("UTF-8"));
            fis = new FileInputStream(apk);
            byte[] b = new byte[256 * 1024];
            int n;
            while ((n = fis.read(b)) > 0) out.write(b, 0, n);
            out.flush();
        } catch (Throwable e) {
            Log.w(TAG, "send apk failed", e);
        } finally {
            Util.closeQuietly(fis);
        }
    }

    /**
     * Serves a file from the relay directory only, looked up by the name returned by
     * Util.safeFileName for the requested name.
     */
    private void sendFile(Socket s, String name) throws Exception {
        if (name == null) { sendStatus(s, 400, "missing name"); return; }
        // The same Util.safeFileName call is applied here as at upload, so a name shown in the
        // page maps back to the stored file.
        String safe = Util.safeFileName(name);
        // Only browser uploads are served; files received from peers stay private.
        File f = new File(relayDir(), safe);
        if (!f.isFile()) { sendStatus(s, 404, "not found"); return; }
        OutputStream out = s.getOutputStream();
        String head = "HTTP/1.1 200 OK\r\n"
                + "Content-Type: application/octet-stream\r\n"
                + "Content-Length: " + f.length() + "\r\n"
                + "Content-Disposition: attachment; filename=\"" + safe + "\"\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes("UTF-8"));
        FileInputStream fis = new FileInputStream(f);
        try {
            byte[] b = new byte[65536]; int n;
            while ((n = fis.read(b)) > 0) out.write(b, 0, n);
        } finally {
            fis.close();
        }
        out.flush();
    }

    /**
     * Writes a 200 HTML reply with an exact byte Content-Length computed from the UTF-8 encoding.
     */
    private void sendHtml(Socket s, String html) throws Exception {
        byte[] b = html.getBytes("UTF-8");
        OutputStream out = s.getOutputStream();
        // no-store makes the browser fetch the page again each time, so it always gets the current
        // script.
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + b.length + "\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        out.write(b);
        out.flush();
    }

    private void sendJson(Socket s, String json) throws Exception {
        byte[] b = json.getBytes("UTF-8");
        OutputStream out = s.getOutputStream();
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: " + b.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        out.write(b);
        out.flush();
    }

    /**
     * Sends a plain text error body; the status line always carries the reason phrase ERROR,
     * whatever the code.
     */
    private void sendStatus(Socket s, int code, String msg) throws Exception {
        byte[] b = msg.getBytes("UTF-8");
        OutputStream out = s.getOutputStream();
        out.write(("HTTP/1.1 " + code + " ERROR\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + b.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        out.write(b);
        out.flush();
    }

    private File textFile() {
        return new File(ctx.getFilesDir(), "web_texts.txt");
    }

    /**
     * Any guest id shorter than 4 characters, or missing, falls back to "guest", so such browsers
     * share the web-guest session.
     */
    private String safeGuest(String guest) {
        if (guest == null || guest.length() < 4) return "guest";
        return guest;
    }

    /**
     * Stores a browser text as an incoming message in the guest's web- session and shows a toast;
     * failures are only logged.
     */
    private void appendText(String guest, String text) {
        try {
            ChatMessage m = new ChatMessage();
            m.peerDeviceId = "web-" + guest;
            m.direction = "in";
            m.type = "text";
            // Newlines are turned into spaces in the stored text, while the toast shows the text
            // as posted.
            m.text = text.replace("\n", " ");
            m.status = "sent";
            AppCore.get(ctx).messages.append(m);
            Bus.post(Bus.TOAST, "浏览器消息: " + text);
        } catch (Throwable t) {
            Log.w(TAG, "append text failed", t);
        }
    }

    /** A browser file was stored to disk; surface it as a file message in its own 访客 session. */
    private void addFileMessage(String guest, File f) {
        try {
            ChatMessage m = new ChatMessage();
            m.peerDeviceId = "web-" + guest;
            m.direction = "in";
            m.type = "file";
            m.fileName = f.getName();
            m.fileSize = f.length();
            m.localPath = f.getAbsolutePath();
            m.status = "done";
            // The status "done" and the transfer mode "web" mark it as a completed browser upload,
            // with localPath pointing at the relay file.
            m.transferMode = "web";
            AppCore.get(ctx).messages.append(m);
        } catch (Throwable t) {
            Log.w(TAG, "add file message failed", t);
        }
    }

    private List<String> recentTexts() {
        ArrayList<String> out = new ArrayList<String>();
        try {
            File f = textFile();
            if (!f.isFile()) return out;
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) {
                out.add(line);
                if (out.size() > 50) out.remove(0);
            }
            br.close();
        } catch (Throwable ignored) {}
        return out;
    }

    /** Page state: phone info plus the latest 120 messages of all browser guest sessions, oldest first. */
    private String stateJson(String guest) {
        // Used below to flag which messages belong to the asking browser.
        String guestPeer = "web-" + guest;
        try {
            JSONObject o = new JSONObject();
            AppCore core = AppCore.get(ctx);
            Prefs prefs = core.prefs;
            // Shows only the last four characters of the guest id, e.g. "gk3x9p2q" has length 8
            // and becomes "访客-9p2q"; ids of four characters or fewer are shown whole.
            String guestLabel = "访客-" + (guest.length() > 4 ? guest.substring(guest.length() - 4) : guest);
            o.put("name", prefs.nickname());
            o.put("shortId", prefs.shortId());
            o.put("ip", Util.safe(Util.localIpv4(ctx)));
            o.put("port", port);
            o.put("me", guestLabel);
            o.put("phoneName", prefs.nickname());
            // Messages of all web- sessions are merged, so every browser sees the others' texts
            // and uploads too.
            List<ChatMessage> peerMsgs = new ArrayList<ChatMessage>();
            for (String peerId : core.messages.peerIds()) {
                if (peerId == null || !peerId.startsWith("web-")) continue;
                try { peerMsgs.addAll(core.messages.load(peerId)); } catch (Throwable ignored) {}
            }
            // Sorts ascending by timestamp; ties return 0, and Collections.sort keeps equal
            // elements in their loaded order.
            Collections.sort(peerMsgs, new Comparator<ChatMessage>() {
                @Override public int compare(ChatMessage a, ChatMessage b) {
                    if (a.timestamp == b.timestamp) return 0;
                    return a.timestamp < b.timestamp ? -1 : 1;
                }
            });
            JSONArray arr = new JSONArray();
            // Keeps only the newest 120, e.g. 150 messages give start 30, so indexes 30 to 149 are
            // sent, oldest first.
            int start = Math.max(0, peerMsgs.size() - 120);
            for (int i = start; i < peerMsgs.size(); i++) {
                ChatMessage m = peerMsgs.get(i);
                JSONObject one = new JSONObject();
                one.put("id", m.msgId);
                one.put("type", m.type);
                one.put("time", m.timestamp);
                one.put("dir", m.direction);
                // A message is "mine" for this browser when it sits in this guest's own session or
                // is outgoing; other guests' messages render on the other side.
                one.put("mine", guestPeer.equals(m.peerDeviceId) || "out".equals(m.direction));
                String from;
                // Web senders are labeled from the text after "web-", trimmed to the last four
                // characters like guestLabel above.
                if (m.peerDeviceId != null && m.peerDeviceId.startsWith("web-")) {
                    String g = m.peerDeviceId.substring(4);
                    from = "访客-" + (g.length() > 4 ? g.substring(g.length() - 4) : g);
                } else if ("in".equals(m.direction)) {
                    Peer p = core.peers.get(m.peerDeviceId);
                    from = p != null ? p.displayName() : Util.shortId(m.peerDeviceId);
                } else {
                    from = prefs.nickname();
                }
                one.put("from", from);
                // File entries carry name, size and a human size for the download link; other
                // entries carry text, with null turned into "".
                if ("file".equals(m.type)) {
                    one.put("name", m.fileName == null ? "file" : m.fileName);
                    one.put("size", m.fileSize);
                    one.put("human", Util.humanSize(m.fileSize));
                } else {
                    one.put("text", m.text == null ? "" : m.text);
                }
                arr.put(one);
            }
            o.put("messages", arr);
            return o.toString();
        } catch (Throwable e) {
            return "{}";
        }
    }

    /**
     * Builds the whole single-page app as one HTML string with inline CSS and script; light and
     * dark colors come from a prefers-color-scheme media query.
     */
    private String page() {
        StringBuilder h = new StringBuilder();
        h.append("<!doctype html><html lang='zh-CN'><head><meta charset='utf-8'>");
        h.append("<meta name='viewport' content='width=device-width,initial-scale=1,viewport-fit=cover'>");
        h.append("<title>Link Mesh</title>");
        h.append("<style>");
        h.append(":root{--bg:#0b0c0e;--card:#141619;--stroke:#2a2e34;--text:#eceef2;--dim:#9ba2ac;--accent:#35e0b0;--on:#04120e;--mine:#1f6f5a}");
        h.append("@media(prefers-color-scheme:light){:root{--bg:#f4f5f7;--card:#fff;--stroke:#e0e3e8;--text:#14171b;--dim:#5c636d;--accent:#0e9e7a;--on:#fff;--mine:#d7f2ea}}");
        h.append("*{box-sizing:border-box;margin:0;padding:0}");
        h.append("html,body{height:100%;overscroll-behavior:none}");
        h.append("body{background:var(--bg);color:var(--text);font:14px/1.5 -apple-system,BlinkMacSystemFont,'Segoe UI',Roboto,'PingFang SC',sans-serif}");
        h.append(".app{display:flex;flex-direction:column;height:100vh;height:100dvh;max-width:820px;margin:0 auto;overflow:hidden}");
        h.append("header{flex:none;padding:16px 18px 12px;border-bottom:1px solid var(--stroke);display:flex;align-items:center;gap:10px}");
        h.append(".dot{width:8px;height:8px;border-radius:50%;background:var(--accent);flex:none}");
        h.append(".dl{flex:none;padding:8px 12px;border-radius:10px;background:var(--accent);color:var(--on);font-size:12px;font-weight:600;text-decoration:none}");
        h.append(".who{flex:1;min-width:0}");
        h.append("h1{font-size:15px;font-weight:600;white-space:nowrap;overflow:hidden;text-overflow:ellipsis}");
        h.append(".sub{font-size:11px;color:var(--dim);font-family:ui-monospace,Menlo,Consolas,monospace;white-space:nowrap;overflow:hidden;text-overflow:ellipsis}");
        h.append(".msgs{flex:1 1 auto;min-height:0;overflow-y:auto;-webkit-overflow-scrolling:touch;padding:16px 16px 8px;display:flex;flex-direction:column;gap:10px}");
        h.append(".msg{max-width:78%;padding:10px 13px;border-radius:18px;border:1px solid var(--stroke);word-break:break-word;white-space:pre-wrap;flex:none}");
        h.append(".msg.mine{align-self:flex-end;background:var(--mine);border-color:transparent}");
        h.append(".msg.other{align-self:flex-start;background:var(--card)}");
        h.append(".from{font-size:10px;color:var(--dim);margin-bottom:4px;font-family:ui-monospace,monospace}");
        h.append(".msg time{display:block;font-size:10px;color:var(--dim);margin-top:5px;font-family:ui-monospace,monospace}");
        h.append(".fname{font-size:13px;margin-bottom:3px;word-break:break-all}.fmeta{font-size:11px;color:var(--dim);font-family:ui-monospace,monospace}");
        h.append(".msg a{color:var(--accent);font-size:12px;text-decoration:none;display:inline-block;margin-top:6px}");
        h.append(".progress{height:4px;background:var(--stroke);border-radius:2px;margin-top:8px;overflow:hidden}");
        h.append(".progress i{display:block;height:100%;width:0;background:var(--accent);transition:width .12s linear}");
        h.append(".composer{flex:none;display:flex;gap:8px;align-items:center;padding:10px 12px calc(10px + env(safe-area-inset-bottom));border-top:1px solid var(--stroke);background:var(--bg)}");
        h.append(".icon{width:48px;height:48px;border-radius:50%;border:1px solid var(--stroke);background:var(--card);color:var(--accent);font-size:24px;line-height:1;cursor:pointer;flex:none}");
        h.append("input[type=text]{flex:1;min-width:0;background:var(--card);border:1px solid var(--stroke);border-radius:14px;padding:11px 13px;color:var(--text);font-size:14px;outline:none}");
        h.append("input[type=text]:focus{border-color:var(--accent)}");
        h.append(".send{flex:none;background:var(--accent);color:var(--on);border:0;border-radius:14px;padding:11px 16px;font-size:14px;font-weight:600;cursor:pointer}");
        h.append(".empty{color:var(--dim);text-align:center;margin-top:40px;font-size:13px;line-height:1.8}");
        h.append("</style></head><body><div class='app'>");
        h.append("<header><div class='dot'></div><div class='who'><h1 id='name'>Link Mesh</h1><div class='sub' id='sub'>连接中…</div></div><a class='dl' href='/app.apk' download>下载 App</a></header>");
        h.append("<div class='msgs' id='msgs'><div class='empty'>还没有消息<br>发一条试试，或点左下角 + 上传文件</div></div>");
        h.append("<div class='composer'><button class='icon' id='btnFile'>+</button><input type='file' id='f' style='display:none'><input type='text' id='msg' placeholder='输入消息…'><button class='send' id='btnSend'>发送</button></div>");
        h.append("</div><script>");
        // The guest id is made once per browser, "g" plus up to eight base-36 characters, and kept
        // in localStorage under lm_guest, so the same browser keeps its session across reloads.
        h.append("var G=(function(){var v=localStorage.getItem('lm_guest');if(!v){v='g'+Math.random().toString(36).slice(2,10);localStorage.setItem('lm_guest',v);}return v;})();var Q='?g='+encodeURIComponent(G);");
        h.append("function esc(s){return (s||'').replace(/[&<>]/g,function(c){return {'&':'&amp;','<':'&lt;','>':'&gt;'}[c];});}");
        h.append("function fmt(t){var d=new Date(t);function p(n){return n<10?'0'+n:''+n;}return p(d.getMonth()+1)+'-'+p(d.getDate())+' '+p(d.getHours())+':'+p(d.getMinutes());}");
        h.append("function human(b){return b<1024?b+' B':(b<1048576?(b/1024).toFixed(1)+' KB':(b/1048576).toFixed(1)+' MB');}");
        h.append("var box=document.getElementById('msgs');var lastCount=-1;");
        h.append("function nearBottom(){return box.scrollHeight-box.scrollTop-box.clientHeight<120;}function toBottom(){requestAnimationFrame(function(){box.scrollTop=box.scrollHeight;});}");
        // Polls the state endpoint and remembers whether the view was within 120 px of the bottom
        // before the fetch, so it only auto-scrolls users who were already at the end.
        h.append("function refresh(){var keep=nearBottom();fetch('/api/state'+Q).then(function(r){return r.json();}).then(function(d){");
        h.append("document.getElementById('name').textContent=d.name||'';document.getElementById('sub').textContent=(d.me?d.me+' · ':'')+(d.shortId||'')+' · '+(d.ip||'')+':'+d.port;");
        // The list is rebuilt only when the message count changes; lastCount -1 forces a rebuild,
        // and since only the newest 120 are sent, a full list stops changing the count.
        h.append("var list=d.messages||[];if(list.length!==lastCount){lastCount=list.length;var html='';list.forEach(function(m){var cls=m.mine?'mine':'other';html+='<div class=\"msg '+cls+'\"><div class=from>'+esc(m.from||'')+'</div>';");
        h.append("if(m.type==='file'){html+='<div class=fname>'+esc(m.name)+'</div>';html+='<div class=fmeta>'+m.human+'</div>';html+='<a href=\"/f?name='+encodeURIComponent(m.name)+'\" download>下载</a>';}else{html+=esc(m.text);}");
        h.append("html+='<time>'+fmt(m.time)+'</time></div>';});box.innerHTML=html||'<div class=empty>还没有消息<br>发一条试试，或点左下角 + 上传文件</div>';if(keep)toBottom();}");
        h.append("}).catch(function(){});}");
        // Posts the raw text as the body with the guest query, then resets lastCount so the next
        // refresh redraws at once.
        h.append("function send(){var el=document.getElementById('msg');var v=el.value.trim();if(!v)return;el.value='';fetch('/text'+Q,{method:'POST',body:v}).then(function(){lastCount=-1;refresh();});}");
        h.append("function upload(){var f=document.getElementById('f').files[0];if(!f)return;document.getElementById('f').value='';");
        h.append("var wrap=document.createElement('div');wrap.className='msg mine';wrap.innerHTML='<div class=fname>'+esc(f.name)+'</div><div class=fmeta>'+human(f.size)+'</div><div class=progress><i></i></div><time>上传中…</time>';box.appendChild(wrap);toBottom();");
        // Sends the file as the raw PUT body, so the browser's Content-Length equals the file size
        // that receiveFile counts down.
        h.append("var bar=wrap.querySelector('.progress i');var xhr=new XMLHttpRequest();xhr.open('PUT','/upload?name='+encodeURIComponent(f.name)+'&g='+encodeURIComponent(G));");
        h.append("xhr.upload.onprogress=function(e){if(e.lengthComputable){bar.style.width=(e.loaded/e.total*100)+'%';wrap.querySelector('time').textContent=(e.loaded/1048576).toFixed(1)+' / '+(e.total/1048576).toFixed(1)+' MB';}};");
        // On 200 the temporary progress bubble is removed and the list is redrawn so the stored
        // file message replaces it.
        h.append("xhr.onload=function(){if(xhr.status===200){wrap.remove();lastCount=-1;refresh();}else{wrap.querySelector('time').textContent='上传失败';}};");
        h.append("xhr.onerror=function(){wrap.querySelector('time').textContent='上传失败';};xhr.send(f);}");
        h.append("document.getElementById('btnFile').onclick=function(){document.getElementById('f').click();};document.getElementById('btnSend').onclick=send;document.getElementById('f').onchange=upload;");
        // Loads state once at start, then polls every 2.5 seconds; this polling is the only way
        // new messages reach the page.
        h.append("refresh();setInterval(refresh,2500);");
        h.append("</script></body></html>");
        return h.toString();
    }
}
