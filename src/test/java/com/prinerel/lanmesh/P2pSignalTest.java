package com.prinerel.lanmesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prinerel.lanmesh.net.P2pSignal;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class P2pSignalTest {

    /**
     * Builds a candidate line in SDP attribute form, varying only address, port and type.
     */
    private static String cand(String ip, int port, String typ) {
        return "candidate:1 1 udp 2122260223 " + ip + " " + port + " typ " + typ + " generation 0";
    }

    @Test public void codeKeepsSrflxFirstHostToFourIpv4AndTwoIpv6() {
        P2pSignal s = new P2pSignal(P2pSignal.TYPE_OFFER, "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE 0\r\n");
        String[] in = {
            cand("10.0.0.1", 5000, "host"), cand("10.0.0.1", 5000, "srflx"), cand("10.0.0.2", 5000, "host"),
            cand("9.9.9.9", 3478, "relay"), cand("fe80::1", 5000, "host"), cand("10.0.0.3", 5000, "host"),
            cand("fe80::2", 5000, "host"), cand("fe80::3", 5000, "host"), cand("10.0.0.4", 5000, "host"),
            cand("1.2.3.4", 6000, "srflx"), "candidate:1 1 udp 1 typ host"};
        // IPv6 candidates get mid 1 and IPv4 ones a null mid; after decoding, the IPv4 entries
        // come back with mid 0, matching the BUNDLE group in the SDP.
        for (String c : in) s.ice.add(new P2pSignal.IceEntry(c, c.contains("::") ? "1" : null, 2));

        // Pasted with line breaks and spaces, the code still decodes.
        String code = s.encode();
        P2pSignal d = P2pSignal.decode(code.substring(0, 10) + "\n " + code.substring(10));
        assertTrue(d.isValid());
        assertEquals(P2pSignal.TYPE_OFFER, d.type);
        assertEquals(s.sdp, d.sdp);
        List<String> got = new ArrayList<String>();
        for (P2pSignal.IceEntry e : d.ice) got.add(e.candidate + "|" + e.mid + "|" + e.line);
        assertEquals(java.util.Arrays.asList(
                cand("1.2.3.4", 6000, "srflx") + "|0|2", cand("10.0.0.1", 5000, "host") + "|0|2",
                cand("10.0.0.2", 5000, "host") + "|0|2", cand("10.0.0.3", 5000, "host") + "|0|2",
                cand("fe80::1", 5000, "host") + "|1|2", cand("fe80::2", 5000, "host") + "|1|2"), got);

        assertNull(P2pSignal.decode("not a code"));
        // Half a code, cut mid-way, is refused rather than read in part.
        assertNull(P2pSignal.decode(code.substring(0, code.length() / 2)));
        // A bare v=0 SDP still decodes but fails isValid.
        assertFalse(P2pSignal.decode(new P2pSignal(P2pSignal.TYPE_ANSWER, "v=0").encode()).isValid());
    }
}
