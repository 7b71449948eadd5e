/*
 * Drives the device's web share over HTTP as a browser would: it loads the page, posts text and
 * uploads a file under guest id g, reads them back through /api/state and /f, fetches the
 * installed APK and clears everything. The second test checks refusals: a clear sent to the LAN
 * address gets 403, and an upload cut short gets 400 and leaves neither a message nor a file. Each
 * test runs against a fresh service from FarSide.device(), which down destroys.
 */
package com.prinerel.lanmesh;

import static com.prinerel.lanmesh.FarSide.bytes;
import static com.prinerel.lanmesh.FarSide.core;
import static com.prinerel.lanmesh.FarSide.http;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.prinerel.lanmesh.core.Util;
import com.prinerel.lanmesh.model.ChatMessage;
import com.prinerel.lanmesh.net.NetService;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Job 15: a browser on http://<ip>:<web port>/ chats and swaps files with the device. */
@RunWith(RobolectricTestRunner.class)
public class WebShareTest {
    private ServiceController<NetService> sc;

    @Before public void up() throws Exception { sc = FarSide.device(); }
    @After public void down() { sc.destroy(); }

    private static String str(byte[] b) throws Exception { return new String(b, "UTF-8"); }

    @Test public void browserChatsUploadsDownloadsAndClears() throws Exception {
        assertTrue(str(http("GET", "/", null, 200)).contains("<title>Link Mesh</title>"));
        // g is the browser's guest id. Its messages are stored under the peer id web-g1234abcd,
        // and the state later names the guest 访客-abcd.
        String q = "?g=g1234abcd";
        assertEquals("{\"ok\":true}", str(http("POST", "/text" + q, "浏览器你好".getBytes("UTF-8"), 200)));
        ChatMessage m = core().messages.load("web-g1234abcd").get(0);
        assertEquals("浏览器你好", m.text);

        byte[] data = bytes(300000);
        String name = URLEncoder.encode("照片 1.jpg", "UTF-8");
        // The name goes out URL-encoded, with the space as +, and comes back decoded. In the
        // state, the text stays at index 0 and the file becomes index 1, with its size of 300000
        // bytes.
        assertEquals("照片 1.jpg", new JSONObject(str(http("PUT", "/upload?name=" + name + "&g=g1234abcd", data, 200))).getString("name"));
        JSONObject state = new JSONObject(str(http("GET", "/api/state" + q, null, 200)));
        JSONArray msgs = state.getJSONArray("messages");
        assertEquals("访客-abcd", state.getString("me"));
        assertEquals("浏览器你好", msgs.getJSONObject(0).getString("text"));
        assertEquals("照片 1.jpg", msgs.getJSONObject(1).getString("name"));
        assertEquals(300000, msgs.getJSONObject(1).getLong("size"));
        // Downloading by the same encoded name must return exactly the bytes uploaded.
        assertArrayEquals(data, http("GET", "/f?name=" + name, null, 200));

        byte[] apk = bytes(1234);
        FarSide.installed(apk);
        // FarSide.installed sets the package that /app.apk serves, so the download must equal
        // those 1234 bytes.
        assertArrayEquals(apk, http("GET", "/app.apk", null, 200));

        assertEquals(1, new JSONObject(str(http("POST", "/api/clear", null, 200))).getInt("removed"));
        assertEquals(0, new JSONObject(str(http("GET", "/api/state" + q, null, 200))).getJSONArray("messages").length());
        assertFalse(core().messages.peerIds().contains("web-g1234abcd"));
        http("GET", "/f?name=" + name, null, 404);

        // Without a name, both download and upload answer 400, while an unknown path answers 404.
        http("GET", "/f" + q, null, 400);
        http("PUT", "/upload" + q, new byte[10], 400);
        http("GET", "/nope", null, 404);
    }

    /** A browser on the LAN may not clear, and a cut-off upload leaves nothing. */
    @Test public void lanClearingAndCutUploadsAreRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        http("POST", "/text?g=g5678wxyz", "留着".getBytes("UTF-8"), 200);
        // The same clear sent to the device's LAN IPv4 address instead of loopback must be refused
        // with 403, and the stored text stays.
        URL lan = new URL("http://" + Util.localIpv4(app) + ":" + NetService.get().getWebPort() + "/api/clear");
        HttpURLConnection c = (HttpURLConnection) lan.openConnection();
        c.setRequestMethod("POST");
        assertEquals(403, c.getResponseCode());
        assertEquals(1, core().messages.load("web-g5678wxyz").size());

        try (Socket s = new Socket("127.0.0.1", NetService.get().getWebPort())) {
            // The raw request declares a Content-Length of 1000 but sends 500 bytes and then
            // half-closes. The server meets end of stream before the body is complete, so it must
            // answer 400, add no message and leave no web/cut.bin in the LanMesh files folder.
            s.getOutputStream().write("PUT /upload?name=cut.bin&g=g5678wxyz HTTP/1.1\r\nContent-Length: 1000\r\n\r\n".getBytes("UTF-8"));
            s.getOutputStream().write(new byte[500]);
            s.shutdownOutput();
            assertTrue(str(s.getInputStream().readAllBytes()).startsWith("HTTP/1.1 400"));
        }
        assertEquals(1, core().messages.load("web-g5678wxyz").size());
        assertFalse(new File(app.getExternalFilesDir("LanMesh"), "web/cut.bin").exists());
    }
}
