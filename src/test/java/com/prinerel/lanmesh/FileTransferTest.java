/*
 * Drives the app's file transfer end to end against a scripted far device, in both directions: the
 * app sends picked files and its own package, and it receives files offered over a trusted
 * connection. Each test starts the network service in setUp through FarSide.device() and destroys
 * it afterwards. Sending tests build a receiving far side and a chat with it, then steer timing
 * through the far side's hold latch, its dropAfter and its answerAfter. Receiving tests script
 * offers and chunks by hand and check the reply, the file on disk and the stored message. The
 * checks read only what the user sees: bubble status, notifications, toasts and dialogs.
 */
package com.prinerel.lanmesh;

import static com.prinerel.lanmesh.FarSide.bytes;
import static com.prinerel.lanmesh.FarSide.chat;
import static com.prinerel.lanmesh.FarSide.click;
import static com.prinerel.lanmesh.FarSide.core;
import static com.prinerel.lanmesh.FarSide.press;
import static com.prinerel.lanmesh.FarSide.row;
import static com.prinerel.lanmesh.FarSide.text;
import static com.prinerel.lanmesh.FarSide.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.View;

import androidx.core.content.FileProvider;

import com.prinerel.lanmesh.core.StorageUtil;
import com.prinerel.lanmesh.core.Util;
import com.prinerel.lanmesh.net.NetService;
import com.prinerel.lanmesh.net.Protocol;
import com.prinerel.lanmesh.ui.ChatActivity;
import com.prinerel.lanmesh.ui.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9–11: files both ways, resume, refusals, asking the user, sending the app's own package. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
    /**
     * The Robolectric application, used to build storage paths, FileProvider URIs and the shadow
     * content resolver.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The running NetService; tests reach into it for its active transfer jobs and its
     * pendingFiles map.
     */
    private ServiceController<NetService> sc;

    @Before public void up() throws Exception { sc = FarSide.device(); }
    @After public void down() { sc.destroy(); }

    /**
     * A far side that receives files (holding after the first chunk; a second offer of a file is
     * accepted with the chunks it holds), and a chat with it, its attach sheet open.
     */
    private ChatActivity chatWithReceiver(FarSide far) throws Exception {
        // A fresh latch of one per chat, so the far side pauses after its first chunk until a test
        // counts it down.
        far.hold = new CountDownLatch(1);
        // On each offer the listener gathers the chunk indices it already holds into a BitSet and
        // answers with it, so a repeated offer is told to skip those chunks.
        int fp = far.listen(f -> {
            BitSet have = new BitSet();
            f.chunks.forEach(have::set);
            f.receiveFile(have);
        });
        // The receiver is registered by hand at loopback and its listening port, so no discovery
        // is needed before chatting.
        core().peers.upsert(far.id, far.nick, "127.0.0.1", fp, "manual");
        ChatActivity chat = chat(far.id);
        // Opening the attach sheet is required before click() can find the sheet's items in pick()
        // and in the installer tests.
        chat.findViewById(R.id.btn_more).performClick();
        return chat;
    }

    /** Set when a picked document is read on the main thread. */
    private volatile boolean readOnMain;

    /**
     * Picks a file with these bytes from the attach sheet, as the system's picker hands it back. The
     * host's part: its provider streams it in pieces of at most 8 KiB, as a pipe does.
     */
    private void pick(ChatActivity chat, String name, byte[] data) throws Exception {
        click("选择文件");
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // The bytes go to a real file under the download directory because FileProvider only maps
        // files below its configured paths; the file's content is never read back through that
        // path.
        File f = new File(StorageUtil.downloadDir(app), name);
        Files.write(f.toPath(), data);
        Uri uri = FileProvider.getUriForFile(app, "com.prinerel.lanmesh.files", f);
        // Reads through this URI come from the supplier, so the app sees the data in reads of at
        // most 8192 bytes, and any read made on the main looper sets readOnMain.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new FilterInputStream(new ByteArrayInputStream(data)) {
            @Override public int read(byte[] b, int off, int len) throws IOException {
                readOnMain |= Looper.getMainLooper().isCurrentThread();
                return super.read(b, off, Math.min(len, 8192));
            }
        });
        // Hands the picked URI back to the chat exactly as a completed ACTION_OPEN_DOCUMENT
        // result.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /**
     * Status text of the newest bubble (row -1), which the tests poll to tell progress, failure,
     * cancel and completion apart.
     */
    private static String bubbleStatus(ChatActivity chat) { return text(row(chat, R.id.list_messages, -1), R.id.msg_file_status); }

    @Test public void pickedFileGoesOutWithProgress() throws Exception {
        FarSide far = new FarSide("收件机");
        ChatActivity chat = chatWithReceiver(far);
        byte[] data = bytes(300000);
        pick(chat, "照片.bin", data);

        // The far side is still holding after chunk 0, so the transfer has to stay in progress
        // until the notification shows up.
        until("progress", () -> FarSide.notified("文件传输") != null);
        View b = row(chat, R.id.list_messages, -1);
        assertEquals("照片.bin", text(b, R.id.msg_file_name));
        // A live status reads as a whole percentage, a separator and a rate per second, for
        // example "33% · 1.2 MB/s".
        assertTrue(text(b, R.id.msg_file_status).matches("\\d+% · .*/s"));
        assertEquals(View.VISIBLE, b.findViewById(R.id.msg_progress).getVisibility());
        assertTrue(FarSide.notified("文件传输").startsWith("照片.bin · "));
        far.hold.countDown();
        until("done", () -> "已完成".equals(bubbleStatus(chat)));
        until("sent toast", () -> "已发送 照片.bin".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(data, far.received);
        // With the 131072-byte chunks used by the sender, 300000 bytes make ceil(300000 / 131072)
        // = 3 chunks, indices 0 to 2.
        assertEquals("[0, 1, 2]", far.chunks.toString());
    }

    @Test public void unwritableFolderSendsFromACopyMadeOffTheMainThread() throws Exception {
        // The save folder points at a tree whose provider is not registered, so the folder cannot
        // be written.
        core().prefs.setSaveTreeUri(DocumentsContract.buildTreeDocumentUri("org.example.gone", "Download").toString());
        FarSide far = new FarSide("备份机");
        ChatActivity chat = chatWithReceiver(far);
        // Clearing the latch lets the far side take every chunk without pausing.
        far.hold = null;
        byte[] data = bytes(200000);
        pick(chat, "备份.bin", data);
        until("done", () -> "已完成".equals(bubbleStatus(chat)));
        assertArrayEquals(data, far.received);
        // The picked stream must only ever be read on a background thread, even on the path that
        // copies the file first.
        assertFalse(readOnMain);
    }

    @Test public void failedSendIsSentAgainFromTheBubbleAndResumes() throws Exception {
        FarSide far = new FarSide("续发机");
        ChatActivity chat = chatWithReceiver(far);
        far.hold = null;
        // The far side breaks the connection after two chunks, so the first attempt has to end in
        // failure.
        far.dropAfter = 2;
        // 5 × 131072 − 1000 = 654360 bytes, which is five chunks with a short last one; after the
        // drop, chunks 0 and 1 are already held.
        byte[] data = bytes(5 * 131072 - 1000);
        pick(chat, "续发.bin", data);
        until("failed", () -> bubbleStatus(chat).startsWith("失败："));
        until("progress notification cleared", () -> {
            // Each poll advances the main looper by one second so any delayed removal of the
            // notification gets to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return FarSide.notified("文件传输") == null;
        });
        // Long-pressing the failed bubble offers to send it again, confirmed through the dialog's
        // primary button.
        press(chat, -1, true);
        assertTrue(FarSide.dialogSays("重新发送 续发.bin"));
        FarSide.dialog().findViewById(R.id.dlg_primary).performClick();
        until("done", () -> "已完成".equals(bubbleStatus(chat)));
        // The retry repeats the same offer, so the far side recognises the file and reports the
        // chunks it already has.
        assertEquals(far.offered.get(0), far.offered.get(1));
        assertEquals("[0, 1, 2, 3, 4]", far.chunks.toString());
        // The second connection carries only chunks 2 to 4, so what the far side received on it
        // starts at byte 2 × 131072 = 262144.
        assertArrayEquals(Arrays.copyOfRange(data, 2 * 131072, data.length), far.received);
    }

    @Test public void senderWaitsWhileTheFarUserAnswersTheFilePrompt() throws Exception {
        FarSide far = new FarSide("慢答机");
        ChatActivity chat = chatWithReceiver(far);
        far.hold = null;
        // The far side waits 16000 ms before answering the offer, and the sender must wait that
        // long rather than give up.
        far.answerAfter = 16000;
        pick(chat, "慢答.bin", bytes(1000));
        until("offered", () -> !far.offered.isEmpty());
        until("done", () -> "已完成".equals(bubbleStatus(chat)));
    }

    @Test public void runningSendIsStoppedFromTheBubble() throws Exception {
        // A 2,000,000-byte package spans many chunks, so the send is still running when it is
        // stopped.
        FarSide.installed(bytes(2000000));
        FarSide far = new FarSide("停发机");
        ChatActivity chat = chatWithReceiver(far);
        click("发送本应用安装包");
        until("first chunk", () -> !far.chunks.isEmpty());
        press(chat, -1, true);
        click("确定");
        // Releasing the hold after the cancel lets the sending job notice the stop and finish.
        far.hold.countDown();
        until("sender ends", () -> sc.get().transfers().activeJobs().isEmpty());
        assertEquals("已取消", bubbleStatus(chat));
        // A stop the user asked for must not be shown as a failed send.
        assertFalse(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("发送失败"));
        assertEquals("cancelled", core().messages.load(far.id).get(0).status);
        // The far side never received a complete file.
        assertEquals(null, far.received);
    }

    @Test public void installerSendsTheAppsOwnPackage() throws Exception {
        byte[] apk = bytes(150000);
        FarSide.installed(apk);
        FarSide far = new FarSide("装机");
        ChatActivity chat = chatWithReceiver(far);
        click("发送本应用安装包");
        until("first chunk", () -> !far.chunks.isEmpty());
        // With 150000 bytes there is a second chunk, and the hold keeps it back until this
        // release.
        far.hold.countDown();
        until("done", () -> "已完成".equals(bubbleStatus(chat)));
        // The outgoing name comes from the app and its version rather than from the installed
        // file.
        assertEquals("LinkMesh-1.1.0.apk", text(row(chat, R.id.list_messages, -1), R.id.msg_file_name));
        assertArrayEquals(apk, far.received);
    }

    @Test public void receivedFileLandsUnderAUniqueNameWithItsHashChecked() throws Exception {
        FarSide far = new FarSide("发件机").trusted(0);
        byte[] data = bytes(200000);
        // The same name sent twice: the second copy must not overwrite the first.
        JSONObject r1 = far.send("f1", "报告.txt", data);
        JSONObject r2 = far.send("f2", "报告.txt", data);
        String sha = Util.sha256(new ByteArrayInputStream(data));
        assertTrue(r1.getBoolean("ok") && r2.getBoolean("ok"));
        assertEquals(sha, r1.getString("sha256"));
        File dir = StorageUtil.downloadDir(app);
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "报告.txt").toPath()));
        // The clash is resolved by putting " (1)" before the extension, so "报告.txt" becomes "报告
        // (1).txt".
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "报告 (1).txt").toPath()));
        // Received files are stored as messages with the id "file-" plus the fileId, and localPath
        // records the de-duplicated path.
        assertEquals(new File(dir, "报告 (1).txt").getAbsolutePath(), core().messages.find(far.id, "file-f2").localPath);
    }

    /**
     * The host's part: the phone's storage behind a picked folder, answering what DocumentFile and
     * ContentResolver ask on this path. A plain ContentProvider, as Robolectric's ContentResolver hands
     * a DocumentsProvider the pre-O query form, which DocumentsProvider refuses.
     */
    public static class Folder extends ContentProvider {
        /**
         * Root on local disk for the simulated storage; document ids are resolved as paths below
         * it.
         */
        File base;
        @Override public boolean onCreate() { base = new File(getContext().getCacheDir(), "phone"); return true; }
        private File file(Uri u) { return new File(base, DocumentsContract.getDocumentId(u)); }
        /**
         * Returns one row for any URI and ignores the selection; MatrixCursor's add by column name
         * drops values whose column is not in the projection.
         */
        @Override public Cursor query(Uri u, String[] projection, String sel, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            // Every entry, file or folder, reports that it supports both create and write, so the
            // app treats the picked folder as writable.
            c.newRow().add(Document.COLUMN_MIME_TYPE, file(u).isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                    .add(Document.COLUMN_FLAGS, Document.FLAG_DIR_SUPPORTS_CREATE | Document.FLAG_SUPPORTS_WRITE);
            return c;
        }
        /** DocumentsContract.createDocument (the file is made when first opened for writing) and deleteDocument. */
        @Override public Bundle call(String method, String arg, Bundle in) {
            // For a create call this extra is the parent folder's URI; for a delete it is the
            // document's own URI.
            Uri parent = in.getParcelable(DocumentsContract.EXTRA_URI);
            // The method name is matched by suffix, and every other call is handled as a create.
            if (method.endsWith("deleteDocument")) {
                file(parent).delete();
                return null;
            }
            Bundle out = new Bundle();
            // The new child's id is the parent id, a slash and the display name, so "Download"
            // plus "相册.jpg" becomes "Download/相册.jpg".
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent,
                    DocumentsContract.getDocumentId(parent) + "/" + in.getString(Document.COLUMN_DISPLAY_NAME)));
            return out;
        }
        @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
            // parseMode turns a "w" mode into create-and-truncate, which is the point at which a
            // created document first appears on disk.
            return ParcelFileDescriptor.open(file(u), ParcelFileDescriptor.parseMode(mode));
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test public void receivedFileMovesIntoThePickedFolder() throws Exception {
        // Installed under the system's external storage authority so that a tree URI for
        // "Download" resolves here.
        Folder phone = Robolectric.setupContentProvider(Folder.class, "com.android.externalstorage.documents");
        assertTrue(new File(phone.base, "Download").mkdirs());
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "Download");
        core().prefs.setSaveTreeUri(tree.toString());

        FarSide far = new FarSide("存件机").trusted(0);
        byte[] data = bytes(100000);
        JSONObject r = far.send("t1", "相册.jpg", data);
        assertTrue(r.getBoolean("ok"));
        assertEquals(Util.sha256(new ByteArrayInputStream(data)), r.getString("sha256"));
        assertArrayEquals(data, Files.readAllBytes(new File(phone.base, "Download/相册.jpg").toPath()));
        // The file moves to the picked folder and leaves no copy in the app's own download
        // directory.
        assertFalse(new File(StorageUtil.downloadDir(app), "相册.jpg").exists());
        // For a file in a folder, localPath holds the document URI inside the tree rather than a
        // file path.
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, "Download/相册.jpg").toString(),
                core().messages.find(far.id, "file-t1").localPath);

        // Deleting the bubble's file, and clearing the chat with its files, remove them from the folder.
        assertTrue(far.send("t2", "相册2.jpg", data).getBoolean("ok"));
        ChatActivity chat = chat(far.id);
        // Row 0 is the first message, the t1 file, whose dialog has a button that deletes the
        // file.
        press(chat, 0, true);
        FarSide.dialog().findViewById(R.id.dlg_file_delete).performClick();
        click("删除");
        assertFalse(new File(phone.base, "Download/相册.jpg").exists());
        chat.findViewById(R.id.btn_chat_menu).performClick();
        // Clearing the chat through its menu also deletes the files the chat holds, such as t2
        // here.
        click("清空聊天记录");
        click("清空");
        assertFalse(new File(phone.base, "Download/相册2.jpg").exists());
    }

    @Test public void interruptedReceiptResumesFromReceivedChunks() throws Exception {
        FarSide far = new FarSide("断线机").trusted(0);
        // 4 × 65536 − 100 bytes make four 65536-byte chunks; the transfer is cut after two of
        // them.
        byte[] data = bytes(4 * 65536 - 100);
        far.interrupt("r1", "续传.bin", data, 65536, 2);
        assertEquals("连接中断", core().messages.find(far.id, "file-r1").error);
        far.offer("r1", "续传.bin", data, 65536, null);
        // On the repeated offer the receiver answers with a bitmap of the chunks it kept, {0, 1},
        // so only chunks 2 and 3 are still missing.
        BitSet have = Protocol.bitsetFromBase64(far.chunks("r1", data, 65536, -1).getString("bitmap"));
        assertEquals("{0, 1}", have.toString());
        assertTrue(far.expect(Protocol.T_FILE_RESULT).getBoolean("ok"));
        // The two kept chunks and the two new ones together have to reassemble the original bytes
        // under the original name.
        assertArrayEquals(data, Files.readAllBytes(new File(StorageUtil.downloadDir(app), "续传.bin").toPath()));
    }

    @Test public void refusedOffersAndCancel() throws Exception {
        FarSide far = new FarSide("坏件机").trusted(0);
        byte[] data = bytes(70000);
        far.offer("x1", "a.bin", data, 65536, null);
        // The chunks carry 70000 bytes that differ from the content described in the offer, so the
        // hash check must fail.
        far.chunks("x1", Arrays.copyOf(bytes(70001), 70000), 65536, -1);
        JSONObject bad = far.expect(Protocol.T_FILE_RESULT);
        assertFalse(bad.getBoolean("ok"));
        assertEquals("SHA-256 校验失败", bad.getString("error"));
        // Sent again, the file is fetched whole and passes.
        far.offer("x1", "a.bin", data, 65536, null);
        // An empty bitmap means no chunks of the failed file were kept, so the retry fetches
        // everything.
        assertEquals("", far.chunks("x1", data, 65536, -1).getString("bitmap"));
        assertTrue(far.expect(Protocol.T_FILE_RESULT).getBoolean("ok"));

        // An offer declaring 4 MiB chunks is refused once chunks are sent.
        far.offer("x2", "b.bin", data, 4 * 1024 * 1024, null);
        assertEquals("分块过大", far.chunks("x2", data, 65536, -1).getString("rejected"));
        // An empty file and a fileId that contains a path step are both refused as invalid.
        assertEquals("参数不合法", far.send("x3", "c.bin", new byte[0]).getString("rejected"));
        assertEquals("参数不合法", far.send("../x5", "e.bin", data).getString("rejected"));

        far.offer("x4", "d.bin", data, 65536, null);
        // Only one chunk is sent before the cancel, so the file is never complete.
        far.chunks("x4", data, 65536, 1);
        far.out.writeJson(Protocol.T_CANCEL, new JSONObject().put("fileId", "x4"));
        assertEquals("对方取消", far.expect(Protocol.T_FILE_RESULT).getString("error"));
        // A cancelled receipt leaves no file behind.
        assertFalse(new File(StorageUtil.downloadDir(app), "d.bin").exists());
    }

    /** Offers on the open connection and waits for the file_request dialog naming the file. */
    private void asked(FarSide far, String fileId, String name, byte[] data) throws Exception {
        // The match includes the newline after the name, so another file whose name starts with
        // this one cannot match.
        far.offer(fileId, name, data, 65536, null);
        until("file request", () -> FarSide.dialogSays(name + "\n"));
    }

    @Test public void withoutAutoAcceptTheUserIsAsked() throws Exception {
        core().prefs.setAutoAcceptFiles(false);
        FarSide far = new FarSide("询问机").trusted(0);
        byte[] data = bytes(1000);
        // The first prompt appears over the main screen; after it pauses, the later prompts appear
        // over the chat.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        asked(far, "q1", "不要.bin", data);
        click("拒绝");
        // A declined offer is answered with a refusal when its chunks arrive.
        assertEquals("对方未接受文件", far.chunks("q1", data, 65536, -1).getString("rejected"));
        main.pause();

        chat(far.id);
        asked(far, "q2", "要.bin", data);
        click("接受");
        far.chunks("q2", data, 65536, -1);
        assertTrue(far.expect(Protocol.T_FILE_RESULT).getBoolean("ok"));

        asked(far, "q3", "没回.bin", data);
        // The 60 s wait ends as the latch's await(60 s) returning with no answer given.
        Map<?, ?> pending = (Map<?, ?>) FarSide.field(sc.get(), "pendingFiles");
        ((CountDownLatch) FarSide.field(pending.get(far.id), "latch")).countDown();
        // An offer that gets no answer is refused in the same way as one the user declined.
        assertEquals("对方未接受文件", far.chunks("q3", data, 65536, -1).getString("rejected"));
    }
}
