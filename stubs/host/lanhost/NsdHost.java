/*
 * Stand-in for the host's NSD service (the system mDNS daemon behind android.net.nsd.NsdManager).
 * Robolectric's own shadow never finds or resolves anything; this one hands registration,
 * discovery and resolution to JmDNS bound to 127.0.0.1, so devices in one network namespace (in
 * one JVM or several) find each other. Listed as shadows=lanhost.NsdHost in robolectric.properties.
 * Only the members NsdHelper calls are here. Listeners are called on JmDNS's or our own threads,
 * as the real ones are called on a binder thread. One JmDNS per sandbox; never reset.
 */
package lanhost;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NsdManager.class)
public class NsdHost {
    private static JmDNS mdns;
    /** A device's requests are taken in order on one thread, as the real service takes them (a
     *  re-registration must not reach JmDNS before the old record is gone); resolves take turns
     *  on their own thread (two JmDNS lookups of one name at once can leave one of them empty). */
    private static final ExecutorService OPS = Executors.newSingleThreadExecutor(NsdHost::daemon);
    private static final ExecutorService RESOLVES = Executors.newSingleThreadExecutor(NsdHost::daemon);
    /** The registration of each listener, done or under way; it yields null if it failed. */
    private static final Map<NsdManager.RegistrationListener, Future<ServiceInfo>> REGISTERED = new ConcurrentHashMap<>();
    private static final Map<NsdManager.DiscoveryListener, Browse> BROWSING = new ConcurrentHashMap<>();
    /** Names unregistered here: the daemon knows at once that these are gone. */
    private static final Set<String> GONE = ConcurrentHashMap.newKeySet();

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "nsd-host");
        t.setDaemon(true);
        return t;
    }

    private static synchronized JmDNS mdns() throws IOException {
        // Each device (one JVM) answers under its own host name.
        if (mdns == null) mdns = JmDNS.create(InetAddress.getByName("127.0.0.1"), "lanhost-" + ProcessHandle.current().pid());
        return mdns;
    }

    /** "_x._tcp" or "_x._tcp." as NSD takes it → "_x._tcp.local." as mDNS names it. */
    private static String fqType(String type) {
        return (type.endsWith(".") ? type : type + ".") + "local.";
    }

    private static NsdServiceInfo info(String name, String type) {
        NsdServiceInfo i = new NsdServiceInfo();
        i.setServiceName(name);
        i.setServiceType(type);
        return i;
    }

    /**
     * protocolType is ignored and neither the info nor the listener is checked. NsdManager throws
     * IllegalArgumentException for a protocol other than PROTOCOL_DNS_SD or a listener already in
     * use, whereas here a second registration with one listener just replaces its entry in
     * REGISTERED.
     */
    @Implementation
    protected void registerService(final NsdServiceInfo info, int protocolType, final NsdManager.RegistrationListener l) {
        final ServiceInfo si = ServiceInfo.create(fqType(info.getServiceType()), info.getServiceName(),
                info.getPort(), 0, 0, new HashMap<String, byte[]>(info.getAttributes()));
        REGISTERED.put(l, OPS.submit(() -> {
            try {
                mdns().registerService(si);
            } catch (IOException e) {
                l.onRegistrationFailed(info, NsdManager.FAILURE_INTERNAL_ERROR);
                return null;
            }
            GONE.remove(si.getName());
            // The name may have been changed to settle a conflict, as the real service does.
            l.onServiceRegistered(info(si.getName(), info.getServiceType()));
            return si;
        }));
    }

    @Implementation
    protected void unregisterService(final NsdManager.RegistrationListener l) {
        final Future<ServiceInfo> registration = REGISTERED.remove(l);
        if (registration == null) throw new IllegalArgumentException("listener not registered");
        OPS.execute(() -> {
            try {
                ServiceInfo si = registration.get();
                if (si == null) return;
                mdns.unregisterService(si);
                GONE.add(si.getName());
                l.onServiceUnregistered(info(si.getName(), si.getType()));
            } catch (InterruptedException | ExecutionException ignored) {}
        });
    }

    /**
     * protocolType is ignored here too, unlike NsdManager, which throws IllegalArgumentException
     * for any protocol but PROTOCOL_DNS_SD.
     */
    @Implementation
    protected void discoverServices(final String serviceType, int protocolType, final NsdManager.DiscoveryListener l) {
        final Browse b = new Browse(serviceType, l);
        BROWSING.put(l, b);
        OPS.execute(() -> {
            try {
                JmDNS m = mdns();
                l.onDiscoveryStarted(serviceType);
                m.addServiceListener(fqType(serviceType), b);
            } catch (IOException e) {
                BROWSING.remove(l);
                l.onStartDiscoveryFailed(serviceType, NsdManager.FAILURE_INTERNAL_ERROR);
            }
        });
    }

    @Implementation
    protected void stopServiceDiscovery(final NsdManager.DiscoveryListener l) {
        final Browse b = BROWSING.remove(l);
        if (b == null) throw new IllegalArgumentException("listener not registered");
        OPS.execute(() -> {
            mdns.removeServiceListener(fqType(b.type), b);
            l.onDiscoveryStopped(b.type);
        });
    }

    /**
     * Resolves here queue one after another, whereas NsdManager on many Android versions fails a
     * resolve started while another is running with FAILURE_ALREADY_ACTIVE.
     */
    @Implementation
    protected void resolveService(final NsdServiceInfo info, final NsdManager.ResolveListener l) {
        RESOLVES.execute(() -> {
            // Own records still being announced are known to the daemon once they are.
            for (Future<ServiceInfo> f : REGISTERED.values()) {
                try { f.get(); } catch (InterruptedException | ExecutionException ignored) {}
            }
            ServiceInfo si = null;
            try {
                if (!GONE.contains(info.getServiceName())) {
                    si = mdns().getServiceInfo(fqType(info.getServiceType()), info.getServiceName(), 5000);
                }
            } catch (IOException ignored) {}
            if (si == null || si.getInet4Addresses().length == 0) {
                l.onResolveFailed(info, NsdManager.FAILURE_INTERNAL_ERROR);
                return;
            }
            // Resolved records carry the type with a leading dot, as the real service gives them.
            String t = si.getType();
            NsdServiceInfo out = info(si.getName(), "." + t.substring(0, t.length() - ".local.".length()));
            out.setHost(si.getInet4Addresses()[0]);
            out.setPort(si.getPort());
            for (Enumeration<String> e = si.getPropertyNames(); e.hasMoreElements(); ) {
                String k = e.nextElement();
                out.setAttribute(k, si.getPropertyBytes(k));
            }
            l.onServiceResolved(out);
        });
    }

    /** One discovery: JmDNS events handed on as NSD found / lost records. */
    private static final class Browse implements ServiceListener {
        final String type;
        final NsdManager.DiscoveryListener l;

        Browse(String type, NsdManager.DiscoveryListener l) { this.type = type; this.l = l; }

        /** Found records carry the type with a trailing dot and no domain, as the real service gives them. */
        private NsdServiceInfo found(ServiceEvent e) {
            String t = e.getType();
            return info(e.getName(), t.substring(0, t.length() - "local.".length()));
        }

        @Override public void serviceAdded(ServiceEvent e) { l.onServiceFound(found(e)); }
        @Override public void serviceRemoved(ServiceEvent e) { l.onServiceLost(found(e)); }
        @Override public void serviceResolved(ServiceEvent e) {}
    }
}
