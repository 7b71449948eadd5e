/*
 * Robolectric tests of what the user can do to chat bubbles and through the chat menu, plus
 * reopening a chat with a device that is no longer listed. Each test runs against a newly created
 * NetService and a FarSide peer talking over loopback sockets. The sender helper sends a file and
 * then a text, so the file is row 0 and the text row 1 until a deletion shifts the text up to row
 * 0.
 */
package com.prinerel.lanmesh;

import static com.prinerel.lanmesh.FarSide.bytes;
import static com.prinerel.lanmesh.FarSide.chat;
import static com.prinerel.lanmesh.FarSide.click;
import static com.prinerel.lanmesh.FarSide.core;
import static com.prinerel.lanmesh.FarSide.dialog;
import static com.prinerel.lanmesh.FarSide.press;
import static com.prinerel.lanmesh.FarSide.row;
import static com.prinerel.lanmesh.FarSide.text;
import static com.prinerel.lanmesh.FarSide.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.ListView;

import com.prinerel.lanmesh.core.StorageUtil;
import com.prinerel.lanmesh.net.NetService;
import com.prinerel.lanmesh.net.Protocol;
import com.prinerel.lanmesh.ui.ChatActivity;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 12–14: bubble actions, the chat menu, and a conversation with a device no longer listed. */
@RunWith(RobolectricTestRunner.class)
public class ChatActionsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<NetService> sc;

    /**
     * FarSide.device resets the app's static state before each test, and the service is destroyed
     * after it.
     */
    @Before public void up() throws Exception { sc = FarSide.device(); }
    @After public void down() { sc.destroy(); }

    /** A trusted far device that has sent a file and a text. */
    private FarSide sender(String file) throws Exception {
        // Trusted and connected, advertising port 0 because the device never needs to dial back
        // here.
        FarSide far = new FarSide("相册机").trusted(0);
        // A 5000-byte file fits in one 64 KiB chunk and must come back as an ok result.
        assertTrue(far.send("b1", file, bytes(5000)).getBoolean("ok"));
        far.out.writeJson(Protocol.T_TEXT, new JSONObject().put("msgId", "t1").put("text", "复制我"));
        // Waiting for the text's ack means both messages are stored before the chat opens.
        far.expect(Protocol.T_TEXT_ACK);
        return far;
    }

    @Test public void bubbleActions() throws Exception {
        FarSide far = sender("笔记.txt");
        // Where the received file is expected on disk, under the name it was offered with.
        File got = new File(StorageUtil.downloadDir(app), "笔记.txt");
        ChatActivity chat = chat(far.id);
        // The host's part: an installed app that views text.
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        // Registers an activity for ACTION_VIEW of text/plain, so a viewer exists when the file
        // bubble is tapped.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);

        // A tap on the file bubble has to start a chooser that wraps a VIEW intent.
        press(chat, 0, false);
        Intent chooser = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The VIEW intent points at a content URI from the app's file provider, with the file name
        // percent-encoded in its path.
        assertEquals("content://com.prinerel.lanmesh.files/received/%E7%AC%94%E8%AE%B0.txt", view.getDataString());
        // The chosen app can only read the file if the read grant flag is set.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // No file manager is registered, so asking to locate the file falls back to a toast that
        // carries its absolute path.
        press(chat, 0, true);
        dialog().findViewById(R.id.dlg_file_locate).performClick();
        assertEquals("没有可用的文件管理器，路径：" + got.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        press(chat, 0, true);
        // Deleting needs the confirm button. Afterwards the file is gone from disk and from the
        // store, and the text moves up to row 0.
        dialog().findViewById(R.id.dlg_file_delete).performClick();
        click("删除");
        assertFalse(got.exists());
        assertEquals(1, core().messages.load(far.id).size());
        assertEquals("复制我", text(row(chat, R.id.list_messages, 0), R.id.msg_body));

        // A long press on the text offers copy, which puts the body on the system clipboard.
        press(chat, 0, true);
        click("复制");
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("复制我", cm.getPrimaryClip().getItemAt(0).getText().toString());
        // Deleting the last message leaves both the store and the adapter empty.
        press(chat, 0, true);
        click("删除");
        assertTrue(core().messages.load(far.id).isEmpty());
        assertEquals(0, ((ListView) chat.findViewById(R.id.list_messages)).getAdapter().getCount());
    }

    /**
     * Untrusting first makes the menu offer trust. Each choice updates the prefs and the status
     * line at once, and clearing the chat after confirmation also deletes the received file.
     */
    @Test public void chatMenuTrustsUntrustsAndClearsWithFiles() throws Exception {
        FarSide far = sender("清理.bin");
        core().prefs.untrust(far.id);
        ChatActivity chat = chat(far.id);
        chat.findViewById(R.id.btn_chat_menu).performClick();
        click("信任该设备");
        assertTrue(core().prefs.isTrusted(far.id));
        assertFalse(text(chat.getWindow().getDecorView(), R.id.tv_status).contains("未信任"));
        chat.findViewById(R.id.btn_chat_menu).performClick();
        click("已信任该设备（点击取消信任）");
        assertFalse(core().prefs.isTrusted(far.id));
        assertTrue(text(chat.getWindow().getDecorView(), R.id.tv_status).endsWith("未信任"));

        chat.findViewById(R.id.btn_chat_menu).performClick();
        click("清空聊天记录");
        click("清空");
        assertTrue(core().messages.load(far.id).isEmpty());
        assertFalse(new File(StorageUtil.downloadDir(app), "清理.bin").exists());
        assertEquals(0, ((ListView) chat.findViewById(R.id.list_messages)).getAdapter().getCount());
    }

    @Test public void oldConversationOpensFromLastKnownAddress() throws Exception {
        // This peer listens and answers one text, so the device has an address to dial back to
        // later.
        FarSide far = new FarSide("旧友");
        int fp = far.listen(FarSide::answerText);
        // Advertises the listening port in HELLO, then hangs up so that only the stored address
        // remains.
        far.trusted(fp).socket.close();
        // The app restarts: the device is no longer listed.
        sc.destroy();
        // A restart: a new service and a new app core, with the peer no longer connected.
        sc = FarSide.device();
        ChatActivity chat = chat(far.id);
        // The title falls back to the short id.
        assertEquals(far.shortId(), text(chat.getWindow().getDecorView(), R.id.tv_peer_name));
        chat.findViewById(R.id.btn_chat_menu).performClick();
        // The menu dialog still shows the last known address, with the listening port.
        assertTrue(FarSide.dialogSays("地址：127.0.0.1:" + fp + "\n"));
        dialog().dismiss();
        ((EditText) chat.findViewById(R.id.et_input)).setText("还记得我吗");
        chat.findViewById(R.id.btn_send).performClick();
        // Sending has to reach the far side through that stored address and be marked sent.
        until("sent", () -> "sent".equals(core().messages.load(far.id).get(0).status));
        assertEquals("还记得我吗", far.lastText);
    }
}
