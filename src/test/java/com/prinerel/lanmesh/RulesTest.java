/*
 * Exercises the building blocks directly: Protocol's frame writer, reader and bitmap helpers, and
 * PeerRegistry with Prefs. It also drives a running NetService, reached through FarSide, for the
 * session, resume and web tests. Tests that need the service keep its controller in sc, which down
 * destroys after each test.
 */
package com.prinerel.lanmesh;

import static com.prinerel.lanmesh.FarSide.bytes;
import static com.prinerel.lanmesh.FarSide.core;
import static com.prinerel.lanmesh.FarSide.http;
import static com.prinerel.lanmesh.FarSide.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.prinerel.lanmesh.core.Prefs;
import com.prinerel.lanmesh.core.StorageUtil;
import com.prinerel.lanmesh.model.ChatMessage;
import com.prinerel.lanmesh.model.Peer;
import com.prinerel.lanmesh.net.NetService;
import com.prinerel.lanmesh.net.PeerRegistry;
import com.prinerel.lanmesh.net.Protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.BitSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The rules the LAN jobs rest on: frames, bitmaps, the peer table, prefs, Session's refusals, resume, web answers. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<NetService> sc;

    @After public void down() { if (sc != null) sc.destroy(); }

    @Test public void framesKeepTheirLengthLimitsAndEndOfStream() throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        Protocol.Writer w = new Protocol.Writer(bo);
        w.writeJson(Protocol.T_TEXT, new JSONObject().put("t", "汉字"));
        // Chunk 7 from offset 1, length 2: the payload becomes the 4-byte index 0,0,0,7 followed
        // by bytes 8 and 7.
        w.writeChunk(7, new byte[]{9, 8, 7, 6}, 1, 2);
        // A null payload is written as an empty one.
        w.write(0xF0, null);
        byte[] all = bo.toByteArray();
        // The first frame's leading big-endian int is its JSON's UTF-8 byte length, not its
        // character count.
        assertEquals("{\"t\":\"汉字\"}".getBytes("UTF-8").length, ByteBuffer.wrap(all).getInt());
        Protocol.Reader r = new Protocol.Reader(new ByteArrayInputStream(all));
        assertEquals("汉字", r.read().json().getString("t"));
        Protocol.Frame c = r.read();
        assertEquals(Protocol.T_CHUNK, c.type);
        assertArrayEquals(new byte[]{0, 0, 0, 7, 8, 7}, c.payload);
        Protocol.Frame e = r.read();
        assertEquals(0xF0, e.type);
        assertEquals(0, e.payload.length);
        // A stream that ends between frames gives null.
        assertNull(r.read());
        // Cut at byte 10, inside a frame, reading throws EOFException instead.
        assertThrows(EOFException.class, () -> new Protocol.Reader(new ByteArrayInputStream(Arrays.copyOf(all, 10))).read());
        for (int len : new int[]{2 * 1024 * 1024 + 1, -1}) {
            // A 5-byte header, length then type; a length over 2 MiB or below zero is refused with
            // its value in the message.
            byte[] head = ByteBuffer.allocate(5).putInt(len).put((byte) 3).array();
            IOException x = assertThrows(IOException.class, () -> new Protocol.Reader(new ByteArrayInputStream(head)).read());
            assertEquals("非法帧长度: " + len, x.getMessage());
        }
    }

    @Test public void bitmapsEncodeDecodeAndCountWithinTotal() {
        BitSet b = new BitSet();
        b.set(0);
        b.set(9);
        b.set(20);
        assertEquals(b, Protocol.bitsetFromBase64(Protocol.bitsetToBase64(b)));
        // countSet counts only bits below total: bits 0 and 9 for 20, none for 0.
        assertEquals(2, Protocol.countSet(b, 20));
        assertEquals(0, Protocol.countSet(b, 0));
        // null encodes to an empty string, and undecodable text decodes to an empty set.
        assertEquals("", Protocol.bitsetToBase64(null));
        assertTrue(Protocol.bitsetFromBase64("%%%").isEmpty());
    }

    @Test public void peerTableReportsChangesOrdersAndExpires() {
        Prefs prefs = new Prefs(app);
        PeerRegistry reg = new PeerRegistry(prefs);
        // upsert returns whether the table changed: the own device id and a zero port are refused.
        assertFalse(reg.upsert(prefs.deviceId(), "我", "10.0.0.9", 45900, "nsd"));
        assertFalse(reg.upsert("peer-a-000", "A", "10.0.0.1", 0, "nsd"));
        assertTrue(reg.upsert("peer-a-000", "A", "10.0.0.1", 45900, "nsd"));
        // Same address with a blank nickname keeps the old nickname, takes the new source and
        // reports no change.
        assertFalse(reg.upsert("peer-a-000", "", "10.0.0.1", 45900, "multicast"));
        assertEquals("A", reg.get("peer-a-000").nickname);
        assertEquals("multicast", reg.get("peer-a-000").source);
        // A new address counts as a change.
        assertTrue(reg.upsert("peer-a-000", "A", "10.0.0.2", 45900, "nsd"));
        prefs.trust("peer-a-000");
        // After trusting, the same entry reports a change again.
        assertTrue(reg.upsert("peer-a-000", "A", "10.0.0.2", 45900, "nsd"));

        reg.upsert("peer-b-000", "B", "10.0.0.3", 45900, "nsd");
        prefs.trust("peer-c-000");
        reg.upsert("peer-c-000", "C", "10.0.0.4", 45900, "nsd");
        // C is trusted but seen 20 s ago, and it still lists after the untrusted B.
        reg.get("peer-c-000").lastSeen -= 20000;
        StringBuilder order = new StringBuilder();
        for (Peer p : reg.list()) order.append(p.nickname);
        assertEquals("ABC", order.toString());
        // At 40 s stale C expires; a second sweep finds nothing and returns false.
        reg.get("peer-c-000").lastSeen -= 20000;
        assertTrue(reg.removeExpired());
        assertNull(reg.get("peer-c-000"));
        assertFalse(reg.removeExpired());
    }

    @Test public void prefsTrustDenyAndNickname() {
        Prefs p = new Prefs(app);
        p.deny("peer-x-000");
        // Trusting clears an earlier denial.
        p.trust("peer-x-000");
        assertTrue(p.isTrusted("peer-x-000") && !p.isDenied("peer-x-000"));
        p.untrust("peer-x-000");
        assertFalse(p.isTrusted("peer-x-000"));
        p.setNickname("  客厅的平板  ");
        assertEquals("客厅的平板", p.nickname());
        // 25 characters are cut to 24.
        p.setNickname("一二三四五".repeat(5));
        assertEquals(24, p.nickname().length());
        p.setNickname("   ");
        String id = p.deviceId().replace("-", "");
        // A blank name falls back to 设备- plus the upper-cased device id without dashes, from index
        // 28 on.
        assertEquals("设备-" + id.substring(28).toUpperCase(), p.nickname());
    }

    @Test public void sessionRefusesStrangersAndAnswersPing() throws Exception {
        sc = FarSide.device();
        int port = sc.get().getPort();
        FarSide f = new FarSide("怪机");
        // Each bad hello ends the connection without an answer: a non-HELLO first frame, a wrong
        // magic, a short id, and the device's own id.
        f.connect(port).out.writeJson(Protocol.T_TEXT, f.hello(0));
        assertNull(f.in.read());
        f.connect(port).out.writeJson(Protocol.T_HELLO, f.hello(0).put("magic", "XXXX"));
        assertNull(f.in.read());
        f.connect(port).out.writeJson(Protocol.T_HELLO, f.hello(0).put("deviceId", "short"));
        assertNull(f.in.read());
        f.connect(port).out.writeJson(Protocol.T_HELLO, f.hello(0).put("deviceId", core().prefs.deviceId()));
        assertNull(f.in.read());
        // A denied id is answered with T_TRUST_DENIED and a reason; a trusted one gets PONG for
        // PING.
        core().prefs.deny(f.id);
        assertEquals("已被拒绝", f.dial(port, 0).expect(Protocol.T_TRUST_DENIED).getString("reason"));
        f.trusted(0).out.writeJson(Protocol.T_PING, null);
        f.expect(Protocol.T_PONG);
    }

    @Test public void resumeRestartsOnOtherChunkingAndSenderSkipsOnlyTheLeadingRun() throws Exception {
        sc = FarSide.device();
        FarSide far = new FarSide("续传机").trusted(0);
        // Four 131072-byte chunks, the last one 10 bytes short.
        byte[] data = bytes(4 * 131072 - 10);
        // An upload broken off after 3 chunks of 65536 is re-offered at 131072; the receiver's
        // empty bitmap means it starts over rather than resume under another chunk size.
        far.interrupt("z1", "z.bin", data, 65536, 3);
        far.offer("z1", "z.bin", data, 131072, null);
        assertEquals("", far.chunks("z1", data, 131072, -1).getString("bitmap"));
        assertTrue(far.expect(Protocol.T_FILE_RESULT).getBoolean("ok"));

        FarSide to = new FarSide("收件机");
        BitSet have = new BitSet();
        // The receiver holds chunks 0, 1 and 3; the sender skips only the leading run 0-1 and
        // sends 2 and 3, so 3 is sent again.
        have.set(0);
        have.set(1);
        have.set(3);
        int fp = to.listen(t -> t.receiveFile(have));
        ChatMessage m = new ChatMessage();
        m.peerDeviceId = to.id; m.direction = "out"; m.type = "file";
        m.fileId = "s1"; m.fileName = "z.bin"; m.fileSize = data.length;
        core().messages.append(m);
        // Sends the z.bin that the first transfer saved to the download folder.
        sc.get().sendFile(new Peer(to.id, null, "127.0.0.1", fp, "manual"), m, null,
                new File(StorageUtil.downloadDir(app), "z.bin").getAbsolutePath());
        until("sent", () -> "done".equals(m.status));
        assertEquals(Arrays.asList(2, 3), to.chunks);
        // The receiver got exactly the bytes from chunk 2 to the end.
        assertArrayEquals(Arrays.copyOfRange(data, 2 * 131072, data.length), to.received);
    }

    @Test public void webShareNamesGuestsAndFilesSafely() throws Exception {
        sc = FarSide.device();
        // A browser's posted text is stored in the web-guest conversation.
        http("POST", "/text?g=ab", "短".getBytes("UTF-8"), 200);
        assertEquals("短", core().messages.load("web-guest").get(0).text);
        byte[] data = bytes(100);
        String up = "/upload?name=" + URLEncoder.encode("../秘密.txt", "UTF-8");
        // The ../ in the upload name becomes .._, keeping the file inside the web folder; a repeat
        // upload gets a (1) suffix.
        assertEquals(".._秘密.txt", new JSONObject(new String(http("PUT", up, data, 200), "UTF-8")).getString("name"));
        http("PUT", up, data, 200);
        File web = new File(StorageUtil.downloadDir(app), "web");
        assertTrue(new File(web, ".._秘密.txt").isFile() && new File(web, ".._秘密 (1).txt").isFile());
        // Only browser uploads are served: a file received from a device stays private.
        Files.write(new File(StorageUtil.downloadDir(app), "局域网.bin").toPath(), data);
        http("GET", "/f?name=" + URLEncoder.encode("局域网.bin", "UTF-8"), null, 404);
    }
}
