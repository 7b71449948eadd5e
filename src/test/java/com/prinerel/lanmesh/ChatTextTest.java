/*
 * Robolectric tests of text messages in both directions between ChatActivity and a FarSide peer.
 * They cover the sending and sent states of a bubble, storing, showing and notifying an incoming
 * text, keeping it across a service restart, catching up after the screen was paused, and the ways
 * a send is refused or fails.
 */
package com.prinerel.lanmesh;

import static com.prinerel.lanmesh.FarSide.chat;
import static com.prinerel.lanmesh.FarSide.core;
import static com.prinerel.lanmesh.FarSide.row;
import static com.prinerel.lanmesh.FarSide.text;
import static com.prinerel.lanmesh.FarSide.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.prinerel.lanmesh.model.ChatMessage;
import com.prinerel.lanmesh.net.NetService;
import com.prinerel.lanmesh.net.Protocol;
import com.prinerel.lanmesh.ui.ChatActivity;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Job 8: text both ways between the chat screen and a far device. */
@RunWith(RobolectricTestRunner.class)
public class ChatTextTest {
    private ServiceController<NetService> sc;

    @Before public void up() throws Exception { sc = FarSide.device(); }
    @After public void down() { sc.destroy(); }

    /**
     * The meta line of the last bubble, drawn fresh through the adapter so it reflects the current
     * data.
     */
    private static String meta(ChatActivity chat) { return text(row(chat, R.id.list_messages, -1), R.id.msg_meta); }

    /**
     * Types into the input box and taps send, as the user would.
     */
    private static void send(ChatActivity chat, String s) {
        ((EditText) chat.findViewById(R.id.et_input)).setText(s);
        chat.findViewById(R.id.btn_send).performClick();
    }

    @Test public void sentTextShowsSendingThenSent() throws Exception {
        FarSide far = new FarSide("文本机");
        // The latch keeps the far side from answering, so the sending state can be seen.
        far.hold = new CountDownLatch(1);
        int fp = far.listen(f -> {
            f.hold.await();
            f.answerText();
        });
        // Registers the peer by hand with the far side's listening port, so the device has
        // somewhere to dial.
        core().peers.upsert(far.id, far.nick, "127.0.0.1", fp, "manual");
        ChatActivity chat = chat(far.id);
        send(chat, "你好");
        // Checked right after the tap, while the far side is still held.
        assertTrue(meta(chat).endsWith("发送中…"));
        far.hold.countDown();
        // Waits for the stored status first, then for the redrawn bubble to lose its status note.
        until("sent", () -> "sent".equals(core().messages.load(far.id).get(0).status));
        until("bubble sent", () -> !meta(chat).contains("发送"));
        assertEquals("你好", far.lastText);
    }

    @Test public void receivedTextIsStoredShownNotifiedAndKeptAfterRestart() throws Exception {
        FarSide far = new FarSide("远端");
        // The chat is open before the far side connects, so the text arrives live.
        ChatActivity chat = chat(far.id);
        far.trusted(0);
        far.out.writeJson(Protocol.T_TEXT, new JSONObject().put("msgId", "m-1").put("text", "来自远端").put("timestamp", 1000));
        JSONObject ack = far.expect(Protocol.T_TEXT_ACK);
        // The ack has to echo the sender's msgId and report ok.
        assertTrue(ack.getBoolean("ok") && "m-1".equals(ack.getString("msgId")));
        until("shown", () -> chat.findViewById(R.id.list_messages) != null
                && "来自远端".equals(text(row(chat, R.id.list_messages, -1), R.id.msg_body)));
        // A notification is also expected, titled as new message, with the nickname and the text.
        assertEquals("远端：来自远端", FarSide.notified("新消息"));

        sc.destroy();
        // After a restart the message is still stored as incoming and a newly opened chat shows
        // it.
        sc = FarSide.device();
        ChatMessage m = core().messages.load(far.id).get(0);
        assertEquals("in", m.direction);
        assertEquals("来自远端", text(row(chat(far.id), R.id.list_messages, 0), R.id.msg_body));
    }

    @Test public void textArrivingWhileTheChatIsPausedShowsOnReturn() throws Exception {
        FarSide far = new FarSide("锁屏机").trusted(0);
        ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class,
                new Intent().putExtra(ChatActivity.EXTRA_PEER_ID, far.id)).setup().pause();
        far.out.writeJson(Protocol.T_TEXT, new JSONObject().put("msgId", "p-1").put("text", "锁屏时到达"));
        far.expect(Protocol.T_TEXT_ACK);
        c.resume();
        // On resume the list holds exactly the one message.
        assertEquals(1, ((ListView) c.get().findViewById(R.id.list_messages)).getAdapter().getCount());
        assertEquals("锁屏时到达", text(row(c.get(), R.id.list_messages, -1), R.id.msg_body));
    }

    @Test public void refusalsAndFailures() throws Exception {
        // The port of a server socket that is already closed, so dialling it is refused.
        ServerSocket gone = new ServerSocket(0);
        gone.close();
        FarSide far = new FarSide("离开机");
        core().peers.upsert(far.id, far.nick, "127.0.0.1", gone.getLocalPort(), "manual");
        ChatActivity chat = chat(far.id);

        // 4001 characters is one over the limit, so the send is refused with a toast and nothing
        // is stored.
        send(chat, "长".repeat(4001));
        assertEquals("消息过长，最多 4000 字", ShadowToast.getTextOfLatestToast());
        assertTrue(core().messages.load(far.id).isEmpty());

        send(chat, "还在吗");
        // The refusal shows in the bubble and in a toast.
        until("failed", () -> meta(chat).endsWith("发送失败：Connection refused")
                && "发送失败：Connection refused".equals(ShadowToast.getTextOfLatestToast()));

        // With the service destroyed, a send fails at once and is still stored, after the earlier
        // message, as failed.
        sc.destroy();
        send(chat, "服务呢");
        assertTrue(meta(chat).endsWith("发送失败：服务未启动"));
        assertEquals("failed", core().messages.load(far.id).get(1).status);
    }
}
