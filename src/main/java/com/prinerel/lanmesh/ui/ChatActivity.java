/*
 * Runs the chat screen for one peer on the local network, chosen by the device id in the launching
 * intent, and falls back to a placeholder peer built from the saved address when that peer is no
 * longer in the live peer list. Text and files are first written to the message store and the list
 * adapter as "sending", and only then passed to the network service. Picked files may first be
 * copied to the public folder or the app's outbox on a worker thread. Status changes come back
 * through Bus events, which this screen receives only between onResume and onPause and filters by
 * peer device id. Long-pressing a bubble opens menus for transfers, files and text, and incoming
 * trust requests are queued so that only one dialog shows at a time.
 */
package com.prinerel.lanmesh.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.prinerel.lanmesh.R;
import com.prinerel.lanmesh.core.AppCore;
import com.prinerel.lanmesh.core.Bus;
import com.prinerel.lanmesh.core.Const;
import com.prinerel.lanmesh.core.PublicCopy;
import com.prinerel.lanmesh.core.Util;
import com.prinerel.lanmesh.model.ChatMessage;
import com.prinerel.lanmesh.model.Peer;
import com.prinerel.lanmesh.net.NetService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * 聊天
 *  - 文本消息
 *  - 文件 / 图片 via SAF
 */
public class ChatActivity extends AppCompatActivity implements Bus.Listener {

    /**
     * Intent extra key holding the device id of the peer to chat with; without it no placeholder
     * peer is built and most actions return early.
     */
    public static final String EXTRA_PEER_ID = "peer_id";

    private AppCore core;
    /**
     * May be the live peer from core.peers or a placeholder; onEvent swaps in the live object when
     * the peer list changes.
     */
    private Peer peer;
    /**
     * Kept apart from peer so the live peer can be looked up again by id after a PEERS_CHANGED or
     * PEER_UPDATED event.
     */
    private String peerId;
    private TextView status;
    private EditText input;
    private ListView listView;
    private MessageAdapter adapter;

    /**
     * These three request codes route the results of the file picker, the image picker and the
     * storage permission request to the right handler.
     */
    private static final int REQ_PICK_FILE = 4201;
    private static final int REQ_PICK_IMAGE = 4202;
    private static final int REQ_STORAGE = 4203;

    /**
     * Remembers the MIME filter while the storage permission dialog is up, since the request code
     * itself is not carried through onRequestPermissionsResult.
     */
    private String pendingMime;

    /**
     * Trust requests waiting for a dialog; showNextTrust takes them off one at a time in arrival
     * order.
     */
    private final Queue<NetService.TrustRequest> trustQueue =
            new LinkedList<>();
    /**
     * True while a trust dialog is on screen, so new requests are queued instead of opening a
     * second dialog.
     */
    private boolean trustShowing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        core = AppCore.get(this);
        Ui.applyEdgeToEdge(this, findViewById(R.id.chat_root));

        peerId = getIntent().getStringExtra(EXTRA_PEER_ID);
        // Looks up the peer among the ones currently known; null means it is offline or has never
        // been seen in this session.
        peer = core.peers.get(peerId);
        if (peer == null) {
            // 已下线的老会话，降级：用 prefs 缓存的地址构造一个占位 peer
            String addr = core.prefs.lastPeerAddress(peerId);
            String ip = ""; int port = Const.DEFAULT_TCP_PORT;
            if (addr != null && addr.contains(":")) {
                int c = addr.lastIndexOf(':');
                ip = addr.substring(0, c);
                try { port = Integer.parseInt(addr.substring(c + 1)); } catch (Throwable ignore) {}
            }
            // With no peer id there is nothing to build, and peer stays null.
            if (peerId != null) {
                peer = new Peer(peerId, null, ip, port, "manual");
                // lastSeen of 0 makes the placeholder show as offline until a real peer arrives
                // through a peer event.
                peer.lastSeen = 0;
                peer.trusted = core.prefs.isTrusted(peerId);
            }
        }

        status = findViewById(R.id.tv_status);
        input = findViewById(R.id.et_input);
        listView = findViewById(R.id.list_messages);
        adapter = new MessageAdapter(this);
        // The adapter is given the peer before any data, even when it is null.
        adapter.setPeer(peer);
        listView.setAdapter(adapter);
        if (peer != null) {
            ((TextView) findViewById(R.id.tv_peer_name)).setText(peer.displayName());
            // History is loaded only when some peer, live or placeholder, is present.
            adapter.setData(core.messages.load(peer.deviceId));
        }

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { sendText(); }
        });
        findViewById(R.id.btn_more).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showAttachSheet(); }
        });
        findViewById(R.id.btn_chat_menu).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showChatMenu(); }
        });
        // 气泡：长按操作，短按打开文件
        listView.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener() {
            @Override public boolean onItemLongClick(android.widget.AdapterView<?> p, View view, int pos, long id) {
                Object o = adapter.getItem(pos);
                if (o instanceof ChatMessage) showMessageMenu((ChatMessage) o);
                return true;
            }
        });
        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override public void onItemClick(android.widget.AdapterView<?> p, View v, int pos, long id) {
                Object o = adapter.getItem(pos);
                if (o instanceof ChatMessage) {
                    ChatMessage m = (ChatMessage) o;
                    // Tapping only opens file messages; text bubbles ignore short taps.
                    if (m.isFile()) openFile(m);
                }
            }
        });

        updateStatus();
        scrollToBottom();

        // 软键盘弹出时，滚动到底部
        final View root = findViewById(R.id.chat_root);
        // Any change of the root height, such as the soft keyboard opening or closing, scrolls the
        // list back to the newest message; lastHeight starts at -1 so the first layout always
        // scrolls.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
            private int lastHeight = -1;
            @Override public void onGlobalLayout() {
                int h = root.getHeight();
                if (h != lastHeight) {
                    lastHeight = h;
                    scrollToBottom();
                }
            }
        });
    }

    @Override protected void onResume() {
        super.onResume();
        // Events are only received between onResume and onPause. Trust or file requests posted
        // while paused never reach this screen; messages stored meanwhile are reloaded here.
        Bus.register(this);
        if (peer != null) adapter.setData(core.messages.load(peer.deviceId));
        updateStatus();
    }

    @Override protected void onPause() {
        Bus.unregister(this);
        super.onPause();
    }

    private void updateStatus() {
        if (status == null) return;
        // Online status is computed from the current time at each call, so the label is only
        // refreshed when updateStatus runs again.
        boolean online = peer != null && peer.isOnline(System.currentTimeMillis());
        String state = getString(online ? R.string.status_direct : R.string.status_offline);
        String id = peer == null ? "--------" : peer.shortId();
        // Builds text such as state, two spaces, short id, then the untrusted marker; a null peer
        // shows a row of dashes in place of the id.
        status.setText(state + "  " + id + (peer != null && peer.trusted ? "" : "  ·  未信任"));
        status.setTextColor(getResources().getColor(online ? R.color.accent : R.color.text_faint));
        if (peer != null) {
            ((TextView) findViewById(R.id.tv_peer_name)).setText(peer.displayName());
        }
    }

    /** 仅给"新到达"的最末一项做入场动画（alpha+上移） */
    private void animateLastItem() {
        // The 40 ms delay lets the list lay out the row just added before its view is looked up as
        // the last child.
        listView.postDelayed(new Runnable() { public void run() {
            // Only the last visible child is animated; with no children nothing happens.
            int last = listView.getChildCount() - 1;
            if (last < 0) return;
            View v = listView.getChildAt(last);
            if (v == null) return;
            v.setAlpha(0f);
            v.setTranslationY(Ui.dp(ChatActivity.this, 18f));
            v.animate().alpha(1f).translationY(0)
                    .setDuration(220).start();
        }}, 40);
    }

    private void scrollToBottom() {
        // Guard for an empty list, where setSelection(-1) would be meaningless.
        if (adapter.getCount() == 0) return;
        listView.setSelection(adapter.getCount() - 1);
    }

    private void sendText() {
        String text = input.getText().toString();
        // Empty input or a missing peer does nothing, and the text stays in the box.
        if (TextUtils.isEmpty(text) || peer == null) return;
        // Overlong text is rejected before anything is stored, and the input is kept so it can be
        // shortened.
        if (text.length() > Const.MAX_TEXT_CHARS) {
            Ui.toast(this, "消息过长，最多 4000 字");
            return;
        }
        ChatMessage m = new ChatMessage();
        m.peerDeviceId = peer.deviceId;
        m.direction = "out";
        m.type = "text";
        m.text = text;
        m.status = "sending";
        // The message is stored and shown as "sending" before the network is touched, so it stays
        // in the history even if sending fails.
        core.messages.append(m);
        adapter.add(m);
        input.setText("");
        scrollToBottom();

        NetService svc = core.service();
        // Without a running service the message is marked failed in both the store and the list,
        // and nothing is sent.
        if (svc == null) {
            m.status = "failed";
            m.error = "服务未启动";
            core.messages.update(m);
            adapter.update(m);
        } else {
            // From here the service reports progress and the final status through MESSAGE_UPDATED
            // events.
            svc.sendText(peer, m);
        }
    }

    private void showAttachSheet() {
        // The three labels and the three handlers are matched by position, so their order must
        // stay in step.
        Ui.sheet(this, new String[]{
                getString(R.string.pick_file),
                getString(R.string.pick_image),
                "发送本应用安装包"
        }, new Ui.OnClick[]{
                new Ui.OnClick() { public void onClick() {
                    pickWithPermission("*/*", REQ_PICK_FILE);
                }},
                new Ui.OnClick() { public void onClick() {
                    pickWithPermission("image/*", REQ_PICK_IMAGE);
                }},
                new Ui.OnClick() { public void onClick() {
                    sendOwnApk();
                }}
        });
    }

    /**
     * 统一的选文件入口：Android 6-12 上先申请读取权限，再启动系统选择器。
     */
    private void pickWithPermission(String mime, int req) {
        // 仅 Android 6-12 需要申请 READ_EXTERNAL_STORAGE
        if (android.os.Build.VERSION.SDK_INT >= 23
                && android.os.Build.VERSION.SDK_INT <= 32
                && checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // The MIME type is parked here and the picker is opened later from
            // onRequestPermissionsResult.
            pendingMime = mime;
            requestPermissions(
                    new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQ_STORAGE);
            return;
        }
        launchPicker(mime, req);
    }

    /** 启动系统选择器，失败时回退到 GET_CONTENT */
    private void launchPicker(String mime, int req) {
        // The document picker is tried first; any failure to start it falls through to the
        // GET_CONTENT chooser below.
        try {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType(mime);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            startActivityForResult(i, req);
        } catch (Throwable t) {
            try {
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.setType(mime);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                // The fallback wraps the intent in a chooser, and when no app can handle it the
                // user gets an alert instead of a crash.
                startActivityForResult(Intent.createChooser(i, getString(R.string.pick_file)), req);
            } catch (ActivityNotFoundException e) {
                Ui.alert(this, getString(R.string.pick_file), "系统没有文件选择器", getString(R.string.know), null);
            }
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                     int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_STORAGE) return;
        // An empty results array, which can happen when the request is interrupted, counts as not
        // granted.
        boolean granted = grantResults.length > 0
                && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED;
        String mime = pendingMime != null ? pendingMime : "*/*";
        int req = "image/*".equals(mime) ? REQ_PICK_IMAGE : REQ_PICK_FILE;
        pendingMime = null;
        if (!granted) {
            // 未授权也仍尝试启动系统选择器
            Ui.toast(this, "未授予读取权限，仍可尝试通过系统选择器选择");
        }
        // The picker opens whether or not the permission was granted; only a toast tells the user
        // it was denied.
        launchPicker(mime, req);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, empty data and results from other requests are ignored.
        if (resultCode != RESULT_OK || data == null) return;
        if (requestCode != REQ_PICK_FILE && requestCode != REQ_PICK_IMAGE) return;
        Uri uri = data.getData();
        if (uri == null) return;

        // 查 ContentResolver 拿文件名/大小
        String name = null; long size = 0;
        android.database.Cursor c = null;
        try {
            // Display name and size are read from the first row of the provider's query; any
            // failure leaves name null and size 0.
            c = getContentResolver().query(uri, null, null, null, null);
            if (c != null && c.moveToFirst()) {
                int ni = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                int si = c.getColumnIndex(android.provider.OpenableColumns.SIZE);
                if (ni >= 0) name = c.getString(ni);
                // A SIZE column that is absent or null leaves size at 0 so the stream fallback
                // below runs.
                if (si >= 0 && !c.isNull(si)) size = c.getLong(si);
            }
        } catch (Throwable ignore) {}
        finally { try { if (c != null) c.close(); } catch (Throwable ignore) {} }

        // Without a display name, a name is made from the current time in milliseconds, such as
        // "file-" followed by that number.
        if (name == null) name = "file-" + System.currentTimeMillis();
        if (size <= 0) {
            // 有些 content URI query 不返回 size，尝试打开流估计
            try {
                // The fallback takes available() from a freshly opened stream; when that is also
                // 0, sendFile shows an alert and sends nothing.
                InputStream is = getContentResolver().openInputStream(uri);
                if (is != null) { size = is.available(); is.close(); }
            } catch (Throwable ignore) {}
        }
        sendFile(uri, name, size);
    }

    // ========== 发送文件 ==========

    /** 普通发送 */
    private void sendFile(Uri uri, String fileName, long size) {
        // Picked files have no app-local path, so the path argument is null.
        sendFile(uri, fileName, size, null);
    }

    /**
     * 发送文件时保存到公共文件夹，文件管理器可见。
     * @param pathAsFile 非空 => 直接按路径发送该文件(用于本应用安装包等已存在的文件)
     */
    private void sendFile(final Uri uri, final String fileName, long size, String pathAsFile) {
        if (peer == null) return;
        // A size of 0 or less stops here, before any message is created or stored.
        if (size <= 0) {
            Ui.alert(this, getString(R.string.pick_file),
                    "无法读取文件大小，请换一个文件或使用系统文件管理器分享到本应用",
                    getString(R.string.know), null);
            return;
        }
        final ChatMessage m = new ChatMessage();
        m.peerDeviceId = peer.deviceId;
        m.direction = "out";
        m.type = "file";
        // A fresh random file id per send is what showTransferMenu later uses to cancel this
        // transfer.
        m.fileId = UUID.randomUUID().toString();
        // The name is cleaned by Util.safeFileName before use, and that cleaned name is also the
        // file name for the public and outbox copies.
        m.fileName = Util.safeFileName(fileName);
        m.fileSize = size;
        m.status = "sending";
        // The source Uri and path are stored on the message so buildViewIntent and the retry menu
        // can find the file again later.
        m.sourceUri = uri == null ? null : uri.toString();
        m.sourcePath = pathAsFile;
        // As with text, the bubble appears as "sending" before the service is checked.
        core.messages.append(m);
        adapter.add(m);
        scrollToBottom();

        final NetService svc = core.service();
        if (svc == null) {
            m.status = "failed"; m.error = "服务未启动";
            core.messages.update(m); adapter.update(m);
            return;
        }

        // 把文件复制到公共文件夹，让系统文件管理器也可见
        String treeUri = core.prefs.saveTreeUri();
        // A file that already has a path is sent as is, without copying to the public folder.
        if (pathAsFile != null) {
            // 已是 App 内文件，直接按路径发送
            svc.sendFile(peer, m, uri, pathAsFile);
            return;
        }
        // With no source Uri or no public folder chosen there is nothing to copy into, so the
        // original Uri goes straight to the service.
        if (uri == null || treeUri == null || treeUri.length() == 0) {
            // 没有可复制的来源或未设置公共目录：直接按 uri 发送
            svc.sendFile(peer, m, uri, null);
            return;
        }

        Ui.toast(this, "正在复制到公共文件夹…");
        // Copying can be slow for large files, so it runs on its own thread and only the results
        // are handed back to the main thread.
        new Thread(new Runnable() {
            @Override public void run() {
                String copiedUri = PublicCopy.copyToTree(
                        ChatActivity.this, treeUri, uri, m.fileName);
                // The fallback copy into the app also runs here, off the main thread.
                String hint = copiedUri == null ? copyToPrivate(uri, m.fileName) : null;
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (copiedUri != null) {
                            // localPath is set before sending and persisted, so the sent file can
                            // later be opened, located or deleted through the public copy.
                            m.localPath = copiedUri;
                            core.messages.update(m);
                            svc.sendFile(peer, m, Uri.parse(copiedUri), null);
                        } else {
                            // 复制到公共文件夹失败：先复制到 App 内，仍失败则直接发原 Uri
                            if (hint != null) {
                                // When the public copy fails but the outbox copy works, the
                                // original Uri is sent together with the outbox path.
                                m.localPath = hint;
                                core.messages.update(m);
                                Ui.toast(ChatActivity.this, "公共文件夹不可写，已保存到 App 内并发送");
                                svc.sendFile(peer, m, uri, hint);
                            } else {
                                Ui.toast(ChatActivity.this, "复制失败，改为直接发送");
                                svc.sendFile(peer, m, uri, null);
                            }
                        }
                    }
                });
            }
        }, "lanmesh-copy-public").start();
    }

    /** 打开文件：交给系统"打开方式"选择器 */
    private void openFile(ChatMessage m) {
        // Both a plain tap and the file dialog's open button end in the same chooser flow.
        openWithChooser(m);
    }

    /** 系统"打开方式"选择器 */
    private void showOpenWith(ChatMessage m) {
        openWithChooser(m);
    }

    private void openWithChooser(ChatMessage m) {
        // A null intent means no local file, original file or source Uri could be found for this
        // message.
        Intent intent = buildViewIntent(m);
        if (intent == null) {
            android.util.Log.w("LanMeshOpen", "no uri for " + m.fileName
                    + " local=" + m.localPath + " source=" + m.sourcePath);
            Ui.toast(this, "文件不在本机，无法打开（可先保存到公共文件夹）");
            return;
        }
        try {
            // Matching activities are queried first so an unsupported type gives a clear toast
            // instead of an empty chooser.
            java.util.List<android.content.pm.ResolveInfo> apps =
                    getPackageManager().queryIntentActivities(intent, 0);
            android.util.Log.i("LanMeshOpen", "open " + m.fileName + " apps=" + apps.size());
            if (apps.isEmpty()) {
                Ui.toast(this, "没有应用能打开这种文件，可尝试「定位文件位置」");
                return;
            }
            startActivity(Intent.createChooser(intent, "打开方式"));
        } catch (Throwable t) {
            android.util.Log.w("LanMeshOpen", "chooser failed", t);
            Ui.toast(this, "无法打开：" + t.getClass().getSimpleName());
        }
    }

    /**
     * 构造 VIEW Intent：本地文件走 FileProvider URI，content:// 直接使用；
     * 发出方再回退到原文件或原 Uri。
     */
    private Intent buildViewIntent(ChatMessage m) {
        try {
            Uri u = null;
            // 1) 本机保存的文件：content:// 直接用，普通路径 -> FileProvider URI
            if (m.localPath != null && m.localPath.length() > 0) {
                if (m.localPath.startsWith("content://")) {
                    u = Uri.parse(m.localPath);
                } else {
                    File f = new File(m.localPath);
                    if (f.isFile()) {
                        // The FileProvider authority is the package name plus ".files", which must
                        // match the provider declared for this app.
                        u = FileProvider.getUriForFile(
                                this, getPackageName() + ".files", f);
                    }
                }
            }
            // 2) 发出方的原文件 -> FileProvider
            if (u == null && m.isOutgoing()) {
                if (m.sourcePath != null && new File(m.sourcePath).isFile()) {
                    u = FileProvider.getUriForFile(
                            this, getPackageName() + ".files", new File(m.sourcePath));
                } else if (m.sourceUri != null) {
                    u = Uri.parse(m.sourceUri);
                }
            }
            // Incoming files with no usable localPath end here, and openWithChooser shows the "not
            // on this device" toast.
            if (u == null) return null;

            Intent in = new Intent(Intent.ACTION_VIEW);
            // The MIME type comes from the file name's extension, and the read grant lets the
            // chosen app open the Uri.
            in.setDataAndType(u, guessMime(m.fileName));
            in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return in;
        } catch (Throwable t) {
            // Any failure, such as a path FileProvider will not serve, is reported to the caller
            // as no intent.
            return null;
        }
    }

    private void openLocalFile(File f, String name) {
        try {
            Uri u = FileProvider.getUriForFile(
                    this, getPackageName() + ".files", f);
            Intent in = new Intent(Intent.ACTION_VIEW);
            in.setDataAndType(u, guessMime(name));
            in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(in);
        } catch (Throwable t) {
            Ui.alert(this, "无法打开", "没有可处理该文件类型的应用\n" + f.getAbsolutePath(),
                    getString(R.string.know), null);
        }
    }

    /**
     * 清空与对方的聊天记录，并同时删除本机保存的文件（localPath 指向的文件）。
     * 数据库里的消息条目也全部删除。
     */
    private void clearChatWithFiles() {
        if (peer == null) return;
        // 先收集所有带本地文件的消息，逐个删除物理文件
        java.util.List<ChatMessage> all =
                core.messages.load(peer.deviceId);
        for (ChatMessage m : all) deleteLocalFile(m);
        core.messages.clear(peer.deviceId);
        // Passing null clears the list at once without a second trip to the store.
        adapter.setData(null);
    }

    /** 删除消息在本机保存的文件（localPath 指向的文件）；失败时不提示。 */
    private void deleteLocalFile(ChatMessage m) {
        try {
            if (m.localPath != null && m.localPath.length() != 0) {
                if (m.localPath.startsWith("content://")) {
                    // SAF 文件:通过 DocumentsContract 删除原文件
                    android.provider.DocumentsContract.deleteDocument(getContentResolver(), Uri.parse(m.localPath));
                } else {
                    File f = new File(m.localPath);
                    if (f.isFile()) f.delete();
                }
            }
        } catch (Throwable ignore) {}
    }

    /** 按扩展名猜 MIME 类型 */
    private String guessMime(String name) {
        String n = name == null ? "" : name.toLowerCase();
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".webp")) return "image/webp";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".txt")) return "text/plain";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "*/*";
    }

    /** 把本应用安装包复制到 App 内 outbox，能写公共文件夹则再复制过去，然后发送 */
    private void sendOwnApk() {
        // Both copies run off the main thread; sending and the toasts go back to it.
        new Thread(new Runnable() { public void run() {
            try {
                // The installed package file is read from sourceDir and copied into the outbox
                // under files, in chunks of 262144 bytes.
                ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), 0);
                File src = new File(ai.sourceDir);
                File dir = new File(getFilesDir(), "outbox");
                if (!dir.exists()) dir.mkdirs();
                final File out = new File(dir, "LinkMesh-" + versionName() + ".apk");
                FileInputStream in = new FileInputStream(src);
                FileOutputStream os = null;
                try {
                    os = new FileOutputStream(out);
                    byte[] buf = new byte[262144];
                    int n;
                    while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                } finally {
                    // Both streams are closed when a read or write fails as well.
                    Util.closeQuietly(in);
                    Util.closeQuietly(os);
                }
                // With a public folder set, the outbox copy is copied there next; on success the
                // outbox copy is deleted and the public copy is sent.
                String treeUri = core.prefs.saveTreeUri();
                if (treeUri != null && treeUri.length() > 0) {
                    final String copied = PublicCopy.copyToTree(ChatActivity.this, treeUri, Uri.fromFile(out), out.getName());
                    if (copied != null) {
                        final String name = out.getName();
                        // Name and length are read before out.delete(), since after deletion the
                        // file's length would read as 0 and sendFile would refuse it.
                        final long len = out.length();
                        out.delete();
                        runOnUiThread(new Runnable() { public void run() {
                            // The copied public Uri string is passed as both the Uri and the path
                            // argument, so sendFile takes its branch for an existing file and
                            // skips copying.
                            sendFile(Uri.parse(copied), name, len, copied);
                            Ui.toast(ChatActivity.this, "安装包已保存到公共文件夹并发送");
                        }});
                        return;
                    }
                    // A failed public copy only shows this toast; execution then falls through to
                    // send the outbox copy below.
                    runOnUiThread(new Runnable() { public void run() {
                        Ui.toast(ChatActivity.this, "公共文件夹不可写，从 App 内发送");
                    }});
                }
                runOnUiThread(new Runnable() { public void run() {
                    // Sends the outbox copy by absolute path with no source Uri.
                    sendFile(null, out.getName(), out.length(), out.getAbsolutePath());
                }});
            } catch (final Throwable t) {
                // Any failure, from looking up the package to copying, ends in a single toast with
                // the exception message.
                runOnUiThread(new Runnable() { public void run() {
                    Ui.toast(ChatActivity.this, "发送安装包失败: " + t.getMessage());
                }});
            }
        }}, "lanmesh-copy-apk").start();
    }

    private String versionName() {
        try {
            // Used only to name the outbox copy of the package; if the lookup fails, a fixed
            // fallback string is used.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Throwable t) {
            return "1.1.0";
        }
    }

    /** 把 uri 的内容复制到 App 内 outbox，返回本地路径；失败返回 null */
    private String copyToPrivate(Uri uri, String fileName) {
        InputStream in = null;
        FileOutputStream os = null;
        try {
            File dir = new File(getFilesDir(), "outbox");
            if (!dir.exists()) dir.mkdirs();
            // A file with the same name already in the outbox is overwritten.
            File out = new File(dir, fileName);
            in = getContentResolver().openInputStream(uri);
            // A provider that returns no stream makes this report failure as null, which sendFile
            // treats as "send the original Uri".
            if (in == null) return null;
            os = new FileOutputStream(out);
            byte[] buf = new byte[262144];
            int n;
            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
            // The stream is flushed before the path is returned; both streams are closed in
            // finally whether or not the copy worked.
            os.flush();
            return out.getAbsolutePath();
        } catch (Throwable t) {
            return null;
        } finally {
            try { if (in != null) in.close(); } catch (Throwable ignore) {}
            try { if (os != null) os.close(); } catch (Throwable ignore) {}
        }
    }

    /**
     * 气泡长按操作入口。
     * 传输中的文件气泡：停止传输；发送失败的文件气泡：重试。
     * 文件气泡：弹出自定义对话框(打开/定位文件位置/删除文件)。
     * 文本气泡：复制/删除菜单。
     */
    private void showMessageMenu(final ChatMessage m) {
        // File bubbles that are sending, receiving, or outgoing failures that still have a source
        // Uri go to the transfer menu; other file bubbles get the file dialog and text bubbles the
        // text sheet.
        if (m.isFile() && ("sending".equals(m.status) || "receiving".equals(m.status)
                || ("failed".equals(m.status) && m.isOutgoing() && m.sourceUri != null))) {
            showTransferMenu(m);
        } else if (m.isFile()) {
            showFileSheet(m);
        } else {
            showTextSheet(m);
        }
    }

    /** 文件气泡：自定义 Dialog 菜单 */
    private void showFileSheet(final ChatMessage m) {
        final android.app.Dialog dlg = new android.app.Dialog(this, R.style.DarkDialogTheme);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.dialog_file);
        // Touching outside dismisses the dialog, with no action taken.
        dlg.setCanceledOnTouchOutside(true);
        ((TextView) dlg.findViewById(R.id.dlg_file_name)).setText(m.fileName);
        // Files with no localPath show a placeholder text instead of a path.
        String path = (m.localPath != null && m.localPath.length() > 0)
                ? m.localPath : "文件尚未接收完成";
        ((TextView) dlg.findViewById(R.id.dlg_file_path)).setText(path);

        dlg.findViewById(R.id.dlg_file_open).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { dlg.dismiss(); openWithChooser(m); }
        });
        dlg.findViewById(R.id.dlg_file_locate).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { dlg.dismiss(); openInFileManager(m); }
        });
        dlg.findViewById(R.id.dlg_file_delete).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { dlg.dismiss(); confirmDeleteFile(m); }
        });
        dlg.findViewById(R.id.dlg_file_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { dlg.dismiss(); }
        });
        Window w = dlg.getWindow();
        if (w != null) {
            // A transparent window background lets the layout's own background show, and the width
            // is set to 90% of the screen width.
            w.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0));
            android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
            w.setLayout((int) (dm.widthPixels * 0.90f), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dlg.show();
        // Ui.animateDialogIn is called only after show(), once the dialog window exists.
        Ui.animateDialogIn(dlg, false);
    }

    /** 文本气泡：复制/删除 */
    private void showTextSheet(final ChatMessage m) {
        Ui.sheet(this, new String[]{"复制", "删除"}, new Ui.OnClick[]{
                new Ui.OnClick() { public void onClick() {
                    android.content.ClipboardManager cl = (android.content.ClipboardManager)
                            getSystemService(Context.CLIPBOARD_SERVICE);
                    if (cl != null) {
                        // Util.safe is applied to the message text before copying it.
                        cl.setPrimaryClip(android.content.ClipData.newPlainText("msg", Util.safe(m.text)));
                        Ui.toast(ChatActivity.this, "已复制");
                    }
                }},
                new Ui.OnClick() { public void onClick() {
                    if (peer == null) return;
                    // Removes only the record, by message id, and then reloads the whole list from
                    // the store to stay in step.
                    core.messages.remove(peer.deviceId, m.msgId);
                    adapter.setData(core.messages.load(peer.deviceId));
                }}
        });
    }

    /** 在系统文件管理器中打开文件所在的文件夹 */
    private void openInFileManager(ChatMessage m) {
        String path = m.localPath;
        // Without a local path there is no file on this device to point to.
        if (path == null || path.length() == 0) {
            Ui.toast(this, "该文件没有保存到本机，无法定位");
            return;
        }
        // SAF 公共文件夹的文件：尝试拿到所在树并打开
        if (path.startsWith("content://")) {
            try {
                androidx.documentfile.provider.DocumentFile parent = null;
                // For a document made with fromSingleUri the parent can come back null, and then
                // the toast below is shown.
                androidx.documentfile.provider.DocumentFile doc =
                        androidx.documentfile.provider.DocumentFile.fromSingleUri(this, Uri.parse(path));
                if (doc != null) parent = doc.getParentFile();
                if (parent != null) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // Asks a file manager to show the parent folder by its document Uri, with a
                    // directory MIME type.
                    i.setDataAndType(parent.getUri(), "vnd.android.document/directory");
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(i);
                    return;
                }
            } catch (Throwable t) {
                android.util.Log.w("LanMeshOpen", "open saf dir failed", t);
            }
            Ui.toast(this, "无法定位到文件夹，可长按复制路径");
            return;
        }
        File f = new File(path);
        // A plain path whose file no longer exists stops here.
        if (!f.isFile()) { Ui.toast(this, "文件已被移动或删除"); return; }

        // 普通文件路径：用 DocumentsContract 把 /storage/emulated/0/... 转成 SAF 文档再打开
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            String abs = f.getAbsolutePath();
            String prefix = "/storage/emulated/0/";
            // Only files on primary shared storage are turned into a folder document; for example
            // "/storage/emulated/0/Download/a.pdf" gives relative path "Download/a.pdf", folder
            // "Download" and document id "primary:Download".
            if (abs.startsWith(prefix)) {
                String rel = abs.substring(prefix.length());
                int slash = rel.lastIndexOf('/');
                // A file right at the storage root has no folder part (slash is -1), so it falls
                // through to the path toast.
                if (slash > 0) {
                    String folder = rel.substring(0, slash);
                    try {
                        // The authority is the platform's external storage documents provider,
                        // whose document ids take the "primary:" form.
                        Uri dirUri = android.provider.DocumentsContract.buildDocumentUri(
                                "com.android.externalstorage.documents",
                                "primary:" + folder);
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setDataAndType(dirUri, android.provider.DocumentsContract.Document.MIME_TYPE_DIR);
                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(i);
                        return;
                    } catch (Throwable t) {
                        android.util.Log.w("LanMeshOpen", "open dir failed", t);
                    }
                }
            }
        }
        // Reached whenever no folder view could be opened; the path is shown so the user can find
        // the file by hand.
        Ui.toast(this, "没有可用的文件管理器，路径：" + path);
    }

    private void confirmDeleteFile(final ChatMessage m) {
        Ui.confirm(this,
                "删除文件和记录",
                "将从手机中删除文件，并从聊天记录里移除：\n" + m.fileName,
                "删除",
                new Ui.OnClick() { public void onClick() {
                    // 删除本机文件
                    deleteLocalFile(m);
                    // 删除消息记录
                    if (peer != null) {
                        core.messages.remove(peer.deviceId, m.msgId);
                        adapter.setData(core.messages.load(peer.deviceId));
                    }
                    Ui.toast(ChatActivity.this, "已删除");
                }
                },
                getString(R.string.cancel), null);
    }

    private void showTransferMenu(final ChatMessage m) {
        if (m.isFile()) {
            if ("sending".equals(m.status) || "receiving".equals(m.status)) {
                Ui.confirm(this, "传输中", getString(R.string.stop_transfer) + "？",
                        getString(R.string.confirm),
                        new Ui.OnClick() { public void onClick() {
                            NetService s = core.service();
                            // The bubble is marked cancelled even when the service is missing and
                            // nothing could be told to stop.
                            if (s != null) s.transfers().cancel(m.fileId);
                            m.status = "cancelled"; core.messages.update(m); adapter.update(m);
                        }},
                        getString(R.string.cancel), null);
                return;
            }
            if ("failed".equals(m.status) && m.isOutgoing() && m.sourceUri != null) {
                Ui.confirm(this, "重试", "重新发送 " + m.fileName + "？",
                        getString(R.string.retry),
                        new Ui.OnClick() { public void onClick() {
                            NetService s = core.service();
                            if (s != null && peer != null) {
                                // Status, error and progress are reset and stored before sending
                                // again, so the bubble shows a fresh send.
                                m.status = "sending"; m.error = null; m.progress = 0;
                                core.messages.update(m); adapter.update(m);
                                // The retry sends the stored source Uri and path again under the
                                // same file id.
                                s.sendFile(peer, m, Uri.parse(m.sourceUri), m.sourcePath);
                            }
                        }},
                        getString(R.string.cancel), null);
                return;
            }
            if ("done".equals(m.status) && !m.isOutgoing()) {
                Ui.confirm(this, m.fileName,
                        "已保存到：\n" + m.localPath, "打开", new Ui.OnClick() { public void onClick() {
                            openFile(m);
                        }}, "复制路径", new Ui.OnClick() { public void onClick() {
                            android.content.ClipboardManager cl = (android.content.ClipboardManager)
                                    getSystemService(Context.CLIPBOARD_SERVICE);
                            if (cl != null) {
                                cl.setPrimaryClip(android.content.ClipData.newPlainText("path", m.localPath));
                                Ui.toast(ChatActivity.this, "已复制");
                            }
                        }});
            }
            return;
        }
        // 文本消息：复制
        Ui.confirm(this, "文本消息",
                m.text,
                "复制", new Ui.OnClick() { public void onClick() {
                    android.content.ClipboardManager cl = (android.content.ClipboardManager)
                            getSystemService(Context.CLIPBOARD_SERVICE);
                    if (cl != null) {
                        cl.setPrimaryClip(android.content.ClipData.newPlainText("msg", Util.safe(m.text)));
                        Ui.toast(ChatActivity.this, "已复制");
                    }
                }},
                getString(R.string.cancel), null);
    }

    private void showChatMenu() {
        if (peer == null) return;
        // Trust state is read from prefs when the menu opens, and the first button flips it to the
        // opposite of that value.
        final boolean trusted = core.prefs.isTrusted(peer.deviceId);
        String msg = "设备：" + peer.displayName() + "\n"
                + "短 ID：" + peer.shortId() + "\n"
                + "地址：" + peer.address() + "\n"
                + "信任状态：" + (trusted ? "已信任" : "未信任");
        Ui.confirm(this, getString(R.string.trust_title), msg,
                trusted ? "已信任该设备（点击取消信任）" : "信任该设备",
                new Ui.OnClick() { public void onClick() {
                    // Both prefs and the in-memory peer are updated, so the status line changes at
                    // once without waiting for a peer event.
                    if (trusted) { core.prefs.untrust(peer.deviceId); peer.trusted = false; }
                    else { core.prefs.trust(peer.deviceId); peer.trusted = true; }
                    updateStatus();
                }},
                "清空聊天记录",
                new Ui.OnClick() { public void onClick() {
                    // Clearing needs a second confirmation, since it also deletes the files saved
                    // on this device.
                    Ui.confirm(ChatActivity.this, "清空聊天记录",
                            "仅删除本机保存的记录，不影响对方。", "清空",
                            new Ui.OnClick() { public void onClick() {
                                clearChatWithFiles();
                            }},
                            getString(R.string.cancel), null);
                }});
    }

    private void manualAdd() {
        Ui.input(this, getString(R.string.manual_title), getString(R.string.manual_hint), "",
                new Ui.OnText() { public void onText(String text) {
                    if (text == null || text.trim().length() == 0) return;
                    String s = text.trim();
                    String host = s; int port = Const.DEFAULT_TCP_PORT;
                    int c = s.lastIndexOf(':');
                    if (c > 0) {
                        host = s.substring(0, c).trim();
                        try { port = Integer.parseInt(s.substring(c + 1).trim()); }
                        catch (Throwable e) { Ui.toast(ChatActivity.this, getString(R.string.manual_invalid)); return; }
                    }
                    NetService svc = core.service();
                    if (svc != null) svc.connectManual(host, port);
                }});
    }

    // ========== Bus ==========
    @Override public void onEvent(String event, Object payload) {
        if (Bus.MESSAGE_NEW.equals(event) && payload instanceof ChatMessage) {
            ChatMessage m = (ChatMessage) payload;
            // Events for other peers are dropped; with no peer every message event is ignored.
            if (peer == null || !peer.deviceId.equals(m.peerDeviceId)) return;
            adapter.add(m);
            scrollToBottom();
            animateLastItem();
        } else if (Bus.MESSAGE_UPDATED.equals(event) && payload instanceof ChatMessage) {
            ChatMessage m = (ChatMessage) payload;
            if (peer == null || !peer.deviceId.equals(m.peerDeviceId)) return;
            adapter.update(m);
        } else if (Bus.PEERS_CHANGED.equals(event) || Bus.PEER_UPDATED.equals(event)) {
            // Looks the peer up again by id so a placeholder is replaced with the live peer once
            // it appears; while it is still missing, the current peer object is kept.
            Peer p = core.peers.get(peerId);
            if (p != null) { peer = p; adapter.setPeer(p); }
            updateStatus();
        } else if (Bus.TOAST.equals(event) && payload instanceof String) {
            Ui.toast(this, (String) payload);
        } else if (Bus.FILE_REQUEST.equals(event) && payload instanceof NetService.FileRequest) {
            final NetService.FileRequest req = (NetService.FileRequest) payload;
            // The prompt tells the user the sender waits for this answer; the answer is sent back
            // by the sender's device id.
            Ui.confirm(this, "收到文件",
                    req.fileName + "\n" + Util.humanSize(req.size) + "\n\n对方正在等待你的确认（60 秒后自动拒绝）。",
                    "接受", new Ui.OnClick() { public void onClick() {
                        NetService s = core.service();
                        if (s != null) s.answerFileAccept(req.deviceId, true);
                    }},
                    "拒绝", new Ui.OnClick() { public void onClick() {
                        NetService s = core.service();
                        if (s != null) s.answerFileAccept(req.deviceId, false);
                    }});
        } else if (Bus.TRUST_REQUEST.equals(event) && payload instanceof NetService.TrustRequest) {
            // Trust requests are queued rather than shown at once, so a burst of them does not
            // stack dialogs.
            trustQueue.add((NetService.TrustRequest) payload);
            showNextTrust();
        }
    }

    /**
     * Shows at most one dialog. trustShowing stays true until a button is pressed or the dialog is
     * cancelled, and each clears it and calls this again to show the next queued request.
     */
    private void showNextTrust() {
        if (trustShowing) return;
        final NetService.TrustRequest req = trustQueue.poll();
        if (req == null) return;
        trustShowing = true;
        // The prompt uses the nickname, or the unknown-peer string when it is empty, together with
        // the short form of the device id.
        String msg = getString(R.string.trust_msg,
                TextUtils.isEmpty(req.nickname) ? getString(R.string.unknown_peer) : req.nickname,
                Util.shortId(req.deviceId));
        Ui.confirm(this, getString(R.string.trust_title), msg,
                getString(R.string.trust_allow),
                new Ui.OnClick() { public void onClick() {
                    NetService s = core.service(); if (s != null) s.answerTrust(req.deviceId, true);
                    trustShowing = false;
                    showNextTrust();
                }},
                getString(R.string.trust_deny),
                new Ui.OnClick() { public void onClick() {
                    NetService s = core.service(); if (s != null) s.answerTrust(req.deviceId, false);
                    trustShowing = false;
                    showNextTrust();
                }}).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    @Override public void onCancel(android.content.DialogInterface d) {
                        trustShowing = false;
                        showNextTrust();
                    }
                });
    }
}
