package com.prinerel.lanmesh.model;

import com.prinerel.lanmesh.core.Const;
import com.prinerel.lanmesh.core.Util;

/** 局域网里的一台对端设备。 */
public class Peer {
    public final String deviceId;
    public String nickname;
    public String host;
    public int port;
    /** nsd / multicast / manual */
    public String source;
    public boolean trusted;
    public long lastSeen = System.currentTimeMillis();

    public Peer(String deviceId, String nickname, String ip, int port, String source) {
        this.deviceId = deviceId;
        this.nickname = nickname;
        this.host = ip;
        this.port = port;
        this.source = source;
    }

    /** 昵称为空时显示短 ID。 */
    public String displayName() {
        return nickname == null || nickname.trim().length() == 0 ? shortId() : nickname;
    }

    public String shortId() { return Util.shortId(deviceId); }

    public String address() { return host + ":" + port; }

    /** 一个心跳周期内见过即在线。 */
    public boolean isOnline(long now) { return now - lastSeen < Const.HEARTBEAT_MS; }

    /** 超过 PEER_EXPIRE_MS 未见即从列表移除。 */
    public boolean isExpired(long now) { return now - lastSeen > Const.PEER_EXPIRE_MS; }
}
