/*
 * Checks that NetService's NSD discovery lists other devices with the attributes from their TXT
 * records. One device registers through the app's own NsdHelper with a deviceId, a nickname and a
 * port. A second record, registered straight through NsdManager, has no deviceId and must be
 * listed under "short-" plus the service-name suffix. The test polls PeerRegistry for up to 60 s,
 * advancing the main looper on each pass, then checks each peer's fields and unregisters
 * everything in finally.
 */
package com.prinerel.lanmesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import com.prinerel.lanmesh.core.AppCore;
import com.prinerel.lanmesh.model.Peer;
import com.prinerel.lanmesh.net.NetService;
import com.prinerel.lanmesh.net.NsdHelper;
import com.prinerel.lanmesh.net.PeerRegistry;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NsdTest {

    /** Job 2: NetService's NSD discovery resolves other devices' records and lists them with their TXT attributes. */
    @Test public void nsdFindsPeersWithTxtAndShortIdFallback() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // Only create() is called; that is enough for the service to begin NSD discovery in this
        // test.
        ServiceController<NetService> sc = Robolectric.buildService(NetService.class).create();
        // Another device, registered through the app's own NsdHelper.
        String otherId = UUID.randomUUID().toString();
        // The listener does nothing because this helper is used only to advertise the other
        // device.
        NsdHelper other = new NsdHelper(app, otherId, "老王", 40123, new NsdHelper.Listener() {
            @Override public void onPeerFound(String ip, int port, Map<String, String> attrs) {}
            @Override public void onError(String msg) {}
        });
        // An older device whose record has no deviceId attribute.
        String oldShort = UUID.randomUUID().toString().substring(0, 8);
        NsdServiceInfo old = new NsdServiceInfo();
        // The name carries the first 8 characters of a UUID after "lm-"; the registry key for this
        // peer becomes "short-" plus those characters.
        old.setServiceName("lm-" + oldShort);
        old.setServiceType("_lanmesh._tcp");
        old.setPort(40124);
        NsdManager nsd = app.getSystemService(NsdManager.class);
        NsdManager.RegistrationListener reg = new NsdManager.RegistrationListener() {
            @Override public void onServiceRegistered(NsdServiceInfo i) {}
            @Override public void onRegistrationFailed(NsdServiceInfo i, int e) {}
            @Override public void onServiceUnregistered(NsdServiceInfo i) {}
            @Override public void onUnregistrationFailed(NsdServiceInfo i, int e) {}
        };
        try {
            other.start();
            nsd.registerService(old, NsdManager.PROTOCOL_DNS_SD, reg);
            PeerRegistry peers = AppCore.get(app).peers;
            // A wall-clock limit, because resolution also needs real time as well as main-looper
            // time.
            long end = System.currentTimeMillis() + 60000;
            while ((peers.get(otherId) == null || peers.get("short-" + oldShort) == null) && System.currentTimeMillis() < end) {
                // NsdHelper resolves the next record 120 ms later on the main looper: let time pass.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                // The real sleep gives work off the main looper time to run between passes of the
                // looper.
                Thread.sleep(100);
            }
            Peer p = peers.get(otherId);
            assertTrue("peer with TXT deviceId not found", p != null);
            assertEquals("老王", p.nickname);
            assertEquals("nsd", p.source);
            // The address is reported as loopback together with the port the other device
            // registered.
            assertEquals("127.0.0.1:40123", p.address());
            Peer q = peers.get("short-" + oldShort);
            assertTrue("peer without deviceId not found", q != null);
            assertEquals("nsd", q.source);
            assertEquals(40124, q.port);
        } finally {
            // Runs even when an assertion fails, so the registrations and the service do not carry
            // into later tests.
            other.stop();
            nsd.unregisterService(reg);
            sc.destroy();
        }
    }
}
