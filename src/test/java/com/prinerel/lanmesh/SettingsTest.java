/*
 * Checks the settings page end to end: nickname, LAN and browser-share switches, theme, save
 * folder, clearing and page order. Each change must show in Prefs, in the views and, where a
 * network part exists, on the wire. setUp drops the AppCore singleton and its static UI flags so
 * every test starts on fresh storage, and start builds the service when asked, then the activity.
 * The helpers click views, pick sheet items and confirm dialogs, idling the main looper after each
 * so posted work lands before the next assertion.
 */
package com.prinerel.lanmesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.prinerel.lanmesh.core.AppCore;
import com.prinerel.lanmesh.core.StorageUtil;
import com.prinerel.lanmesh.model.ChatMessage;
import com.prinerel.lanmesh.net.NetService;
import com.prinerel.lanmesh.ui.MainActivity;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Built only by start(true); tearDown destroys whatever exists.
     */
    private ServiceController<NetService> sc;
    private ActivityController<MainActivity> ac;
    private MainActivity a;
    private AppCore core;

    @Before public void setUp() throws Exception {
        // AppCore survives between tests in the sandbox: start each test on this test's storage.
        Field f = AppCore.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        // Static UI memory that would otherwise carry the previous test's tab and fade state.
        AppCore.lastTabMemory = -1;
        AppCore.themeFadeIn = false;
        // The test's handle on prefs and messages, taken after the reset.
        core = AppCore.get(RuntimeEnvironment.getApplication());
    }

    @After public void tearDown() {
        if (ac != null) ac.pause().stop().destroy();
        if (sc != null) sc.destroy();
    }

    private void start(boolean service) {
        if (service) sc = Robolectric.buildService(NetService.class).create();
        ac = Robolectric.buildActivity(MainActivity.class).setup();
        a = ac.get();
        idle();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private void click(int id) { a.findViewById(id).performClick(); idle(); }

    private String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /** Clicks the item of the latest sheet whose label starts with the given text. */
    private static void pick(String label) {
        // A sheet's content view holds one container of TextView items; any other child type would
        // break this cast.
        ViewGroup box = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < box.getChildCount(); i++) {
            TextView t = (TextView) box.getChildAt(i);
            if (t.getText().toString().startsWith(label)) { t.performClick(); idle(); return; }
        }
        throw new AssertionError("no sheet item " + label);
    }

    private void rename(String name) {
        click(R.id.row_nickname);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dlg_input)).setText(name);
        dialogOk();
    }

    private static void dialogOk() { ShadowDialog.getLatestDialog().findViewById(R.id.dlg_primary).performClick(); idle(); }

    /** Body of GET path on 127.0.0.1:port, or null when nothing answers there. */
    private static String get(int port, String path) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 2000);
            s.setSoTimeout(5000);
            // A bare HTTP/1.1 request with no Host header; the whole response, headers included,
            // is read byte by byte as chars until the server closes, so only ASCII text compares
            // reliably.
            s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\n\r\n").getBytes("UTF-8"));
            InputStream in = s.getInputStream();
            StringBuilder sb = new StringBuilder();
            for (int c; (c = in.read()) >= 0; ) sb.append((char) c);
            return sb.toString();
        } catch (Exception e) {
            // A refused or timed-out connection counts as nothing answering.
            return null;
        }
    }

    /** Whether a multicast HELLO from this device, sent after since (and with nick, if given), comes within millis. */
    private boolean heard(MulticastSocket ms, String nick, long since, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        byte[] buf = new byte[2048];
        while (System.currentTimeMillis() < end) {
            // Moves the looper clock 500 ms per try so scheduled beacons fire, while the socket's
            // 200 ms timeout bounds each receive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            JSONObject o;
            try {
                ms.receive(p);
                o = new JSONObject(new String(p.getData(), 0, p.getLength(), "UTF-8"));
            } catch (Exception e) { continue; } // nothing yet, or another test's non-JSON packet
            if ("hello".equals(o.optString("t")) && core.prefs.deviceId().equals(o.optString("deviceId"))
                    && o.optLong("ts") >= since && (nick == null || nick.equals(o.optString("nickname")))) return true;
        }
        return false;
    }

    private static MulticastSocket joinBeaconGroup() throws Exception {
        MulticastSocket ms = new MulticastSocket(null);
        // Address reuse must be set before bind so the port can be shared with other sockets on
        // it.
        ms.setReuseAddress(true);
        ms.bind(new InetSocketAddress(45901));
        ms.joinGroup(InetAddress.getByName("239.255.42.99"));
        // A short timeout keeps receive from stalling the looper idling in heard.
        ms.setSoTimeout(200);
        return ms;
    }

    @Test public void nicknameIsTrimmedCutShownAndAnnounced() throws Exception {
        try (MulticastSocket ms = joinBeaconGroup()) {
            start(true);
            // A 32-character name padded with spaces is trimmed, then cut to its first 24
            // characters.
            rename("  abcdefghijklmnopqrstuvwxyz0123  ");
            String cut = "abcdefghijklmnopqrstuvwx";
            assertEquals(cut, core.prefs.nickname());
            assertEquals(cut, text(R.id.tv_settings_nickname));
            // The own-id line starts with the nickname and a middle dot.
            assertTrue(text(R.id.tv_own_id).startsWith(cut + " · "));
            // A since of 0 accepts any beacon carrying the new name.
            assertTrue(heard(ms, cut, 0, 20000));
            // A blank name falls back to the one derived from the device id.
            rename("   ");
            assertTrue(text(R.id.tv_settings_nickname).startsWith("设备-"));
        }
    }

    @Test public void lanSwitchStopsAndRestartsServerAndDiscoveryAndAutoAcceptPersists() throws Exception {
        try (MulticastSocket ms = joinBeaconGroup()) {
            start(true);
            NetService svc = sc.get();
            int port = svc.getPort();
            assertTrue(heard(ms, null, 0, 20000));
            // Keep-alive locks taken again while on are not left held when LAN goes off.
            PowerManager.WakeLock first = (PowerManager.WakeLock) FarSide.field(svc, "wakeLock");
            // Turning on again while already on must not leave an extra hold after switching off.
            svc.setLanEnabled(true);
            click(R.id.row_lan_main);
            assertFalse(first.isHeld());
            long off = System.currentTimeMillis();
            assertFalse(core.prefs.lanEnabled());
            assertFalse(((Switch) a.findViewById(R.id.sw_lan_main)).isChecked());
            assertFalse(svc.isWebShareRunning());
            // Binding the old port succeeds only if the server released it.
            new ServerSocket(port).close(); // the port is free again
            // Renaming while off announces nothing; switching on announces the new name.
            rename("离线改名");
            // No beacon stamped after switching off arrives within 4 s.
            assertFalse(heard(ms, null, off, 4000));
            click(R.id.row_lan_main);
            assertTrue(core.prefs.lanEnabled() && svc.isWebShareRunning());
            // The server listens again; getPort is read anew, as the port may differ.
            new Socket().connect(new InetSocketAddress("127.0.0.1", svc.getPort()), 2000);
            // The first beacon after switching on carries the name set while off.
            assertTrue(heard(ms, "离线改名", off, 20000));

            click(R.id.row_auto_accept);
            // One click turns auto-accept off, so it was on, and the stored value follows.
            assertFalse(core.prefs.autoAcceptFiles());
            assertFalse(((Switch) a.findViewById(R.id.sw_auto_accept)).isChecked());
        }
    }

    @Test public void browserShareSwitchUrlAndOpen() {
        start(true);
        NetService svc = sc.get();
        int port = svc.getWebPort();
        String url = text(R.id.tv_web_url);
        // The URL is a dotted IPv4 address with the web port.
        assertTrue(url, url.matches("http://[0-9.]+:" + port + "/"));
        // The web server answers /api/state with this device's short id.
        assertTrue(get(port, "/api/state").contains(core.prefs.shortId()));
        click(R.id.btn_open_web);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Open web starts an ACTION_VIEW on exactly the shown URL.
        assertEquals(url, view.getDataString());

        click(R.id.btn_web_toggle);
        assertFalse(core.prefs.webShareEnabled());
        assertEquals("未运行", text(R.id.tv_web_url));
        assertEquals(View.GONE, a.findViewById(R.id.btn_open_web).getVisibility());
        // The old port no longer serves this device's state; valueOf covers get returning null.
        assertFalse(String.valueOf(get(port, "/api/state")).contains(core.prefs.shortId()));
        click(R.id.btn_web_toggle);
        assertTrue(core.prefs.webShareEnabled());
        // Back on, the server may take a new port, so it is read from the service again.
        assertTrue(get(svc.getWebPort(), "/api/state").contains(core.prefs.shortId()));
        assertTrue(text(R.id.tv_web_url).endsWith(":" + svc.getWebPort() + "/"));
    }

    @Test public void themeIsStoredAppliedKeptAcrossRecreateAndAtNextStart() throws Exception {
        // Activities left alive by earlier tests would be recreated too and take the remembered page.
        Field f = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        f.setAccessible(true);
        ((java.util.Collection<?>) f.get(null)).clear();
        start(false);
        click(R.id.nav_settings);
        MainActivity old = a;
        click(R.id.seg_dark);
        // Dark is stored as mode 2 and applied as MODE_NIGHT_YES at once.
        assertEquals(2, core.prefs.themeMode());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // Idling lets the recreate run; the controller then holds the new activity.
        idle();
        a = ac.get();
        assertNotSame(old, a); // recreated, on the same page, faded in
        assertEquals(View.VISIBLE, a.findViewById(R.id.page_settings).getVisibility());
        // The fade flag is consumed once the recreated page has faded in.
        assertFalse(AppCore.themeFadeIn);
        // Next start: App.onCreate applies the stored mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // Restores the default night mode so later tests are not affected.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test public void saveFolderIsPickedShownAndCleared() {
        start(false);
        // With no folder chosen, the hint names the app's download folder.
        assertTrue(text(R.id.tv_download_hint).contains(StorageUtil.downloadDir(a).getAbsolutePath()));
        click(R.id.row_save_tree);
        pick("选择文件夹");
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, req.getAction());
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADownload%2FIn");
        // The picker's part: hand back the tree with a persistable grant.
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().setData(tree).addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        idle();
        // Prefs keep the URI encoded, the row shows it decoded, and the grant is persisted through
        // the content resolver.
        assertEquals(tree.toString(), core.prefs.saveTreeUri());
        assertEquals("content://com.android.externalstorage.documents/tree/primary:Download/In", text(R.id.tv_save_tree));
        assertEquals(tree, a.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        click(R.id.row_save_tree);
        // Clearing empties the stored URI, and the row falls back to its not-set text.
        pick("清除另存文件夹");
        assertEquals("", core.prefs.saveTreeUri());
        assertTrue(text(R.id.tv_save_tree).startsWith("未设置"));
    }

    @Test public void clearingRemovesWebSessionsThenEverything() throws Exception {
        // Two web-guest sessions and one device session, added before the page starts.
        for (String peer : new String[]{"web-g1", "web-g2", "peer-1"}) {
            ChatMessage m = new ChatMessage();
            m.peerDeviceId = peer;
            m.text = "hi";
            core.messages.append(m);
        }
        // A browser upload in the web folder under external files, which clearing web sessions
        // must delete.
        File upload = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("LanMesh"), "web/up.txt");
        upload.getParentFile().mkdirs();
        assertTrue(upload.createNewFile());
        start(false);
        click(R.id.row_clear_web);
        dialogOk();
        // Only the two web- sessions are cleared; peer-1 stays.
        assertEquals("已清空 2 个访客会话", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("peer-1"), core.messages.peerIds());
        assertFalse(upload.exists());
        click(R.id.row_clean_transfers);
        dialogOk();
        // Clearing transfers removes the remaining device session.
        assertEquals("已清空 1 个会话", ShadowToast.getTextOfLatestToast());
        assertTrue(core.messages.peerIds().isEmpty());
    }

    @Test public void navFollowsRepairedOrderHiddenPagesAndHomePage() {
        // The stored order 2,x,2,0 is repaired on read: the bad x and the second 2 go, and the
        // missing 1 is appended, giving 2,0,1.
        RuntimeEnvironment.getApplication().getSharedPreferences("lanmesh_prefs", 0).edit()
                .putString("page_order", "2,x,2,0").putBoolean("hide_p2p", true).commit();
        assertEquals(Arrays.asList(2, 0, 1), core.prefs.pageOrder());
        start(false);
        ViewGroup nav = (ViewGroup) a.findViewById(R.id.nav_container);
        // The nav bar follows that order, so 2, 0 and 1 are settings, LAN and P2P; the hidden P2P
        // item keeps its place but is gone.
        assertEquals(Arrays.asList(R.id.nav_settings, R.id.nav_lan, R.id.nav_p2p),
                Arrays.asList(nav.getChildAt(0).getId(), nav.getChildAt(1).getId(), nav.getChildAt(2).getId()));
        assertEquals(View.GONE, a.findViewById(R.id.nav_p2p).getVisibility());
        // The LAN page shows first although settings leads the bar.
        assertEquals(View.VISIBLE, a.findViewById(R.id.page_lan).getVisibility());

        click(R.id.nav_settings);
        click(R.id.row_nav_manager);
        // The hidden item's label carries a hidden mark; showing it makes it visible again.
        pick("点对点（已隐藏）");
        pick("显示");
        assertEquals(View.VISIBLE, a.findViewById(R.id.nav_p2p).getVisibility());
        click(R.id.row_nav_manager);
        pick("点对点");
        pick("上移");
        // Moving P2P up swaps it with LAN, giving 2,1,0 in prefs and in the bar.
        assertEquals(Arrays.asList(2, 1, 0), core.prefs.pageOrder());
        assertEquals(R.id.nav_p2p, nav.getChildAt(1).getId());
        click(R.id.row_nav_manager);
        pick("点对点");
        pick("设为首页");
        // After P2P is set as home, a restarted activity opens on the P2P page.
        ac.pause().stop().destroy();
        start(false);
        assertEquals(View.VISIBLE, a.findViewById(R.id.page_p2p).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.page_lan).getVisibility());
    }
}
