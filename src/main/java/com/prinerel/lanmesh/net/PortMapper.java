/*
 * Asks the home router to forward a TCP port to this device, working on one background thread per
 * call. map first tries NAT-PMP against the Wi-Fi DHCP gateway and, if that yields no mapping,
 * tries UPnP IGD devices found by SSDP discovery. The first success goes to the Callback with the
 * method name, external IP and port; otherwise a single failure call carries an error text. Both
 * protocols ask for the external port to equal the local one, with a 3600-second lease.
 */
package com.prinerel.lanmesh.net;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.prinerel.lanmesh.core.Util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 路由器端口映射：先尝试 NAT-PMP，再尝试 UPnP IGD。
 * 映射成功后回调 (externalIp, externalPort)。
 */
public final class PortMapper {
    private static final String TAG = "LanMeshPortMap";
    private PortMapper() {}

    /**
     * On success method is "NAT-PMP" or "UPnP" and error is null; on failure method and ip are
     * null and port is 0.
     */
    public interface Callback {
        /** method=NAT-PMP/UPnP, ip=外网IP, port=外映端口, error=失败原因 */
        void onResult(String method, String ip, int port, String error);
    }

    /** 异步：会在后台线程尝试，回调可能在任意线程。 */
    public static void map(final Context ctx, final int localPort, final Callback cb) {
        new Thread(new Runnable() { @Override public void run() {
            // err keeps the first exception message seen, so a NAT-PMP failure message is reported
            // ahead of a UPnP one.
            String err = null;
            try {
                // A null result (no gateway, or a refused or short reply) falls through to UPnP,
                // just as an exception does.
                Result r = tryNatPmp(ctx, localPort);
                if (r != null) { cb.onResult("NAT-PMP", r.ip, r.port, null); return; }
            } catch (Throwable e) {
                err = e.getMessage();
                Log.w(TAG, "natpmp failed", e);
            }
            try {
                Result r = tryUpnp(ctx, localPort);
                if (r != null) { cb.onResult("UPnP", r.ip, r.port, null); return; }
            } catch (Throwable e) {
                Log.w(TAG, "upnp failed", e);
                if (err == null) err = e.getMessage();
            }
            // The fixed default message is used only when neither attempt threw.
            cb.onResult(null, null, 0, err == null ? "路由器未开启 UPnP/NAT-PMP" : err);
        }}, "lanmesh-portmap").start();
    }

    // ========== NAT-PMP ==========
    private static Result tryNatPmp(Context ctx, int port) throws Exception {
        // Without a DHCP gateway NAT-PMP is skipped and null is returned.
        InetAddress gw = gateway(ctx);
        if (gw == null) return null;
        DatagramSocket sock = new DatagramSocket();
        // Each receive waits up to 2 seconds; a timeout throws SocketTimeoutException, which map
        // catches and logs as a NAT-PMP failure.
        sock.setSoTimeout(2000);
        try {
            // 1. 查外网IP：opcode=0
            byte[] req0 = new byte[]{0, 0};
            // The two-byte request is version 0 and opcode 0, sent to the gateway on UDP port
            // 5351.
            sock.send(new DatagramPacket(req0, 2, new InetSocketAddress(gw, 5351)));
            byte[] buf = new byte[32];
            DatagramPacket pkt = new DatagramPacket(buf, buf.length);
            sock.receive(pkt);
            // A reply shorter than 12 bytes cannot hold the address.
            if (pkt.getLength() < 12) return null;
            // 0x80 marks the reply to opcode 0. Bytes 2–3 hold the result code (0 = success) and
            // bytes 8–11 the external IPv4 address.
            if (buf[1] != (byte)0x80 || buf[2] != 0 || buf[3] != 0) return null;
            // Each byte is masked with 0xFF because Java bytes are signed; a byte of -64 becomes
            // 192 rather than a negative octet.
            String ext = (buf[8]&0xFF)+"."+(buf[9]&0xFF)+"."+(buf[10]&0xFF)+"."+(buf[11]&0xFF);
            // 2. 映射TCP：opcode=2（建议外网端口同内网端口）
            byte[] req = new byte[12];
            req[0] = 0; req[1] = 2;
            req[2] = 0; req[3] = 0;             // reserved
            // Ports are written big-endian in two bytes, so 8080 becomes 0x1F then 0x90.
            req[4] = (byte)((port >> 8) & 0xFF); req[5] = (byte)(port & 0xFF);   // internal port
            req[6] = (byte)((port >> 8) & 0xFF); req[7] = (byte)(port & 0xFF);   // suggested external port
            // The lifetime is a 32-bit big-endian value, 0x00000E10.
            req[8] = 0; req[9] = 0; req[10] = 0x0E; req[11] = (byte)0x10;       // lifetime=3600秒
            sock.send(new DatagramPacket(req, req.length, new InetSocketAddress(gw, 5351)));
            buf = new byte[32];
            pkt = new DatagramPacket(buf, buf.length);
            sock.receive(pkt);
            // The mapping reply must be at least 16 bytes long to include the granted port.
            if (pkt.getLength() < 16) return null;
            // 0x82 marks the reply to opcode 2. The granted external port is big-endian in bytes
            // 10–11 and can differ from the one suggested; for example 0x1F 0x90 gives 8080. A
            // nonzero result code in bytes 2–3 is a refusal.
            if (buf[1] != (byte)0x82 || buf[2] != 0 || buf[3] != 0) return null;
            int mappedPort = ((buf[10]&0xFF)<<8) | (buf[11]&0xFF);
            // A granted port of zero counts as a failure.
            if (mappedPort <= 0) return null;
            Result res = new Result();
            res.ip = ext; res.port = mappedPort;
            Log.i(TAG, "NAT-PMP mapped " + res.ip + ":" + res.port);
            return res;
        } finally {
            // The socket is closed on every path, including early returns and timeouts.
            sock.close();
        }
    }

    private static InetAddress gateway(Context ctx) {
        try {
            // A missing Wi-Fi manager, missing DHCP info or zero gateway gives null.
            WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return null;
            DhcpInfo d = wm.getDhcpInfo();
            if (d == null || d.gateway == 0) return null;
            int g = d.gateway;
            // DhcpInfo keeps the first octet in the lowest byte, so 0x0101A8C0 is read out as 192,
            // 168, 1, 1.
            String s = (g&0xFF)+"."+((g>>8)&0xFF)+"."+((g>>16)&0xFF)+"."+((g>>24)&0xFF);
            return InetAddress.getByName(s);
        } catch (Throwable e) { return null; }
    }

    // ========== UPnP IGD ==========
    private static Result tryUpnp(Context ctx, int port) throws Exception {
        // If discovery hears nothing, locs is empty and the method returns null.
        List<String> locs = ssdpDiscover(ctx);
        for (String loc : locs) {
            try {
                // Each LOCATION URL is tried in turn; an exception for one location is logged and
                // the next is tried.
                String xml = httpGet(loc, 4000);
                String[] svc = parseIgdService(xml);
                if (svc == null) continue;
                String controlPath = svc[0], serviceType = svc[1];
                // The control URL may be absolute, root-relative or relative to the description
                // document, so it is resolved against the location.
                String ctrl = resolveUrl(loc, controlPath);
                // GetExternalIPAddress
                String resp = soap(ctrl, serviceType, "<u:GetExternalIPAddress xmlns:u=\"" + serviceType + "\"></u:GetExternalIPAddress>");
                String ext = match(resp, "<NewExternalIPAddress>(.*?)</NewExternalIPAddress>");
                // A device that reports no external address is skipped before any mapping is
                // requested.
                if (ext == null || ext.length() == 0) continue;
                // AddPortMapping
                String addBody = "<u:AddPortMapping xmlns:u=\"" + serviceType + "\">"
                        + "<NewRemoteHost></NewRemoteHost>"
                        + "<NewExternalPort>" + port + "</NewExternalPort>"
                        + "<NewProtocol>TCP</NewProtocol>"
                        + "<NewInternalPort>" + port + "</NewInternalPort>"
                        + "<NewInternalClient>" + localIp() + "</NewInternalClient>"
                        + "<NewEnabled>1</NewEnabled>"
                        + "<NewPortMappingDescription>LanMesh</NewPortMappingDescription>"
                        + "<NewLeaseDuration>3600</NewLeaseDuration>"
                        + "</u:AddPortMapping>";
                // Only an HTTP 200 reply counts; soap returns null otherwise and the next location
                // is tried. The reported port is the requested one, since the reply body is not
                // read.
                String addResp = soap(ctrl, serviceType, addBody);
                if (addResp == null) continue;
                Result r = new Result();
                r.ip = ext; r.port = port;
                Log.i(TAG, "UPnP mapped " + r.ip + ":" + r.port);
                return r;
            } catch (Throwable e) {
                Log.w(TAG, "upnp try " + loc + " failed: " + e.getMessage());
            }
        }
        return null;
    }

    /** 候选网关 IP：系统告知的 gateway 优先，再补常见家用路由地址。 */
    private static List<String> gatewayCandidates(Context ctx) {
        // The DHCP gateway comes first, then the comma-separated list from the system property
        // lanmesh.routers or its built-in default; exact duplicate strings are skipped.
        List<String> out = new ArrayList<>();
        InetAddress gw = gateway(ctx);
        if (gw != null) out.add(gw.getHostAddress());
        String[] common = System.getProperty("lanmesh.routers", "192.168.1.1,192.168.0.1,192.168.31.1").split(",");
        for (String ip : common) {
            if (!out.contains(ip)) out.add(ip);
        }
        return out;
    }

    private static List<String> ssdpDiscover(Context ctx) throws Exception {
        List<String> locs = new ArrayList<>();
        DatagramSocket sock = new DatagramSocket();
        // Each receive waits up to 1.2 seconds, and a timeout ends listening for the current
        // round.
        sock.setSoTimeout(1200);
        try {
            String msg = "M-SEARCH * HTTP/1.1\r\n"
                    + "HOST: 239.255.255.250:1900\r\n"
                    + "MAN: \"ssdp:discover\"\r\n"
                    + "MX: 2\r\n"
                    + "ST: urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\n\r\n";
            byte[] data = msg.getBytes("UTF-8");
            // One M-SEARCH for InternetGatewayDevice goes to the SSDP multicast group and, by
            // unicast, to each candidate gateway, all on port 1900.
            InetAddress mcast = InetAddress.getByName("239.255.255.250");
            // 同时发往组播地址与候选网关（单播）
            List<InetAddress> targets = new ArrayList<>();
            targets.add(mcast);
            // If resolving candidates fails, the targets gathered so far are kept, which always
            // includes the multicast group.
            try {
                for (String ip : gatewayCandidates(ctx)) {
                    InetAddress a = InetAddress.getByName(ip);
                    if (!targets.contains(a)) targets.add(a);
                }
            } catch (Throwable ignore) {}
            // 最多两轮，收到回应即停
            for (int round = 0; round < 2; round++) {
                for (InetAddress a : targets) {
                    // A send error for one target is ignored so the rest still get the search.
                    try { sock.send(new DatagramPacket(data, data.length, a, 1900)); } catch (Throwable ignore) {}
                }
                // A round listens for up to 1.5 seconds but stops at the first receive timeout;
                // with steady replies it ends at the deadline, with silence after 1.2 seconds.
                long end = System.currentTimeMillis() + 1500;
                while (System.currentTimeMillis() < end) {
                    byte[] buf = new byte[2048];
                    DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                    try { sock.receive(pkt); } catch (SocketTimeoutException e) { break; }
                    String s = new String(buf, 0, pkt.getLength(), "UTF-8");
                    // LOCATION is matched case-insensitively, and each value is kept once even
                    // when several replies repeat it.
                    String loc = match(s, "(?i)LOCATION:\\s*(\\S+)");
                    if (loc != null && !locs.contains(loc)) locs.add(loc);
                }
                // A second round is sent only if the first produced no location.
                if (!locs.isEmpty()) break;
            }
        } finally {
            sock.close();
        }
        return locs;
    }

    private static String[] parseIgdService(String xml) {
        // DOTALL lets a service block span lines, and the non-greedy match takes each block
        // separately.
        Pattern sp = Pattern.compile("<service>(.*?)</service>", Pattern.DOTALL);
        Matcher m = sp.matcher(xml);
        while (m.find()) {
            String block = m.group(1);
            String type = match(block, "<serviceType>(.*?)</serviceType>");
            if (type == null) continue;
            // The first block whose type names WANIPConnection or WANPPPConnection and has a
            // controlURL wins, returned as {controlURL, serviceType}; if none qualifies the result
            // is null.
            if (type.contains("WANIPConnection") || type.contains("WANPPPConnection")) {
                String ctrl = match(block, "<controlURL>(.*?)</controlURL>");
                if (ctrl != null) return new String[]{ctrl, type};
            }
        }
        return null;
    }

    private static String soap(String url, String serviceType, String body) {
        HttpURLConnection c = null;
        try {
            String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                    + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                    + "<s:Body>" + body + "</s:Body></s:Envelope>";
            URL u = new URL(url);
            c = (HttpURLConnection) u.openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(4000); c.setReadTimeout(6000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            // The action is picked by searching the body text, so any body without AddPortMapping
            // is labelled GetExternalIPAddress.
            String action = body.contains("AddPortMapping") ? "AddPortMapping" : "GetExternalIPAddress";
            c.setRequestProperty("SOAPAction", "\"" + serviceType + "#" + action + "\"");
            OutputStream os = c.getOutputStream();
            os.write(envelope.getBytes("UTF-8"));
            os.flush(); os.close();
            int code = c.getResponseCode();
            // For status 400 and above the error stream is read instead, since getInputStream
            // throws for those codes.
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            String resp = readAll(in);
            // Only status 200 returns the body; other codes and any exception give null.
            return code == 200 ? resp : null;
        } catch (Throwable e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    // ========== 工具 ==========
    private static String httpGet(String url, int timeoutMs) throws Exception {
        URL u = new URL(url);
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setConnectTimeout(timeoutMs); c.setReadTimeout(timeoutMs);
        // Unlike soap, failures propagate to the caller; the connection is disconnected either
        // way.
        try { return readAll(c.getInputStream()); } finally { c.disconnect(); }
    }

    private static String readAll(InputStream in) throws Exception {
        // A null stream, which getErrorStream can return, reads as an empty string.
        if (in == null) return "";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // The loop below reads until read returns -1 at end of stream, and the stream is closed
        // here afterwards.
        int n;
        while ((n = in.read(b)) > 0) bos.write(b, 0, n);
        in.close();
        return new String(bos.toByteArray(), "UTF-8");
    }

    private static String resolveUrl(String baseUrl, String path) {
        try {
            // Absolute URLs pass through unchanged.
            if (path.startsWith("http://") || path.startsWith("https://")) return path;
            URL u = new URL(baseUrl);
            if (path.startsWith("/")) {
                // Root-relative paths keep the base's scheme, host and port; getPort returns -1
                // when the URL names no port, so no colon is added.
                return u.getProtocol() + "://" + u.getHost() + (u.getPort() > 0 ? ":" + u.getPort() : "") + path;
            }
            // 相对路径：裁掉末尾文件名
            String base = baseUrl.substring(0, baseUrl.lastIndexOf('/') + 1);
            // A base ending in "/desc/root.xml" with path "ctl" gives ".../desc/ctl"; any
            // exception returns the path as given.
            return base + path;
        } catch (Throwable e) { return path; }
    }

    private static String match(String s, String regex) {
        if (s == null) return null;
        Matcher m = Pattern.compile(regex).matcher(s);
        // Returns group 1 of the first match, trimmed; null input or no match gives null.
        if (m.find()) return m.group(1).trim();
        return null;
    }

    private static String localIp() { return Util.localIpv4(null); }

    /**
     * Holds the external IP and port that one protocol reported.
     */
    private static class Result { String ip; int port; }
}
