/*
 * Wraps one private SharedPreferences file holding the local identity, trust and deny lists, and
 * UI and storage settings. The constructor calls ensureDeviceId so an ID exists before any getter
 * runs, and deviceId repeats that check on each call. Set-valued entries are read as fresh HashSet
 * copies, changed, and written back with apply(). trust also removes the ID from the denied set,
 * but deny leaves the trusted set unchanged.
 */
package com.prinerel.lanmesh.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * SharedPreferences 门面：持久化本机身份(nickname/deviceId)与已信任设备等简单标量。
 */
public class Prefs {

    private static final String FILE = "lanmesh_prefs";
    private static final String K_DEVICE_ID = "device_id";
    private static final String K_NICKNAME = "nickname";
    private static final String K_TRUSTED = "trusted_ids";
    private static final String K_DENIED = "denied_ids"; // 拒绝集合
    private static final String K_P2P_LAST = "p2p_last";

    private final SharedPreferences sp;

    public Prefs(Context ctx) {
        sp = ctx.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
        ensureDeviceId();
    }

    /** 首次启动生成并固化的设备 UUID。 */
    private String ensureDeviceId() {
        String id = sp.getString(K_DEVICE_ID, null);
        // A stored ID shorter than 8 characters counts as missing and is replaced by a new random
        // UUID.
        if (id == null || id.length() < 8) {
            id = UUID.randomUUID().toString();
            // apply() updates the in-memory values at once and writes to disk later, so the next
            // getString already returns this ID.
            sp.edit().putString(K_DEVICE_ID, id).apply();
        }
        return id;
    }

    public String deviceId() { return ensureDeviceId(); }

    public String shortId() { return Util.shortId(deviceId()); }

    public String nickname() {
        String n = sp.getString(K_NICKNAME, null);
        // A blank stored nickname, which setNickname writes for null input, also falls back to a
        // name derived from the device ID; that derived name is not saved.
        if (n == null || n.trim().length() == 0) {
            String id = deviceId();
            String tail = id.replace("-", "");
            // Example: an ID ending in "-a1b2c3d4e5f6" loses its dashes, keeps the last four
            // characters "e5f6", and becomes the fixed prefix plus "E5F6".
            tail = tail.substring(tail.length() - 4);
            n = "设备-" + tail.toUpperCase();
        }
        return n;
    }

    public void setNickname(String nickname) {
        String n = nickname == null ? "" : nickname.trim();
        // The trimmed name is cut to its first 24 UTF-16 chars before saving.
        if (n.length() > 24) n = n.substring(0, 24);
        sp.edit().putString(K_NICKNAME, n).apply();
    }

    public Set<String> trusted() {
        // The set returned by getStringSet must not be modified, so a copy is returned and callers
        // may change it freely.
        return new HashSet<String>(sp.getStringSet(K_TRUSTED, new HashSet<String>()));
    }

    public boolean isTrusted(String deviceId) {
        return deviceId != null && trusted().contains(deviceId);
    }

    public void trust(String deviceId) {
        if (deviceId == null) return;
        Set<String> s = trusted();
        s.add(deviceId);
        sp.edit().putStringSet(K_TRUSTED, s).apply();
        // 信任后，从拒绝集合里移除（如果之前被拒绝过）
        Set<String> d = denied();
        // The denied set is rewritten only when the ID was actually in it.
        if (d.remove(deviceId)) sp.edit().putStringSet(K_DENIED, d).apply();
    }

    /** 已拒绝设备集合（持久化）。 */
    public Set<String> denied() {
        return new HashSet<String>(sp.getStringSet(K_DENIED, new HashSet<String>()));
    }

    public boolean isDenied(String deviceId) {
        return deviceId != null && denied().contains(deviceId);
    }

    public void deny(String deviceId) {
        if (deviceId == null) return;
        Set<String> s = denied();
        s.add(deviceId);
        sp.edit().putStringSet(K_DENIED, s).apply();
    }

    // —— 最近可达地址：按 deviceId 记录上次的 ip:port。
    private static final String K_LAST_PEER = "last_peer_"; // + deviceId -> "ip:port"
    public void rememberPeerAddress(String deviceId, String ip, int port) {
        if (deviceId == null || ip == null) return;
        sp.edit().putString(K_LAST_PEER + deviceId, ip + ":" + port).apply();
    }
    public String lastPeerAddress(String deviceId) {
        return sp.getString(K_LAST_PEER + deviceId, null);
    }

    // —— 外观主题：取值 0..2，越界按 0 处理。
    private static final String K_THEME = "theme_mode";
    /**
     * The getter returns the stored value unchecked; only setThemeMode limits the range.
     */
    public int themeMode() { return sp.getInt(K_THEME, 0); }
    public void setThemeMode(int mode) {
        // Example: 3 or -1 is saved as 0.
        if (mode < 0 || mode > 2) mode = 0;
        sp.edit().putInt(K_THEME, mode).apply();
    }

    // —— 上次停留的 Tab。
    private static final String K_LAST_TAB = "last_tab";
    public int lastTab() { return sp.getInt(K_LAST_TAB, 0); }
    /**
     * Any int is stored here without a range check.
     */
    public void setLastTab(int tab) { sp.edit().putInt(K_LAST_TAB, tab).apply(); }

    // —— 保存根 URI（SAF 目录树）；空 = 未选。
    private static final String K_SAVE_TREE = "save_tree_uri";
    public String saveTreeUri() {
        String uri = sp.getString(K_SAVE_TREE, "");
        return uri == null ? "" : uri;
    }
    public void setSaveTreeUri(String uri) {
        sp.edit().putString(K_SAVE_TREE, uri == null ? "" : uri).apply();
    }

    // —— 局域网总开关。
    private static final String K_LAN_ENABLED = "lan_enabled";

    /** 局域网总开关（默认开启）。 */
    public boolean lanEnabled() { return sp.getBoolean(K_LAN_ENABLED, true); }

    public void setLanEnabled(boolean enabled) {
        sp.edit().putBoolean(K_LAN_ENABLED, enabled).apply();
    }

    // —— 侧滑栏：页面顺序（取值 0..2，逗号串）。默认 0,1,2。
    private static final String K_PAGE_ORDER = "page_order";
    public java.util.List<Integer> pageOrder() {
        String s = sp.getString(K_PAGE_ORDER, "0,1,2");
        java.util.List<Integer> out = new java.util.ArrayList<Integer>();
        if (s != null) {
            for (String p : s.split(",")) {
                // Entries that fail to parse, fall outside 0..2 or repeat are skipped; for example
                // "2,x,2,0" gives [2,0].
                try { int v = Integer.parseInt(p.trim()); if (v >= 0 && v <= 2 && !out.contains(v)) out.add(v); }
                catch (Throwable ignore) {}
            }
        }
        // Missing pages are appended in ascending order, so [2,0] becomes [2,0,1] and the result
        // always holds each of 0, 1 and 2 once.
        for (int i = 0; i < 3; i++) if (!out.contains(i)) out.add(i); // 补齐缺失的页
        return out;
    }
    public void setPageOrder(java.util.List<Integer> order) {
        StringBuilder sb = new StringBuilder();
        // The list is written as given, with no validation; pageOrder filters it when read back.
        for (int i = 0; i < order.size(); i++) { if (i > 0) sb.append(','); sb.append(order.get(i)); }
        sp.edit().putString(K_PAGE_ORDER, sb.toString()).apply();
    }

    // —— 侧滑栏：隐藏页（同 pageOrder 编码，逗号串）。默认空。
    private static final String K_PAGE_HIDDEN = "page_hidden";
    public Set<Integer> pageHidden() {
        Set<Integer> out = new HashSet<Integer>();
        String s = sp.getString(K_PAGE_HIDDEN, "");
        if (s != null) {
            for (String p : s.split(",")) {
                // With the empty default, split yields one empty string, which fails to parse, so
                // the result is an empty set.
                try { int v = Integer.parseInt(p.trim()); if (v >= 0 && v <= 2) out.add(v); }
                catch (Throwable ignore) {}
            }
        }
        return out;
    }
    public void setPageHidden(Set<Integer> hidden) {
        StringBuilder sb = new StringBuilder();
        // Set iteration order is not fixed, which does not matter because pageHidden reads the
        // values back into a set.
        for (Integer h : hidden) { if (sb.length() > 0) sb.append(','); sb.append(h); }
        sp.edit().putString(K_PAGE_HIDDEN, sb.toString()).apply();
    }

    // —— 侧滑栏：默认首页。
    private static final String K_HOME_PAGE = "home_page";
    public int homePage() { return sp.getInt(K_HOME_PAGE, 0); }
    public void setHomePage(int p) { sp.edit().putInt(K_HOME_PAGE, p).apply(); }

    // —— 隐藏「点对点」页，默认显示。
    private static final String K_HIDE_P2P = "hide_p2p";
    public boolean hideP2p() { return sp.getBoolean(K_HIDE_P2P, false); }
    public void setHideP2p(boolean v) { sp.edit().putBoolean(K_HIDE_P2P, v).apply(); }

    // ---- Wi-Fi P2P 偏好（默认 false）。----
    public boolean p2pLast() { return sp.getBoolean(K_P2P_LAST, false); }
    public void setP2pLast(boolean v) { sp.edit().putBoolean(K_P2P_LAST, v).apply(); }

    // —— 自动接收文件（默认开启）。
    private static final String K_AUTO_ACCEPT = "auto_accept_files";
    public boolean autoAcceptFiles() { return sp.getBoolean(K_AUTO_ACCEPT, true); }
    public void setAutoAcceptFiles(boolean v) { sp.edit().putBoolean(K_AUTO_ACCEPT, v).apply(); }

    // —— 下载目录：public=公共 Download/LanMesh（仅 Android 9 及以下）；其它=应用专属目录。
    private static final String K_DOWNLOAD_DIR = "download_dir";
    public String downloadDir() { return sp.getString(K_DOWNLOAD_DIR, "app"); }
    public void setDownloadDir(String v) { sp.edit().putString(K_DOWNLOAD_DIR, v == null ? "app" : v).apply(); }

    // —— 启动默认 Tab（区别于退出时记忆的 K_LAST_TAB）。
    private static final String K_HOME_TAB = "home_tab";
    public int homeTab() { return sp.getInt(K_HOME_TAB, 0); }
    public void setHomeTab(int t) { sp.edit().putInt(K_HOME_TAB, t).apply(); }

    // —— 网页分享：默认开。
    private static final String K_WEB_SHARE = "web_share_enabled";
    public boolean webShareEnabled() { return sp.getBoolean(K_WEB_SHARE, true); }
    public void setWebShareEnabled(boolean v) {
        sp.edit().putBoolean(K_WEB_SHARE, v).apply();
    }

    /** 忘记已信任设备。 */
    public void untrust(String deviceId) {
        if (deviceId == null) return;
        Set<String> s = trusted();
        // The trusted set is rewritten only when the ID was present; the denied set is not
        // touched.
        if (s.remove(deviceId)) sp.edit().putStringSet(K_TRUSTED, s).apply();
    }
}
