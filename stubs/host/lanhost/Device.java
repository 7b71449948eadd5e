/*
 * Stand-in for the phone (the host program) — not part of the app. Starts one device the way
 * Android would, under Robolectric: the App from the manifest, NetService created as the OS does
 * when App asks for it, MainActivity launched; then keeps the main Looper running in step with
 * real time for -Ddevice.seconds while the service serves the LAN (with the stand-in Router as
 * its gateway, when its ports are free), prints the device's name,
 * address, ports and what it finds, and at the end writes a screenshot of the main screen to
 * target/screenshots/. Run it with ./run start [seconds] [nickname], inside the namespace.
 */
package lanhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import com.prinerel.lanmesh.core.AppCore;
import com.prinerel.lanmesh.core.Bus;
import com.prinerel.lanmesh.core.Util;
import com.prinerel.lanmesh.model.Peer;
import com.prinerel.lanmesh.net.NetService;
import com.prinerel.lanmesh.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Device {

    @Test public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppCore core = AppCore.get(app);
        String nick = System.getProperty("device.name", "");
        if (nick.length() > 0) core.prefs.setNickname(nick);
        // The phone's Wi-Fi hands out this machine as its gateway (where the stand-in router runs).
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        Router router = new Router();
        if (!router.start()) System.out.println("[device] router ports taken: another device runs the router");

        // Only onCreate runs here. Robolectric's create() never calls onStartCommand, which
        // Android calls after a startService request, and the service is built directly rather
        // than from App's request.
        ServiceController<NetService> service = Robolectric.buildService(NetService.class).create();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        NetService svc = service.get();
        System.out.println("[device] " + core.prefs.nickname() + "  id " + core.prefs.shortId()
                + "  address " + Util.safe(Util.localIpv4(app)) + ":" + svc.getPort()
                + "  browser share port " + svc.getWebPort());
        Bus.register(new Bus.Listener() {
            @Override public void onEvent(String type, Object payload) {
                if (Bus.PORT_MAP.equals(type) || Bus.TOAST.equals(type)) System.out.println("[device] " + type + ": " + payload);
            }
        });

        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("device.seconds", "60"));
        String lastPeers = null;
        // On a phone the main Looper runs each message as it arrives. Here, main-thread work runs
        // only in batches every 50 ms, when idleFor advances the paused Looper's clock and runs
        // what is due.
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            StringBuilder sb = new StringBuilder();
            for (Peer p : core.peers.list()) {
                sb.append("\n[device]   ").append(p.displayName()).append("  ").append(p.shortId()).append("  ")
                        .append(p.address()).append("  ").append(p.source).append(p.isOnline(System.currentTimeMillis()) ? "" : "  (offline)");
            }
            if (!sb.toString().equals(lastPeers)) {
                lastPeers = sb.toString();
                System.out.println("[device] nearby:" + (lastPeers.length() == 0 ? " none" : lastPeers));
            }
        }

        View decor = main.get().getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        File png = new File("target/screenshots", "device-" + core.prefs.shortId() + ".png");
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("[device] screenshot " + png.getAbsolutePath());
        main.pause().stop().destroy();
        service.destroy();
        router.stop();
    }
}
