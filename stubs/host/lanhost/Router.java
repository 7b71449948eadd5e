/*
 * Stand-in for the home router PortMapper talks to: NAT-PMP (RFC 6886) on UDP 5351 and a UPnP
 * Internet Gateway Device (SSDP on UDP 1900, multicast 239.255.255.250 and unicast; device
 * description and WANIPConnection SOAP control over HTTP on 127.0.0.1). Mappings made either way
 * go into one table. Its external address is a documentation address (203.0.113.7).
 * Tests and the start runner use start() (false if a port is taken), stop(), mappings(),
 * natPmpSilent(true) for a router that only speaks UPnP and natPmpRefuse(op, code) for one that
 * refuses a NAT-PMP request with a result code.
 */
package lanhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Router {
    public static final String EXTERNAL_IP = "203.0.113.7";
    private static final String WANIP = "urn:schemas-upnp-org:service:WANIPConnection:1";
    private static final String IGD = "urn:schemas-upnp-org:device:InternetGatewayDevice:1";

    /** One row of the mapping table. */
    public static final class Mapping {
        public final String via, protocol, client;
        public final int internalPort, externalPort, lifetime;

        Mapping(String via, String protocol, String client, int internalPort, int externalPort, int lifetime) {
            this.via = via; this.protocol = protocol; this.client = client;
            this.internalPort = internalPort; this.externalPort = externalPort; this.lifetime = lifetime;
        }

        @Override public String toString() {
            return via + " " + protocol + " " + externalPort + " -> " + client + ":" + internalPort + " (" + lifetime + " s)";
        }
    }

    private final List<Mapping> table = new ArrayList<>();
    private final long bootMillis = System.currentTimeMillis();
    private volatile boolean natPmpSilent;
    private volatile int refuseOp = -1, refuseCode;
    private DatagramSocket natPmp;
    private MulticastSocket ssdp;
    private HttpServer http;

    /** Binds UDP 5351, UDP 1900 and an HTTP port; false if one of them is taken. */
    public synchronized boolean start() {
        try {
            natPmp = new DatagramSocket(5351);
            ssdp = new MulticastSocket(null);
            ssdp.setReuseAddress(false);
            ssdp.bind(new InetSocketAddress(1900));
            ssdp.joinGroup(new InetSocketAddress("239.255.255.250", 1900),
                    NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1")));
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", this::serveHttp);
            http.start();
        } catch (IOException e) {
            stop();
            return false;
        }
        serve("router-natpmp", natPmp, this::natPmpReply);
        serve("router-ssdp", ssdp, this::ssdpReply);
        return true;
    }

    public synchronized void stop() {
        if (natPmp != null) natPmp.close();
        if (ssdp != null) ssdp.close();
        if (http != null) http.stop(0);
        natPmp = null; ssdp = null; http = null;
    }

    /** While true, NAT-PMP requests go unanswered (a router with only UPnP). */
    public void natPmpSilent(boolean silent) { natPmpSilent = silent; }

    /**
     * Requests of this opcode (-1: none) are answered with this result code, e.g. 3 (network
     * failure) for the address or 2 (not authorized) for a mapping. Such a reply maps nothing; its
     * address is zero and its ports echo the request (RFC 6886 leaves them undefined).
     */
    public void natPmpRefuse(int op, int code) { refuseOp = op; refuseCode = code; }

    public synchronized List<Mapping> mappings() { return new ArrayList<>(table); }

    /**
     * Keeps one row per protocol and external port. The wanted external port is granted unless
     * another client holds it, then the next free one. A NAT-PMP lifetime of 0 deletes the row.
     */
    private synchronized int map(String via, String protocol, String client, int internal, int wanted, int lifetime) {
        table.removeIf(m -> m.protocol.equals(protocol) && m.client.equals(client) && m.internalPort == internal);
        if (lifetime == 0 && via.equals("NAT-PMP")) return 0;
        int ext = wanted > 0 ? wanted : internal;
        while (taken(protocol, ext)) ext = ext % 65535 + 1;
        // The lifetime or lease is only stored: nothing here ever removes a row when it runs out,
        // whereas a real gateway drops a mapping once its NAT-PMP lifetime or UPnP lease has
        // passed.
        table.add(new Mapping(via, protocol, client, internal, ext, lifetime));
        return ext;
    }

    private boolean taken(String protocol, int ext) {
        for (Mapping m : table) if (m.protocol.equals(protocol) && m.externalPort == ext) return true;
        return false;
    }

    /** What a UDP service answers to one datagram; null for no answer. */
    private interface Reply { byte[] to(DatagramPacket p) throws IOException; }

    /** Answers each datagram on s, from s, until s is closed. */
    private static void serve(String name, final DatagramSocket s, final Reply reply) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[2048];
            while (!s.isClosed()) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    s.receive(p);
                    byte[] out = reply.to(p);
                    if (out != null) s.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
                } catch (Exception ignored) {}                                    // closed, or a bad datagram
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }

    // ---- NAT-PMP ----

    private byte[] natPmpReply(DatagramPacket p) throws IOException {
        if (natPmpSilent || p.getLength() < 2) return null;
        ByteBuffer in = ByteBuffer.wrap(p.getData(), 0, p.getLength());
        // Only opcode 2, a TCP mapping, is carried out; opcode 1, which RFC 6886 defines for UDP
        // mappings, falls to result code 5 below, where a real NAT-PMP gateway would map it.
        int version = in.get(), op = in.get() & 0xFF;
        int epoch = (int) ((System.currentTimeMillis() - bootMillis) / 1000);
        ByteBuffer out = ByteBuffer.allocate(16);
        out.put((byte) 0).put((byte) (op | 0x80));
        if (version != 0) {
            out.putShort((short) 1).putInt(epoch);                                // unsupported version
        } else if (op == refuseOp) {
            out.putShort((short) refuseCode).putInt(epoch);
            if (op == 2 && p.getLength() >= 12) out.put(p.getData(), 4, 8);       // ports and lifetime asked for
            else out.putInt(0);                                                   // no address
        } else if (op == 0) {
            out.putShort((short) 0).putInt(epoch).put(InetAddress.getByName(EXTERNAL_IP).getAddress());
        } else if (op == 2 && p.getLength() >= 12) {
            in.getShort();                                                        // reserved
            int internal = in.getShort() & 0xFFFF, wanted = in.getShort() & 0xFFFF, life = in.getInt();
            int ext = map("NAT-PMP", "TCP", p.getAddress().getHostAddress(), internal, wanted, life);
            out.putShort((short) 0).putInt(epoch).putShort((short) internal).putShort((short) ext).putInt(life);
        } else {
            out.putShort((short) 5).putInt(epoch);                                // unsupported opcode
        }
        return Arrays.copyOf(out.array(), out.position());
    }

    // ---- UPnP IGD: SSDP ----

    private byte[] ssdpReply(DatagramPacket p) {
        String req = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
        String st = header(req, "ST");
        if (!req.startsWith("M-SEARCH") || st == null
                || !(st.equals("ssdp:all") || st.equals("upnp:rootdevice") || st.equals(IGD) || st.equals(WANIP))) return null;
        return ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                + "LOCATION: http://127.0.0.1:" + http.getAddress().getPort() + "/rootDesc.xml\r\n"
                + "SERVER: lanhost/1.0 UPnP/1.1 Router/1.0\r\nST: " + st + "\r\n"
                + "USN: uuid:lanhost-router::" + st + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
    }

    private static String header(String msg, String name) {
        Matcher m = Pattern.compile("(?im)^" + name + ":\\s*(.*?)\\s*$").matcher(msg);
        return m.find() ? m.group(1) : null;
    }

    // ---- UPnP IGD: description and SOAP control ----

    private static final String DESCRIPTION = "<?xml version=\"1.0\"?>\n"
            + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>\n"
            + "<device><deviceType>" + IGD + "</deviceType><friendlyName>lanhost router</friendlyName><UDN>uuid:lanhost-router</UDN>\n"
            + "<serviceList><service><serviceType>urn:schemas-upnp-org:service:Layer3Forwarding:1</serviceType>"
            + "<serviceId>urn:upnp-org:serviceId:L3Forwarding1</serviceId><controlURL>/ctl/L3F</controlURL>"
            + "<eventSubURL>/evt/L3F</eventSubURL><SCPDURL>/L3F.xml</SCPDURL></service></serviceList>\n"
            + "<deviceList><device><deviceType>urn:schemas-upnp-org:device:WANDevice:1</deviceType>\n"
            + "<deviceList><device><deviceType>urn:schemas-upnp-org:device:WANConnectionDevice:1</deviceType>\n"
            + "<serviceList><service><serviceType>" + WANIP + "</serviceType>"
            + "<serviceId>urn:upnp-org:serviceId:WANIPConn1</serviceId><controlURL>/ctl/IPConn</controlURL>"
            + "<eventSubURL>/evt/IPConn</eventSubURL><SCPDURL>/WANIPCn.xml</SCPDURL></service></serviceList>\n"
            + "</device></deviceList></device></deviceList></device></root>\n";

    private void serveHttp(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        int code = 200;
        String body;
        if ("GET".equals(x.getRequestMethod()) && path.equals("/rootDesc.xml")) {
            body = DESCRIPTION;
        } else if ("POST".equals(x.getRequestMethod()) && path.equals("/ctl/IPConn")) {
            String action = String.valueOf(x.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
            String name = action.substring(action.indexOf('#') + 1), req = read(x.getRequestBody()), result = "";
            int error = 401;                                                      // Invalid Action
            // Only these two actions are served; DeletePortMapping, which a WANIPConnection:1
            // service must offer, gets 401 here like every other action.
            if (action.equals(WANIP + "#GetExternalIPAddress")) {
                error = 0;
                result = "<NewExternalIPAddress>" + EXTERNAL_IP + "</NewExternalIPAddress>";
            } else if (action.equals(WANIP + "#AddPortMapping")) {
                error = addPortMapping(req);
            }
            if (error == 0) {
                body = envelope("<u:" + name + "Response xmlns:u=\"" + WANIP + "\">" + result + "</u:" + name + "Response>");
            } else {
                code = 500;
                body = envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                        + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + error + "</errorCode>"
                        + "<errorDescription>" + (error == 401 ? "Invalid Action" : error == 402 ? "Invalid Args"
                        : "ConflictInMappingEntry") + "</errorDescription></UPnPError></detail></s:Fault>");
            }
        } else {
            code = 404;
            body = "not found";
        }
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        x.sendResponseHeaders(code, b.length);
        try (OutputStream os = x.getResponseBody()) { os.write(b); }
    }

    /** Records the mapping: 0, or the UPnP error code (402 bad arguments, 718 port held by another client). */
    private int addPortMapping(String req) {
        try {
            String protocol = arg(req, "NewProtocol"), client = arg(req, "NewInternalClient");
            int ext = Integer.parseInt(arg(req, "NewExternalPort")), internal = Integer.parseInt(arg(req, "NewInternalPort"));
            int lease = Integer.parseInt(arg(req, "NewLeaseDuration"));               // 0 = permanent
            // NewRemoteHost, NewEnabled and NewPortMappingDescription are never read, so a mapping
            // is made for any remote host and as enabled whatever the request says, unlike a real
            // IGD, which honours them.
            if (!(protocol.equals("TCP") || protocol.equals("UDP")) || !client.matches("\\d+\\.\\d+\\.\\d+\\.\\d+")
                    || ext < 1 || ext > 65535 || internal < 1 || internal > 65535) return 402;
            synchronized (this) {
                for (Mapping m : table) {
                    if (m.protocol.equals(protocol) && m.externalPort == ext
                            && !(m.client.equals(client) && m.internalPort == internal)) return 718;
                }
                map("UPnP", protocol, client, internal, ext, lease);
            }
            return 0;
        } catch (RuntimeException e) {
            return 402;
        }
    }

    private static String arg(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\"?>\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>\n";
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) bos.write(b, 0, n);
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }
}
