/*
 * Checks the LAN page: devices found through the multicast beacon or added by address appear as
 * rows in list_peers, and they age from pending to offline to removed. Timing is driven by idling
 * the main looper, because the beacon starts 5 s after the service and housekeeping runs every 5
 * s. A MainActivity is set up for each test so rows, toasts and the manual-add dialog can be read.
 * Rows are found by matching a device's short id at the start of the subtitle.
 */
package com.prinerel.lanmesh;

import static com.prinerel.lanmesh.FarSide.core;
import static com.prinerel.lanmesh.FarSide.dialog;
import static com.prinerel.lanmesh.FarSide.text;
import static com.prinerel.lanmesh.FarSide.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.prinerel.lanmesh.core.Const;
import com.prinerel.lanmesh.net.NetService;
import com.prinerel.lanmesh.net.Protocol;
import com.prinerel.lanmesh.ui.MainActivity;

import java.net.ServerSocket;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 3, 4, 6: the LAN page lists devices found by multicast or added by address; housekeeping. */
@RunWith(RobolectricTestRunner.class)
public class LanDiscoveryTest {
    private ServiceController<NetService> sc;
    private MainActivity main;

    @Before public void up() throws Exception {
        // Starts the service first; the activity built next shows that service's peers.
        sc = FarSide.device();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }
    @After public void down() { sc.destroy(); }

    /** The list row of this device, as PeerAdapter draws it, or null. */
    private View row(FarSide far) {
        ListView lv = main.findViewById(R.id.list_peers);
        ListAdapter a = lv.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // Each row is drawn fresh from the adapter, so the result reflects the current data
            // rather than views on screen.
            View v = a.getView(i, null, lv);
            if (text(v, R.id.tv_sub).startsWith(far.shortId())) return v;
        }
        return null;
    }

    /** Starts the beacon (5 s after the service) and announces until the device answers. */
    private JSONObject discovered(FarSide far) throws Exception {
        // Six seconds of main-looper time get past the 5 s delay before the beacon starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        final JSONObject[] ack = new JSONObject[1];
        // Announces repeatedly until the app replies, and keeps the last reply so the test can
        // check its port.
        until("multicast ACK", () -> (ack[0] = far.announce(4242, core().prefs.deviceId())) != null);
        until("listed", () -> row(far) != null);
        return ack[0];
    }

    private void age(FarSide far, long ms) throws Exception {
        // Moves lastSeen back by ms, then lets one 5 s housekeeping round judge the peer as old.
        core().peers.get(far.id).lastSeen = System.currentTimeMillis() - ms;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test public void multicastHelloIsListedAckedThenGoesOfflineAndExpires() throws Exception {
        FarSide far = new FarSide("组播机");
        JSONObject ack = discovered(far);
        assertEquals("ack", ack.getString("t"));
        assertEquals(sc.get().getPort(), ack.getInt("port"));
        View r = row(far);
        assertEquals("组播机", text(r, R.id.tv_name));
        // The subtitle joins short id, address and source with two spaces.
        assertEquals(far.shortId() + "  " + far.host + ":4242  组播", text(r, R.id.tv_sub));
        assertEquals("待确认", text(r, R.id.tv_badge));

        // The user swipes the service notification away; the same 5 s round restores it.
        ((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1003);
        age(far, Const.HEARTBEAT_MS + 1000);
        until("offline badge", () -> "离线".equals(text(row(far), R.id.tv_badge)));
        assertTrue(FarSide.notified("Link Mesh 局域网服务").contains("端口 " + sc.get().getPort()));
        age(far, Const.PEER_EXPIRE_MS + 1000);
        until("expired", () -> row(far) == null);
    }

    @Test public void refreshRestartsDiscoveryAndPeersComeBack() throws Exception {
        FarSide far = new FarSide("刷新机");
        discovered(far);
        main.findViewById(R.id.btn_refresh_peers).performClick();
        assertEquals("正在重新发现设备…", ShadowToast.getTextOfLatestToast());
        // After a refresh the old beacon stops replying; waiting for that avoids mistaking an old
        // reply for rediscovery.
        until("old beacon stopped", () -> far.announce(4242, core().prefs.deviceId()) == null);
        // Removing the peer means the second discovered() can only pass if the new beacon lists it
        // again.
        core().peers.remove(far.id);
        discovered(far);
    }

    private void manual(String address) {
        // Opens the manual-add dialog, types the address and confirms with the primary button.
        main.findViewById(R.id.btn_manual).performClick();
        ((EditText) dialog().findViewById(R.id.dlg_input)).setText(address);
        dialog().findViewById(R.id.dlg_primary).performClick();
    }

    private void toast(String want) throws InterruptedException {
        until(want, () -> want.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void manualAddByAddressAndItsFailures() throws Exception {
        FarSide far = new FarSide("手动机");
        // This far side only acknowledges the hello, which is enough for the device to be added.
        int fp = far.listen(FarSide::ack);
        manual("127.0.0.1:" + fp);
        toast("已添加 手动机");
        assertEquals(far.shortId() + "  127.0.0.1:" + fp + "  手动", text(row(far), R.id.tv_sub));
        // A successful manual add also saves the address as the last address known for that
        // device.
        assertEquals("127.0.0.1:" + fp, core().prefs.lastPeerAddress(far.id));

        // 99999 is above the largest TCP port, 65535, so the address is rejected before any
        // connection is tried.
        manual("127.0.0.1:99999");
        assertEquals("端口格式不正确", ShadowToast.getTextOfLatestToast());

        FarSide no = new FarSide("拒绝机");
        int np = no.listen(f -> {
            f.expect(Protocol.T_HELLO);
            // A trust denial after the hello must show a failure toast and leave no row.
            f.out.writeJson(Protocol.T_TRUST_DENIED, new JSONObject().put("reason", "已被拒绝"));
        });
        manual("127.0.0.1:" + np);
        toast("连接失败：对方拒绝连接");
        assertNull(row(no));

        // Binding to port 0 and closing at once gives a local port with nothing listening, so the
        // connection is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        manual("127.0.0.1:" + closed.getLocalPort());
        until("refused", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("连接失败：Connection refused"));
    }
}
