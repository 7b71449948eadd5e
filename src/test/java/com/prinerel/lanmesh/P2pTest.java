/*
 * Drives MainActivity's peer-to-peer page against a second WebRtcSession run by the test, so both
 * ends of a real connection exchange codes through the page's dialogs. Each test resets the
 * P2pManager singleton and builds the activity. It then works through button clicks, the code
 * dialog and the sheet that takes a code by paste or scan. Waiting happens in until, which pumps
 * the main looper, because the page's callbacks are posted there and Robolectric runs them only
 * when the looper is idled.
 */
package com.prinerel.lanmesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.prinerel.lanmesh.net.P2pManager;
import com.prinerel.lanmesh.net.P2pSignal;
import com.prinerel.lanmesh.net.WebRtcSession;
import com.prinerel.lanmesh.ui.MainActivity;
import com.prinerel.lanmesh.ui.QrScanActivity;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class P2pTest {

    /** The far side: a second WebRtcSession driven by the test. */
    static class Far implements WebRtcSession.Callback {
        /**
         * The far end's session; tearDown closes it after the page's manager.
         */
        final WebRtcSession s = new WebRtcSession();
        /**
         * Volatile because the session's callbacks may arrive on another thread while until polls
         * these fields.
         */
        volatile P2pSignal signal;
        volatile boolean connected;
        volatile String text;
        public void onLocalSignal(P2pSignal sig) { signal = sig; }
        public void onCountdown(int sec) {}
        public void onConnected() { connected = true; }
        /**
         * Records frame type and UTF-8 payload as type:text, so one string checks both.
         */
        public void onFrame(int type, byte[] p) { text = type + ":" + new String(p, StandardCharsets.UTF_8); }
        public void onError(String m) {}
        public void onClosed(String r) {}
    }

    private ActivityController<MainActivity> ac;
    private MainActivity a;
    private final Far far = new Far();

    @Before public void setUp() {
        // P2pManager is a process singleton; each test starts from a fresh one.
        ReflectionHelpers.setStaticField(P2pManager.class, "inst", null);
        ac = Robolectric.buildActivity(MainActivity.class).setup();
        a = ac.get();
    }

    /**
     * Closes the page's manager and the far session before destroying the activity, so no
     * connection outlives the test.
     */
    @After public void tearDown() {
        P2pManager.get(a).close();
        far.s.close();
        ac.pause().stop().destroy();
    }

    /**
     * Polls c for up to 30 s of real time, idling the main looper between tries so posted
     * callbacks and UI updates run; fails the test on timeout.
     */
    static void until(Callable<Boolean> c) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!c.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The latest dialog_signal once the page shows one; its title and code. */
    private Dialog signalDialog(String title) throws Exception {
        // Waits for the latest dialog to be showing and to hold the code view, so a sheet or other
        // dialog does not satisfy it.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dlg_sig_code) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) d.findViewById(R.id.dlg_sig_title)).getText().toString());
        assertEquals(P2pManager.get(a).localCode(), ((TextView) d.findViewById(R.id.dlg_sig_code)).getText().toString());
        return d;
    }

    /** btn → sheet → paste into Ui.input, or scan (the camera's part: the scan page returns the code). */
    private void enterCode(int btn, boolean scan, String code) {
        a.findViewById(btn).performClick();
        // The sheet's content holds one container whose first item is paste and second is scan;
        // the index choice depends on that layout.
        ViewGroup content = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(scan ? 1 : 0).performClick();
        if (scan) {
            ShadowActivity sa = shadowOf(a);
            // The scan item must have started QrScanActivity for a result; the test then returns
            // the code itself under the zxing RESULT extra.
            Intent req = sa.getNextStartedActivityForResult().intent;
            assertEquals(QrScanActivity.class.getName(), req.getComponent().getClassName());
            sa.receiveResult(req, Activity.RESULT_OK,
                    new Intent().putExtra(com.google.zxing.client.android.Intents.Scan.RESULT, code));
        } else {
            // Paste path: the latest dialog is now the input dialog opened by the sheet item.
            Dialog d = ShadowDialog.getLatestDialog();
            ((EditText) d.findViewById(R.id.dlg_input)).setText(code);
            d.findViewById(R.id.dlg_primary).performClick();
        }
    }

    @Test public void availabilityShownRetriedAndVersionGated() throws Exception {
        // The availability line ends with the OK text once the check finishes.
        until(() -> text(R.id.tv_api).endsWith(a.getString(R.string.p2p_ok)));
        a.findViewById(R.id.btn_p2p_retry).performClick();
        assertTrue(text(R.id.tv_api).endsWith(a.getString(R.string.p2p_checking)));
        until(() -> text(R.id.tv_api).endsWith(a.getString(R.string.p2p_ok)));
        // Below Android 5.0 the offer is refused with an alert.
        int sdk = Build.VERSION.SDK_INT;
        // Reports API 19; restored in finally so later code and tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        try {
            a.findViewById(R.id.btn_p2p_offer).performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The refusal is an alert with the low-version title, and the manager never leaves idle.
        assertEquals(a.getString(R.string.p2p_low_version_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dlg_title)).getText().toString());
        assertEquals(P2pManager.ST_IDLE, P2pManager.get(a).state());
    }

    @Test public void inviteAnswerChatBothWaysAndClose() throws Exception {
        a.findViewById(R.id.btn_p2p_offer).performClick();
        Dialog d = signalDialog("我的邀请码");
        String code = P2pManager.get(a).localCode();
        // The QR on the dialog decodes back to the code.
        Bitmap bmp = ((BitmapDrawable) ((ImageView) d.findViewById(R.id.dlg_sig_qr)).getDrawable()).getBitmap();
        // Reads the QR bitmap's pixels and decodes them with zxing; the text must equal the invite
        // code.
        int[] px = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        assertEquals(code, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), px)))).getText());
        d.findViewById(R.id.dlg_sig_copy).performClick();
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, cm.getPrimaryClip().getItemAt(0).getText().toString());
        d.findViewById(R.id.dlg_sig_close).performClick();
        assertFalse(d.isShowing());
        // Show-code opens the dialog as a new instance, not the closed one.
        a.findViewById(R.id.btn_p2p_show_code).performClick();
        assertTrue(signalDialog("我的邀请码") != d);

        // The far side accepts the invite; its answer arrives through onLocalSignal.
        far.s.acceptOffer(RuntimeEnvironment.getApplication(), code, far);
        until(() -> far.signal != null);
        // The answer is pasted back into the page, which completes the handshake.
        enterCode(R.id.btn_p2p_answer, false, far.signal.encode());
        View bar = a.findViewById(R.id.p2p_send_bar);
        // Connection must show on both ends: the far flag and the page's send bar.
        until(() -> far.connected && bar.getVisibility() == View.VISIBLE);
        assertTrue(text(R.id.tv_p2p_state).startsWith("已连接"));

        ((EditText) a.findViewById(R.id.et_p2p_text)).setText("你好");
        a.findViewById(R.id.btn_p2p_send).performClick();
        until(() -> far.text != null);
        // Frame type 3 carries the chat text as a JSON text field.
        assertTrue(far.text, far.text.startsWith("3:") && far.text.contains("\"text\":\"你好\""));
        assertTrue(far.s.sendText("hi"));
        // Incoming text is logged with the peer prefix, the own message with the self prefix.
        until(() -> text(R.id.tv_p2p_log).contains("对方: hi"));
        assertTrue(text(R.id.tv_p2p_log).contains("我: 你好"));

        a.findViewById(R.id.btn_p2p_clear_log).performClick();
        assertEquals("", text(R.id.tv_p2p_log));
        a.findViewById(R.id.btn_p2p_close).performClick();
        // Close returns the state to not connected and hides the send bar.
        until(() -> text(R.id.tv_p2p_state).equals("未连接") && bar.getVisibility() == View.GONE);
    }

    @Test public void joinScannedOfferGivesAnswerAndConnects() throws Exception {
        // Here the far side makes the offer, it enters by scan, and the page answers.
        far.s.startOffer(RuntimeEnvironment.getApplication(), far);
        until(() -> far.signal != null);
        enterCode(R.id.btn_p2p_join, true, far.signal.encode());
        signalDialog("我的应答码");
        // Applying the page's answer code on the far side completes the connection.
        far.s.applyAnswer(P2pManager.get(a).localCode());
        until(() -> far.connected && text(R.id.tv_p2p_state).startsWith("已连接"));
    }

    @Test public void badCodesCountdownAndTimeoutReachThePage() throws Exception {
        a.findViewById(R.id.btn_p2p_offer).performClick();
        signalDialog("我的邀请码");
        // A scanned string that is no code puts the answer-code failure text in the state line.
        enterCode(R.id.btn_p2p_answer, true, "garbage!");
        until(() -> text(R.id.tv_p2p_state).equals("失败：应答码无效或已损坏"));

        // An answer code given to join is refused.
        StringBuilder sdp = new StringBuilder("v=0");
        while (sdp.length() < 60) sdp.append("\r\na=x");
        // The SDP is padded past 60 characters, yet join refuses the code as an invalid invite
        // because it is an answer.
        enterCode(R.id.btn_p2p_join, false, new P2pSignal(P2pSignal.TYPE_ANSWER, sdp.toString()).encode());
        until(() -> text(R.id.tv_p2p_state).equals("失败：邀请码无效或已损坏"));

        a.findViewById(R.id.btn_p2p_offer).performClick();
        signalDialog("我的邀请码");
        // A new offer starts the countdown, logged at once.
        assertTrue(text(R.id.tv_p2p_log).contains("[倒计时] 剩余 "));
        // Moves the looper clock 61 s, past the 60 s limit named in the failure text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(text(R.id.tv_p2p_state).startsWith("失败：60 秒内未能建立 P2P 连接"));
        // An answer arriving after the timeout ends in an error as well.
        enterCode(R.id.btn_p2p_answer, false, "late");
        until(() -> text(R.id.tv_p2p_state).equals("失败：会话已关闭"));
    }
}
