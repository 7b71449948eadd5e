package com.prinerel.lanmesh.core;

/**
 * 全局常量：协议常量与默认值。
 * 业务可配置项不在此处，见 Prefs。
 */
public final class Const {

    private Const() {}

    public static final int PROTO_VERSION = 1;

    // NSD/mDNS
    public static final String SERVICE_TYPE = "_lanmesh._tcp";

    // 备用局域网发现：UDP 多播。
    public static final String MULTICAST_GROUP = "239.255.42.99";
    public static final int MULTICAST_PORT = 45901;
    public static final long MULTICAST_INTERVAL_MS = 5000; // 宣告周期
    public static final int MULTICAST_JITTER_MS = 1500;    // 发送抖动

    // 端口扫描的端口段宽度。
    public static final int PORT_SCAN_RANGE = 40;
    public static final long DISCOVERY_FALLBACK_MS = 5000;

    // TCP 默认端口
    public static final int DEFAULT_TCP_PORT = 45900;
    public static final long HEARTBEAT_MS = 10_000;
    /**
     * 30_000 / 10_000 = 3, so a peer counts as lost after three missed heartbeat intervals.
     */
    public static final long PEER_EXPIRE_MS = 30_000;       // 心跳超时判失联
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes; a 128 KB chunk (131,072 bytes) fits in one frame.
     */
    public static final int MAX_FRAME_BYTES = 2 * 1024 * 1024; // 单帧上限 2MB
    // 网络操作超时
    public static final int SOCKET_TIMEOUT_MS = 15_000;

    // 文件分块
    public static final int CHUNK_SIZE = 128 * 1024;        // 128KB/块

    // 限额
    public static final int MAX_TEXT_CHARS = 4000;          // 单条文本上限
    public static final int MAX_MESSAGES_PER_PEER = 500;    // 每会话仅保留最新 N 条
    public static final int MAX_CONCURRENT_TRANSFERS = 4;   // 全局最多同时 N 个传输

    // 信任协商
    public static final long TRUST_WAIT_MS = 60_000;        // 等待对端确认

    // ---- Wi-Fi P2P ----
    // 最低 API 21（Android 5）。
    public static final int MIN_P2P_API = 21;

    public static final long P2P_CONNECT_TIMEOUT_MS = 60_000;

    // 通知 ID
    public static final int NOTIF_ID_SERVICE = 1003;        // 前台服务通知
    /**
     * Notification IDs 1001..1003 must stay distinct; reusing one replaces the other notification.
     */
    public static final int NOTIF_ID_SERVICE_LEGACY = 1001; // 旧版服务通知 ID
    public static final int NOTIF_ID_TRANSFER = 1002;       // 传输通知
}
