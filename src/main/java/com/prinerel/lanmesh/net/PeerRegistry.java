/*
 * Keeps the in-memory table of known peers, keyed by device id; every public method except the two
 * self-id accessors is synchronized on the registry. upsert adds or refreshes a peer and reports
 * whether anything visible changed. touch refreshes liveness and can register an unknown peer, and
 * removeExpired drops peers whose isExpired reports true. list returns a sorted snapshot. The
 * device's own id is read once from Prefs and is never stored as a peer.
 */
package com.prinerel.lanmesh.net;

import com.prinerel.lanmesh.core.Prefs;
import com.prinerel.lanmesh.core.Util;
import com.prinerel.lanmesh.model.Peer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 内存 peer 表，按 deviceId 去重。 */
public class PeerRegistry {
    /**
     * LinkedHashMap keeps insertion order, and list preserves that order for peers that compare
     * equal because Collections.sort is stable.
     */
    private final Map<String, Peer> peers = new LinkedHashMap<>();
    private final Prefs prefs;
    private final String selfId;

    public PeerRegistry(Prefs prefs) {
        this.prefs = prefs;
        this.selfId = prefs.deviceId();
    }

    public synchronized boolean upsert(String deviceId, String nickname, String ip, int port, String source) {
        if (deviceId == null || ip == null || port <= 0) return false;
        // The local device is ignored so it never lists itself.
        if (deviceId.equals(selfId)) return false;
        Peer p = peers.get(deviceId);
        // A new peer returns true. For an existing one the result is true only if nickname,
        // address, port or trust changed; lastSeen and source are refreshed without counting as a
        // change.
        boolean isNew = p == null;
        if (isNew) {
            p = new Peer(deviceId, nickname, ip, port, source);
            // Trust is read from Prefs on every upsert, so a change there is picked up at the
            // peer's next sighting.
            p.trusted = prefs.isTrusted(deviceId);
            peers.put(deviceId, p);
        } else {
            boolean changed = false;
            // A null or empty nickname keeps the stored one.
            if (nickname != null && nickname.length() > 0 && !nickname.equals(p.nickname)) {
                p.nickname = nickname; changed = true;
            }
            if (!ip.equals(p.host) || port != p.port) {
                p.host = ip; p.port = port; changed = true;
            }
            p.lastSeen = System.currentTimeMillis();
            p.source = source;
            boolean trusted = prefs.isTrusted(deviceId);
            if (trusted != p.trusted) { p.trusted = trusted; changed = true; }
            return changed;
        }
        return true;
    }

    public synchronized Peer get(String deviceId) {
        return peers.get(deviceId);
    }

    public synchronized void touch(String deviceId, String ip, int port) {
        Peer p = peers.get(deviceId);
        if (p == null) {
            // 未知 peer：有地址时直接注册
            if (ip != null && port > 0) upsert(deviceId, null, ip, port, "manual");
            return;
        }
        p.lastSeen = System.currentTimeMillis();
        // A null ip or a port of zero or less keeps the stored value.
        if (ip != null) p.host = ip;
        if (port > 0) p.port = port;
    }

    public synchronized boolean removeExpired() {
        long now = System.currentTimeMillis();
        // Ids are gathered first and removed after the loop, because removing while iterating
        // values() would throw ConcurrentModificationException.
        List<String> expired = new ArrayList<>();
        for (Peer p : peers.values()) {
            if (p.isExpired(now)) expired.add(p.deviceId);
        }
        for (String id : expired) peers.remove(id);
        return !expired.isEmpty();
    }

    public synchronized void clear() { peers.clear(); }

    public synchronized void remove(String deviceId) { peers.remove(deviceId); }

    /** 按 在线/信任/最近活跃 排序。 */
    public synchronized List<Peer> list() {
        List<Peer> out = new ArrayList<>(peers.values());
        // One timestamp serves every comparison, so a peer's online state cannot flip partway
        // through the sort.
        final long now = System.currentTimeMillis();
        Collections.sort(out, new Comparator<Peer>() {
            @Override public int compare(Peer a, Peer b) {
                boolean oa = a.isOnline(now), ob = b.isOnline(now);
                // Order is online before offline, then trusted before untrusted, then most recent
                // lastSeen first.
                if (oa != ob) return oa ? -1 : 1;
                if (a.trusted != b.trusted) return a.trusted ? -1 : 1;
                if (a.lastSeen == b.lastSeen) return 0;
                return a.lastSeen > b.lastSeen ? -1 : 1;
            }
        });
        return out;
    }

    public synchronized int size() { return peers.size(); }

    public synchronized boolean hasOnlinePeer() {
        long now = System.currentTimeMillis();
        for (Peer p : peers.values()) if (p.isOnline(now)) return true;
        return false;
    }

    /**
     * selfId is final, so it is read without taking the lock.
     */
    public String selfId() { return selfId; }
    public String selfShortId() { return Util.shortId(selfId); }
}
