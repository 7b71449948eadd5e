/*
 * Builds and parses compact offer/answer signalling strings for a peer connection. A P2pSignal
 * holds a type, an SDP and a list of ICE entries. toJson trims the ICE list through compactIce and
 * writes short keys. encode raw-deflates that JSON and turns it into URL-safe Base64 with no
 * padding or line breaks, and decode reverses both steps with the same flags. isValid checks a
 * built or decoded signal before it is used.
 */
package com.prinerel.lanmesh.net;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONObject;

/** 紧凑私有信令：deflate-raw + Base64(NO_WRAP|NO_PADDING|URL_SAFE)。 */
public class P2pSignal {
    /**
     * isValid accepts only these two type values.
     */
    public static final String TYPE_OFFER  = "offer";
    public static final String TYPE_ANSWER = "answer";

    public String type;
    public String sdp;
    /**
     * Holds the full candidate list as gathered; encoding sends only a trimmed subset, while
     * decode fills it with every non-empty entry it receives.
     */
    public List<IceEntry> ice = new ArrayList<IceEntry>();

    public static class IceEntry {
        public final String candidate;
        public final String mid;
        public final int line;
        public IceEntry(String candidate, String mid, int line) {
            this.candidate = candidate;
            // A null mid is stored as "0", the same default decode uses when "m" is missing.
            this.mid = mid == null ? "0" : mid;
            this.line = line;
        }
    }

    public P2pSignal() {}
    public P2pSignal(String type, String sdp) { this.type = type; this.sdp = sdp; }

    /** 从完整候选列表中挑个压缩集合：srflx 优先 + host 补齐，IPv4 最多 4 个，再附 IPv6 至多 6 个。 */
    private List<IceEntry> compactIce() {
        // Candidates go into three buckets (srflx and host for IPv4, one for IPv6), so srflx
        // entries come first in the output whatever the input order.
        List<IceEntry> srflx = new ArrayList<IceEntry>();
        List<IceEntry> host = new ArrayList<IceEntry>();
        List<IceEntry> ipv6 = new ArrayList<IceEntry>();
        Set<String> seen = new HashSet<String>();
        for (IceEntry e : ice) {
            if (e == null || e.candidate == null) continue;
            boolean isSrflx = e.candidate.contains(" typ srflx");
            boolean isHost = e.candidate.contains(" typ host");
            if (!isSrflx && !isHost) continue;
            // 提取 IP:port 做去重
            String[] parts = e.candidate.trim().split(" ");
            // The dedup key uses whitespace-separated fields 4 and 5, the address and port of a
            // standard candidate line; a line whose sixth field is 54321 gives the key address +
            // ":54321". Lines with fewer than six fields are dropped.
            if (parts.length < 6) continue;
            String ip = parts[4];
            String key = ip + ":" + parts[5];
            // A repeated address and port is dropped even if its type differs, so the first entry
            // seen wins.
            if (seen.contains(key)) continue;
            seen.add(key);
            // Any address containing a colon counts as IPv6; only the first two unique ones are
            // kept, and they never enter the IPv4 buckets.
            if (ip != null && ip.indexOf(':') >= 0) {
                // IPv6
                if (ipv6.size() < 2) ipv6.add(e);
                continue;
            }
            if (isSrflx) srflx.add(e);
            else host.add(e);
        }
        List<IceEntry> out = new ArrayList<IceEntry>();
        // IPv4 output is capped at four, srflx first and host filling the rest: three srflx and
        // five host give all three srflx plus one host. Up to two IPv6 entries are then appended,
        // so the list holds at most six.
        for (IceEntry e : srflx) { if (out.size() >= 4) break; out.add(e); }
        for (IceEntry e : host) { if (out.size() >= 4) break; out.add(e); }
        for (IceEntry e : ipv6) { if (out.size() >= 6) break; out.add(e); }
        return out;
    }

    public String toJson() {
        try {
            JSONObject o = new JSONObject();
            // "v" is written as 1, but decode does not read it.
            o.put("v", 1);
            o.put("t", type);
            o.put("sdp", sdp == null ? "" : sdp);
            JSONArray arr = new JSONArray();
            for (IceEntry e : compactIce()) {
                JSONObject c = new JSONObject();
                c.put("c", e.candidate);
                c.put("m", e.mid);
                c.put("i", e.line);
                arr.put(c);
            }
            o.put("ice", arr);
            return o.toString();
        } catch (Throwable ignore) {
            return "{}";
        }
    }

    public String encode() {
        try {
            byte[] json = toJson().getBytes("UTF-8");
            // nowrap=true gives raw deflate with no zlib header, matching Inflater(true) in
            // decode.
            Deflater d = new Deflater(Deflater.BEST_COMPRESSION, true);
            d.setInput(json);
            d.finish();
            byte[] buf = new byte[8192];
            // The compressed bytes come from one deflate call into an 8192-byte buffer; no output
            // or any exception gives an empty string.
            int n = d.deflate(buf);
            d.end();
            if (n <= 0) return "";
            return Base64.encodeToString(buf, 0, n,
                    Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
        } catch (Throwable e) {
            return "";
        }
    }

    public static P2pSignal decode(String code) {
        if (code == null) return null;
        // All whitespace is removed before Base64 decoding, including line breaks inside the
        // pasted code.
        String src = code.trim().replaceAll("\\s", "");
        try {
            byte[] raw = Base64.decode(src,
                    Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
            Inflater inf = new Inflater(true);
            inf.setInput(raw);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] tmp = new byte[4096];
            try {
                // The loop ends when the stream finishes, or when inflate returns nothing and
                // needs more input or a dictionary. For a truncated code the partial text is then
                // parsed, and a parse failure returns null.
                while (!inf.finished()) {
                    int n = inf.inflate(tmp);
                    if (n == 0) {
                        if (inf.needsInput() || inf.needsDictionary()) break;
                        continue;
                    }
                    bos.write(tmp, 0, n);
                }
            } catch (DataFormatException e) {
                // A corrupt stream returns null; the finally block calls end() again as well.
                inf.end();
                return null;
            } finally {
                inf.end();
            }
            JSONObject o = new JSONObject(new String(bos.toByteArray(), "UTF-8"));
            P2pSignal s = new P2pSignal();
            // A missing "t" or "sdp" becomes an empty string, not null.
            s.type = o.optString("t", "");
            s.sdp = o.optString("sdp", "");
            JSONArray arr = o.optJSONArray("ice");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    Object obj = arr.opt(i);
                    // Each ice element may be an object with c, m and i or a bare candidate
                    // string; empty candidates and any other element type are skipped.
                    if (obj instanceof JSONObject) {
                        JSONObject c = (JSONObject) obj;
                        String cand = c.optString("c", "");
                        if (cand.length() > 0) {
                            s.ice.add(new IceEntry(cand, c.optString("m", "0"), c.optInt("i", 0)));
                        }
                    } else if (obj instanceof String) {
                        // 纯字符串候选：固定 mid=0/line=0
                        String cand = (String) obj;
                        if (cand.length() > 0) {
                            s.ice.add(new IceEntry(cand, "0", 0));
                        }
                    }
                }
            }
            return s;
        } catch (Throwable e) {
            return null;
        }
    }

    public boolean isValid() {
        // A null SDP fails, and so does any SDP of 50 characters or fewer.
        return sdp != null && sdp.length() > 50
                && (TYPE_OFFER.equals(type) || TYPE_ANSWER.equals(type));
    }
}
