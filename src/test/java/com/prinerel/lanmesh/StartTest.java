/*
 * Checks that a launch brings the network service up and shows it on screen. App's startup request
 * for NetService is read back, then the service is created by hand, since Robolectric only records
 * a startService call. The test then checks that the service listens on its port, that its
 * foreground notification names that port, and that the main screen shows the local nickname,
 * short id and port.
 */
package com.prinerel.lanmesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;
import android.widget.TextView;

import com.prinerel.lanmesh.core.AppCore;
import com.prinerel.lanmesh.net.NetService;
import com.prinerel.lanmesh.ui.MainActivity;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test public void launchStartsServiceAndShowsOwnDevice() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // App.onCreate asked for the service; the host creates it.
        assertEquals(NetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ServiceController<NetService> sc = Robolectric.buildService(NetService.class).create();
        NetService svc = sc.get();
        try {
            int port = svc.getPort();
            // Any port from 45900 to 45939 passes here. The connect below then throws if nothing
            // accepts on that port within 2000 ms.
            assertTrue(port >= 45900 && port < 45940);
            new Socket().connect(new InetSocketAddress("127.0.0.1", port), 2000);
            Notification n = shadowOf(svc).getLastForegroundNotification();
            assertNotNull(n);
            assertTrue(String.valueOf(shadowOf(n).getContentText()).contains("端口 " + port));

            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Idling the main Looper runs the main-thread tasks queued during setup, so the
            // TextViews hold their filled-in text before they are read.
            shadowOf(Looper.getMainLooper()).idle();
            AppCore core = AppCore.get(app);
            String own = ((TextView) a.findViewById(R.id.tv_own_id)).getText().toString();
            assertTrue(own.contains(core.prefs.nickname()) && own.contains(core.prefs.shortId()));
            assertTrue(((TextView) a.findViewById(R.id.tv_address)).getText().toString().contains(":" + port));
        } finally {
            // Destroying the controller in finally runs the service's onDestroy even when an
            // assertion above fails.
            sc.destroy();
        }
    }
}
