/*
 * Test helper that plays a second LAN device against the app under test and also stands in for the
 * host OS and the user's taps. As a peer it either dials the device's service port through
 * connect, dial and trusted, or waits for the device to dial it through listen. It then trades
 * Protocol frames using expect, the answer scripts and the file helpers. The socket, reader and
 * writer of the latest connection live in public fields, which the listen thread and the test
 * thread both use. Static helpers reset the app's static state, open the chat, draw list rows,
 * find and click dialog views, and poll the main looper.
 */
package com.prinerel.lanmesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.prinerel.lanmesh.core.AppCore;
import com.prinerel.lanmesh.core.Bus;
import com.prinerel.lanmesh.core.Util;
import com.prinerel.lanmesh.net.NetService;
import com.prinerel.lanmesh.net.Protocol;
import com.prinerel.lanmesh.ui.ChatActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The far device of the LAN tests: its own id, the app's frame protocol (Protocol.Reader/Writer) over
 * real sockets, dialling the device or listening for it; plus the host's small parts (creating the
 * started service, polling while the paused main looper is idled, clicking dialogs).
 */
public final class FarSide {
    /**
     * A fresh random id for every instance.
     */
    public final String id = UUID.randomUUID().toString();
    public final String nick;
    /**
     * Overwritten by every connect and by every connection accepted in listen.
     */
    public Socket socket;
    public Protocol.Reader in;
    public Protocol.Writer out;
    /** What the device sent: a text, a file's bytes and chunk indices. */
    public volatile String lastText;
    /**
     * Written on the listen thread and read by the test, hence volatile and a copy-on-write list.
     */
    public volatile byte[] received;
    public final List<Integer> chunks = new CopyOnWriteArrayList<>();
    /** When set, {@link #receiveFile} waits on it after the first chunk. */
    public CountDownLatch hold;
    /** {@link #receiveFile}: the fileIds offered; ms before accepting; chunks after which it drops the line (-1: none). */
    public final List<String> offered = new CopyOnWriteArrayList<>();
    public long answerAfter;
    /**
     * A chunk count is at least 1, so -1 never triggers a drop.
     */
    public int dropAfter = -1;

    public FarSide(String nick) { this.nick = nick; }

    public String shortId() { return Util.shortId(id); }

    /**
     * Seeded with n, so the same n always yields the same bytes, and the received data can be
     * compared with a new bytes(n).
     */
    public static byte[] bytes(int n) {
        byte[] b = new byte[n];
        new Random(n).nextBytes(b);
        return b;
    }

    public interface Script { void run(FarSide f) throws Exception; }

    // ---- the host ----

    /**
     * The OS's part: creates the started service in what stands for a new process (static state
     * survives between tests here: the app core, Bus listeners, FileProvider's cached roots).
     */
    public static ServiceController<NetService> device() throws Exception {
        // Clears the app core singleton by reflection, so the next AppCore.get builds a new one.
        Field f = AppCore.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        ((List<?>) field(Bus.class, "LISTENERS")).clear();
        ((Map<?, ?>) field(FileProvider.class, "sCache")).clear();
        // Only onCreate runs, which is what starting the service does.
        return Robolectric.buildService(NetService.class).create();
    }

    /** The host's part: where the installed package lives. */
    public static void installed(byte[] apk) throws IOException {
        // Writes the bytes into the cache directory and points the package's sourceDir at them, so
        // the app reading its own package finds these bytes.
        Application app = RuntimeEnvironment.getApplication();
        File f = new File(app.getCacheDir(), "base.apk");
        Files.write(f.toPath(), apk);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.sourceDir = f.getPath();
    }

    public static AppCore core() { return AppCore.get(RuntimeEnvironment.getApplication()); }

    /** Idles the main looper until cond holds (20 s real time). */
    public static void until(String what, BooleanSupplier cond) throws InterruptedException {
        // The deadline is real wall-clock time, not the paused looper's clock.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Each round runs what has been posted to the main looper, such as background results
            // delivered to the UI, before testing the condition again.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            // Fails only once the condition is still false after the deadline.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(40);
        }
    }

    public static Dialog dialog() { return ShadowDialog.getLatestDialog(); }

    /** Whether the latest dialog is showing and its message contains this. */
    public static boolean dialogSays(String s) {
        // False when no dialog was shown yet, or when the latest one was dismissed.
        return dialog() != null && dialog().isShowing() && text(dialog().getWindow().getDecorView(), R.id.dlg_message).contains(s);
    }

    /** The text of the latest notification with this title, or null. */
    public static String notified(String title) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        String text = null;
        // Later matches overwrite earlier ones, so the last notification in the list with this
        // title wins.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (title.equals(shadowOf(n).getContentTitle())) text = String.valueOf(shadowOf(n).getContentText());
        }
        return text;
    }

    /** Clicks the view showing exactly this text in the latest dialog (buttons and sheet rows). */
    public static void click(String label) {
        // Depth-first search; the first TextView whose text equals the label exactly is clicked.
        View v = find(dialog().getWindow().getDecorView(), label);
        assertTrue("no " + label, v != null);
        v.performClick();
        // Idles so that work posted by the click handler runs before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, String label) {
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = find(((ViewGroup) v).getChildAt(i), label);
                if (r != null) return r;
            }
        }
        return null;
    }

    /** A tap (or long press) on message `pos` of the chat; pos -1 is the last. */
    public static void press(ChatActivity chat, int pos, boolean longPress) {
        ListView lv = chat.findViewById(R.id.list_messages);
        // A negative position counts from the end, for example -1 in a list of 3 is row 2.
        if (pos < 0) pos += lv.getAdapter().getCount();
        // A long press calls the list's listener directly, since there is no touch; the position
        // doubles as the id, as the adapter's getItemId does.
        if (longPress) lv.getOnItemLongClickListener().onItemLongClick(lv, row(chat, R.id.list_messages, pos), pos, pos);
        else lv.performItemClick(row(chat, R.id.list_messages, pos), pos, pos);
        shadowOf(chat.getMainLooper()).idle();
    }

    /** Opens the chat with this device as a tap on its row does. */
    public static ChatActivity chat(String peerId) {
        // setup drives the activity through create, start and resume, and the peer id goes in the
        // same extra the app uses.
        return Robolectric.buildActivity(ChatActivity.class,
                new Intent().putExtra(ChatActivity.EXTRA_PEER_ID, peerId)).setup().get();
    }

    /** Row `pos` of a list as its adapter draws it now; pos -1 is the last row. */
    public static View row(Activity a, int listId, int pos) {
        ListView lv = a.findViewById(listId);
        int n = lv.getAdapter().getCount();
        // A null convertView makes the adapter inflate a new, unattached row from its current
        // data.
        return lv.getAdapter().getView(pos < 0 ? n + pos : pos, null, lv);
    }

    public static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    /** Reads a private field of an object, or a static one of a class. */
    public static Object field(Object o, String name) throws Exception {
        // A Class argument reads a static field with a null receiver; any other object reads its
        // own field.
        Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o instanceof Class ? null : o);
    }

    /** A browser's request to the device's web share; checks the status and returns the body. */
    public static byte[] http(String method, String path, byte[] body, int status) throws Exception {
        // Requests go to the service's web port on loopback.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + NetService.get().getWebPort() + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body);
        }
        // The path serves as the assertion message, so a wrong status names the request.
        assertEquals(path, status, c.getResponseCode());
        // Responses of 400 and above carry their body on the error stream.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) { return in.readAllBytes(); }
    }

    // ---- the far device's protocol ----

    private DatagramSocket udp;
    /** This far side's own loopback address, so that the device's unicast ACK reaches only it. */
    public final String host = "127.0." + (1 + new Random().nextInt(250)) + "." + (2 + new Random().nextInt(250));

    /** Sends the app's multicast HELLO once; returns the device's ACK within 1 s, or null. */
    public JSONObject announce(int myPort, String deviceId) {
        try {
            // The UDP socket is created once and reused. Address reuse is set before bind, where
            // it takes effect, and the socket binds this side's own loopback address on the fixed
            // port.
            if (udp == null) {
                udp = new DatagramSocket(null);
                udp.setReuseAddress(true);
                udp.bind(new InetSocketAddress(host, 45901));
                // Each receive waits at most 1 s, and a timeout ends the call with null.
                udp.setSoTimeout(1000);
            }
            // The multicast HELLO carries this side's id, nickname and the TCP port to reach it
            // on.
            byte[] b = new JSONObject().put("t", "hello").put("deviceId", id).put("nickname", nick).put("port", myPort)
                    .put("protoVersion", 1).put("ts", System.currentTimeMillis()).toString().getBytes("UTF-8");
            udp.send(new DatagramPacket(b, b.length, InetAddress.getByName("239.255.42.99"), 45901));
            byte[] buf = new byte[2048];
            // Skips datagrams from other devices until one carries the wanted deviceId. Each stray
            // datagram restarts the 1 s wait.
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                JSONObject o = new JSONObject(new String(buf, 0, p.getLength(), "UTF-8"));
                if (deviceId.equals(o.optString("deviceId"))) return o;
            }
        } catch (SocketTimeoutException e) {
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The TCP HELLO body: magic and protocol number, identity, and the port the device may dial
     * back.
     */
    JSONObject hello(int port) throws Exception {
        return new JSONObject().put("magic", "LMSH").put("proto", 1).put("deviceId", id)
                .put("nickname", nick).put("port", port);
    }

    /** As a device the user trusts already: dials, says HELLO and is acknowledged. */
    public FarSide trusted(int myPort) throws Exception {
        // Marks this id trusted in the app's prefs before dialling.
        core().prefs.trust(id);
        // Needs a running service to get its port, and fails unless the first answer is HELLO_ACK.
        dial(NetService.get().getPort(), myPort).expect(Protocol.T_HELLO_ACK);
        return this;
    }

    /** Dials the device and says HELLO, advertising `myPort` for connecting back. */
    public FarSide dial(int devicePort, int myPort) throws Exception {
        connect(devicePort).out.writeJson(Protocol.T_HELLO, hello(myPort));
        return this;
    }

    public FarSide connect(int devicePort) throws IOException {
        socket = new Socket("127.0.0.1", devicePort);
        // A 20 s read timeout makes a silent device fail the test instead of hanging it.
        socket.setSoTimeout(20000);
        in = new Protocol.Reader(socket.getInputStream());
        out = new Protocol.Writer(socket.getOutputStream());
        return this;
    }

    /** Reads the next frame, which must be of this type. */
    public JSONObject expect(int type) throws IOException {
        Protocol.Frame f = in.read();
        // A null frame means the stream ended. Types are compared by name so a mismatch reads
        // clearly.
        assertTrue("stream ended, wanted " + Protocol.typeName(type), f != null);
        assertEquals(Protocol.typeName(type), Protocol.typeName(f.type));
        return f.json();
    }

    /** Listens on a free port; each connection from the device runs the script on its own thread. */
    public int listen(final Script script) throws IOException {
        // Port 0 picks a free port, which is returned for advertising in HELLO.
        final ServerSocket ss = new ServerSocket(0);
        Thread t = new Thread(() -> {
            // Connections are accepted and served one after another on this single daemon thread.
            while (true) {
                try {
                    socket = ss.accept();
                    socket.setSoTimeout(20000);
                    in = new Protocol.Reader(socket.getInputStream());
                    out = new Protocol.Writer(socket.getOutputStream());
                    script.run(this);
                    socket.close();
                } catch (Throwable e) { e.printStackTrace(); }
            }
        }, "far-side");
        t.setDaemon(true);
        t.start();
        return ss.getLocalPort();
    }

    /** Answers the device's HELLO as a device that trusts it. */
    public void ack() throws Exception {
        expect(Protocol.T_HELLO);
        out.writeJson(Protocol.T_HELLO_ACK, new JSONObject().put("ok", true).put("deviceId", id).put("nickname", nick));
    }

    /** Answers one text from the device. */
    public void answerText() throws Exception {
        ack();
        // The ack echoes the text's msgId with ok.
        JSONObject t = expect(Protocol.T_TEXT);
        lastText = t.getString("text");
        out.writeJson(Protocol.T_TEXT_ACK, new JSONObject().put("msgId", t.getString("msgId")).put("ok", true));
    }

    /** Receives one file from the device, accepting with `have` as the bitmap. */
    public void receiveFile(BitSet have) throws Exception {
        ack();
        JSONObject offer = expect(Protocol.T_FILE_OFFER);
        // Records the offered fileId, then waits answerAfter ms before accepting.
        offered.add(offer.getString("fileId"));
        Thread.sleep(answerAfter);
        // The bitmap tells the device which chunks this side already has, so it sends only the
        // rest.
        out.writeJson(Protocol.T_FILE_ACCEPT, new JSONObject().put("fileId", offer.getString("fileId"))
                .put("bitmap", Protocol.bitsetToBase64(have)));
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        Protocol.Frame f;
        // Reads chunks until the first frame of another type. Each payload starts with a 4-byte
        // big-endian chunk index, and the rest is data.
        while ((f = in.read()).type == Protocol.T_CHUNK) {
            chunks.add(ByteBuffer.wrap(f.payload).getInt());
            got.write(f.payload, 4, f.payload.length - 4);
            // The hold applies only once, after the first chunk, and is then cleared.
            if (hold != null) hold.await();
            hold = null;
            // Returns without answering once the chunk count reaches dropAfter. The listen loop
            // then closes the socket, and the reset lets the next connection finish normally.
            if (chunks.size() == dropAfter) { dropAfter = -1; return; }
        }
        assertEquals("FILE_DONE", Protocol.typeName(f.type));
        received = got.toByteArray();
        // Confirms with the sha256 that FILE_DONE reported.
        out.writeJson(Protocol.T_FILE_RESULT, new JSONObject().put("fileId", offer.getString("fileId")).put("ok", true)
                .put("sha256", f.json().getString("sha256")));
    }

    /** Offers a file to the device over the open connection (sha null: the data's own). */
    public void offer(String fileId, String name, byte[] data, int chunk, String sha) throws Exception {
        // With sha null the hash is computed from the data itself.
        out.writeJson(Protocol.T_FILE_OFFER, new JSONObject().put("fileId", fileId).put("fileName", name)
                .put("fileSize", data.length).put("chunkSize", chunk)
                .put("sha256", sha != null ? sha : Util.sha256(new ByteArrayInputStream(data))));
    }

    /**
     * Reads the answer to an offer and sends the chunks the device lacks, then FILE_DONE; after `upTo`
     * chunks it stops there. Returns FILE_ACCEPT, or {"rejected": reason} for FILE_REJECT.
     */
    public JSONObject chunks(String fileId, byte[] data, int chunk, int upTo) throws Exception {
        Protocol.Frame f = in.read();
        if (f.type == Protocol.T_FILE_REJECT) return new JSONObject().put("rejected", f.json().getString("reason"));
        assertEquals("FILE_ACCEPT", Protocol.typeName(f.type));
        BitSet have = Protocol.bitsetFromBase64(f.json().getString("bitmap"));
        // Chunk count by ceiling division, for example 5000 bytes in 65536-byte chunks make 1, and
        // 150000 bytes make 3.
        int total = (data.length + chunk - 1) / chunk, sent = 0;
        for (int i = 0; i < total; i++) {
            // Chunks the device already has are skipped and do not count toward upTo. With upTo -1
            // the early return never happens.
            if (have.get(i)) continue;
            if (sent++ == upTo) return f.json();
            // The last chunk may be short, for example the third of 150000 bytes carries 150000 -
            // 131072 = 18928 bytes.
            out.writeChunk(i, data, i * chunk, Math.min(chunk, data.length - i * chunk));
        }
        out.writeJson(Protocol.T_FILE_DONE, new JSONObject().put("fileId", fileId));
        return f.json();
    }

    /** Sends `upTo` chunks of a file, drops the connection, waits for the device to give up, dials again. */
    public void interrupt(String fileId, String name, byte[] data, int chunk, int upTo) throws Exception {
        offer(fileId, name, data, chunk, null);
        chunks(fileId, data, chunk, upTo);
        // Dropping the line is what makes the device mark the receipt failed. The test waits for
        // that, then dials again as trusted, leaving the new connection open.
        socket.close();
        until("receipt failed", () -> core().messages.find(id, "file-" + fileId) != null
                && "failed".equals(core().messages.find(id, "file-" + fileId).status));
        trusted(0);
    }

    /** Offers and sends a whole file; returns FILE_RESULT (or the rejection). */
    public JSONObject send(String fileId, String name, byte[] data) throws Exception {
        // Fixed 64 KiB chunks. An accepted file is answered with FILE_RESULT, a rejection is
        // returned as it is.
        offer(fileId, name, data, 65536, null);
        JSONObject a = chunks(fileId, data, 65536, -1);
        return a.has("rejected") ? a : expect(Protocol.T_FILE_RESULT);
    }
}
