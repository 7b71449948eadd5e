/*
 * Checks what happens when FarSide, acting as a remote device with an unknown id, connects. The
 * connection gets TRUST_REQUEST and a dialog opens on the screen in front, and the user's choice
 * decides whether HELLO_ACK or TRUST_DENIED follows. Allow and deny are stored in prefs and apply
 * to later dials, while a prompt left unanswered until the wait ends is refused without storing
 * anything. Each test gets a fresh service in up and loses it in down, and asks is the shared step
 * of dialing and waiting for the prompt.
 */
package com.prinerel.lanmesh;

import static com.prinerel.lanmesh.FarSide.click;
import static com.prinerel.lanmesh.FarSide.core;
import static com.prinerel.lanmesh.FarSide.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.prinerel.lanmesh.net.NetService;
import com.prinerel.lanmesh.net.Protocol;
import com.prinerel.lanmesh.ui.ChatActivity;
import com.prinerel.lanmesh.ui.MainActivity;

import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Job 5: an unknown device's connection asks the user (main or chat screen): allow, deny, no answer. */
@RunWith(RobolectricTestRunner.class)
public class TrustTest {
    private ServiceController<NetService> sc;
    private int port;

    /**
     * sc is kept so that down can destroy the service and so that the timeout test can reach
     * pendingTrustFor on it.
     */
    @Before public void up() throws Exception { sc = FarSide.device(); port = sc.get().getPort(); }
    @After public void down() { sc.destroy(); }

    /** Dials as far, sees TRUST_REQUEST and waits for the dialog naming far. */
    private FarSide asks(FarSide far) throws Exception {
        far.dial(port, 0).expect(Protocol.T_TRUST_REQUEST);
        // The dialog must hold the nick, then 」（, then the short id, so a prompt for another
        // device does not satisfy the wait.
        until("trust dialog for " + far.nick, () -> FarSide.dialogSays(far.nick + "」（" + far.shortId()));
        return far;
    }

    @Test public void mainScreenAllowIsRememberedDenyRefusesFromThenOn() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        FarSide a = asks(new FarSide("甲"));
        click("允许");
        a.expect(Protocol.T_HELLO_ACK);
        assertTrue(core().prefs.isTrusted(a.id));
        // A second dial from the same id gets HELLO_ACK straight away with no prompt, which shows
        // that the allow was stored rather than applied once.
        a.dial(port, 0).expect(Protocol.T_HELLO_ACK);

        FarSide b = asks(new FarSide("乙"));
        click("拒绝");
        assertEquals("对方拒绝", b.expect(Protocol.T_TRUST_DENIED).getString("reason"));
        // The two reasons differ. 对方拒绝 answers the connection refused in the dialog, and 已被拒绝
        // answers a later dial from an id already denied, without a new prompt.
        assertEquals("已被拒绝", b.dial(port, 0).expect(Protocol.T_TRUST_DENIED).getString("reason"));
        assertTrue(core().prefs.isDenied(b.id));
        assertFalse(core().prefs.isTrusted(b.id));
    }

    @Test public void openChatAsksTooAndAPromptClosedWithBackLetsTheNextShow() throws Exception {
        FarSide c = new FarSide("丙");
        Robolectric.buildActivity(ChatActivity.class,
                new Intent().putExtra(ChatActivity.EXTRA_PEER_ID, "someone-else-1234")).setup();
        asks(new FarSide("戊"));
        // The open chat is with another peer id, yet the prompt for 戊 still shows there. Closing
        // it with back leaves it unanswered, and asks(c) then proves that a second prompt can
        // still appear.
        FarSide.dialog().onBackPressed();
        asks(c);
        click("允许");
        c.expect(Protocol.T_HELLO_ACK);
        assertTrue(core().prefs.isTrusted(c.id));
    }

    @Test public void noAnswerTimesOutAndAsksAgainNextTime() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        FarSide d = asks(new FarSide("丁"));
        FarSide.dialog().onBackPressed();
        // The 60 s wait ends as the latch's await(60 s) returning with no answer given.
        ((CountDownLatch) FarSide.field(sc.get().pendingTrustFor(d.id), "latch")).countDown();
        assertEquals("对方拒绝", d.expect(Protocol.T_TRUST_DENIED).getString("reason"));
        until("timeout toast", () -> ("信任确认超时，已断开 丁").equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(core().prefs.isTrusted(d.id) || core().prefs.isDenied(d.id));
        // Since the timeout stored neither trust nor denial, a new dial from d raises the prompt
        // again.
        asks(d);
    }
}
