/*
 * Checks that NetService maps its own port on the router, by NAT-PMP first and by UPnP IGD when
 * NAT-PMP stays silent or refuses, and that the LAN page shows the result. Each test starts the
 * in-process Router and shapes its answers. It then calls lanStateAfterMapping, which starts the
 * service and reads the page, and finally finds the router's single row for the service port.
 */
package com.prinerel.lanmesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import com.prinerel.lanmesh.net.NetService;
import com.prinerel.lanmesh.ui.MainActivity;

import java.time.Duration;

import lanhost.Router;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PortMapTest {
    private final Router router = new Router();
    /**
     * The service's listening port, set by lanStateAfterMapping and read by the assertions after
     * it.
     */
    private int port;

    /**
     * Stops the router after each test so its ports are free for the next.
     */
    @After public void stopRouter() { router.stop(); }

    /**
     * Starts NetService with the router as the Wi-Fi gateway (the host's DHCP answer), lets the
     * 5 s delay pass and returns what the LAN page shows once a mapping result arrives.
     */
    private String lanStateAfterMapping() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        ServiceController<NetService> sc = Robolectric.buildService(NetService.class).create();
        try {
            port = sc.get().getPort();
            TextView state = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.tv_lan_state);
            // Moves the looper clock 6 s, past the 5 s delay before mapping starts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            long end = System.currentTimeMillis() + 30000;
            // Then waits up to 30 s of real time for the state to mention the port mapping, since
            // the router exchange needs real time.
            while (!state.getText().toString().contains("端口映射") && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            return state.getText().toString();
        } finally {
            // Destroying the service in finally keeps a failed wait from leaving it running into
            // the next test.
            sc.destroy();
        }
    }

    /** Job 7: the service's port is mapped by NAT-PMP and the LAN page shows the external address. */
    @Test public void natPmpMappingShown() throws Exception {
        assertTrue("router ports taken", router.start());
        String shown = lanStateAfterMapping();
        assertTrue(shown, shown.endsWith("端口映射：NAT-PMP " + Router.EXTERNAL_IP + ":" + port));
        Router.Mapping m = only(port);
        // The mapping's string form: method, protocol, external port, internal address and port,
        // and the 3600 s lifetime asked for.
        assertEquals("NAT-PMP TCP " + port + " -> 127.0.0.1:" + port + " (3600 s)", m.toString());
    }

    /** A router that ignores NAT-PMP is mapped through UPnP IGD instead. */
    @Test public void upnpMappingWhenNatPmpSilent() throws Exception {
        assertTrue("router ports taken", router.start());
        router.natPmpSilent(true);
        String shown = lanStateAfterMapping();
        assertTrue(shown, shown.endsWith("端口映射：UPnP " + Router.EXTERNAL_IP + ":" + port));
        Router.Mapping m = only(port);
        assertEquals("UPnP TCP", m.via + " " + m.protocol);
        assertEquals(port, m.internalPort);
        assertEquals(3600, m.lifetime);
    }

    /**
     * A NAT-PMP refusal, of the address (3: no WAN address yet) or of the mapping (2: not
     * authorized), is no mapping: UPnP IGD maps the port instead.
     */
    @Test public void natPmpRefusalFallsBackToUpnp() throws Exception {
        assertTrue("router ports taken", router.start());
        // Each pair is a NAT-PMP opcode and the result code the router answers it with: 0/3
        // refuses the public address request, 2/2 refuses the TCP mapping. One router serves both
        // rounds, and port is re-read each time.
        for (int[] refusal : new int[][] {{0, 3}, {2, 2}}) {
            router.natPmpRefuse(refusal[0], refusal[1]);
            String shown = lanStateAfterMapping();
            assertTrue(shown, shown.endsWith("端口映射：UPnP " + Router.EXTERNAL_IP + ":" + port));
        }
    }

    /** Without a router the page says the mapping failed. */
    @Test public void noRouterShowsFailure() throws Exception {
        // Without Router.start nothing answers, so both methods fail.
        assertTrue(lanStateAfterMapping().contains("端口映射失败："));
    }

    /** The one row the router holds for this port (other test JVMs may map their own ports). */
    private Router.Mapping only(int p) {
        Router.Mapping found = null;
        for (Router.Mapping m : router.mappings()) {
            // Fails on a second row for the same external port, so the service must map it once.
            if (m.externalPort == p) { assertTrue("two rows for " + p, found == null); found = m; }
        }
        assertTrue("no mapping for " + p, found != null);
        return found;
    }
}
