/*
 * Runs DownloadDialogController against ContentServer. Each run ends by showing a managed dialog
 * on HostActivity, which records its offset from BillingUtil.requestCodeBase together with its
 * message. The offsets seen are 20 for done, 21 for error, 22 for cancelled, 23 for the
 * confirmation question and 24 for too little space. A run with flags 0 stops at the confirmation;
 * the app's yes is modelled by starting a new controller with DownloadTask.CONFIRMED.
 */
package app.download.dialog;

import static app.MainLooper.progressMessages;
import static app.MainLooper.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import app.main.lib.market.DownloadTaskHolder;
import app.store.client.util.BillingUtil;
import jp.co.product.vaanigemalib.downloader.VAAnigemaLibDownloadService3;

@RunWith(RobolectricTestRunner.class)
public class DownloadDialogControllerTest extends DownloadFixture {

    @Before
    public void setUp() {
        // The controller binds to VAAnigemaLibDownloadService3; this makes that bind connect to a
        // real instance.
        handBinder(VAAnigemaLibDownloadService3.class);
    }

    DownloadDialogController start(String list, int flags, boolean wifiOnly) {
        DownloadDialogController controller = new DownloadDialogController(activity, server.url(list), "データ",
                "source", "message", 1, storage.getPath(), wifiOnly, flags);
        // Wraps the fixture callback, so a run that finds nothing to download reports finished
        // into heard.
        controller.listener = new DownloadTaskHolder(callback);
        controller.start();
        return controller;
    }

    // The dialog the controller ended on (request code offset and message), taken off the screen
    String endDialog() {
        // Takes the oldest recorded dialog and parses its first two characters as the offset, so
        // offsets must have two digits. removeDialog then dismisses and forgets the managed
        // dialog, so the next run starts with none on screen.
        runUntil(() -> !activity.dialogs.isEmpty());
        String dialog = activity.dialogs.remove(0);
        activity.removeDialog(BillingUtil.requestCodeBase + Integer.parseInt(dialog.substring(0, 2)));
        return dialog;
    }

    // The app's answer yes to the confirmation (+23): the download again, confirmed
    String confirmAndDownload(String expectedQuestion) {
        start("list.json", 0, false);
        String question = endDialog();
        assertTrue(question, question.startsWith("23 ") && question.contains(expectedQuestion));
        start("list.json", DownloadTask.CONFIRMED, false);
        return endDialog();
    }

    @Test
    public void downloadsAfterConfirmation() throws Exception {
        server.delayMillis = 100;
        start("list.json", 0, false);
        runUntil(() -> progressMessages().contains("最新データをチェック中…"));
        assertTrue(endDialog().contains("ダウンロード：7.81KB\n空き容量:390.62MB"));
        DownloadDialogController confirmed = start("list.json", DownloadTask.CONFIRMED, false);
        runUntil(() -> confirmed.dialogState == 2);
        assertEquals(8000, confirmed.progressDialog.getMax());
        assertEquals("キャンセル", confirmed.progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("20 ダウンロードが完了しました！", endDialog());
        assertDownloaded();
    }

    @Test
    public void resumesPartialFileAndSkipsCompleteDownloads() throws Exception {
        write("a.bin", Arrays.copyOf(a, 1000), storage);
        assertEquals("20 ダウンロードが完了しました！", confirmAndDownload("ダウンロード： 残り 6.83KB"));
        assertDownloaded();
        assertTrue(server.requests.toString(), server.requests.contains("/a.bin bytes=1000-2999"));
        server.requests.clear();
        start("list.json", 0, false);
        runUntil(() -> !heard.isEmpty());
        assertEquals("[finished]", heard.toString());
        assertEquals("[/list.json null]", server.requests.toString());
        assertTrue(activity.dialogs.isEmpty());
    }

    @Test
    public void endsWithErrorCancelOrNoSpaceDialogs() {
        start("broken.json", DownloadTask.CONFIRMED, false);
        assertEquals("21 ダウンロードに失敗しました。(404)", endDialog());
        server.refusals.put("/dir/b.bin", "配信期間が終了しました。");
        start("list.json", DownloadTask.CONFIRMED, false);
        assertEquals("21 配信期間が終了しました。", endDialog());
        server.refusals.put("/list.json", "認証に失敗しました。");
        start("list.json", DownloadTask.CONFIRMED, false);
        assertEquals("21 認証に失敗しました。", endDialog());
        server.refusals.clear();
        start("list.json", DownloadTask.CONFIRMED, true);
        assertTrue(endDialog().startsWith("21 Wi-Fi に接続されていません。"));
        server.delayMillis = 300;
        DownloadDialogController controller = start("list.json", DownloadTask.CONFIRMED, false);
        runUntil(() -> controller.dialogState == 2);
        controller.progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("22 ダウンロードをキャンセルしました。", endDialog());
        server.delayMillis = 0;
        // 10 blocks with 1 available leave 4096 bytes, fewer than the 8000 needed. The loop below
        // empties the stopped services recorded so far, so the next read sees the one stopped by
        // this run.
        ShadowStatFs.registerStats(storage, 10, 1, 1);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null) ;
        start("list.json", 0, false);
        assertTrue(endDialog().startsWith("24 空き容量が足りません！"));
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(VAAnigemaLibDownloadService3.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void formatSizeUnitBoundaries() {
        DownloadDialogController controller = new DownloadDialogController(activity, null, null, null, null, 0, null, false, 0);
        assertEquals("1023 byte", controller.formatSize(1023));
        assertEquals("1.00KB", controller.formatSize(1024));
        assertEquals("1.50KB", controller.formatSize(1536));
        assertEquals("1023.99KB", controller.formatSize(1024 * 1024 - 1));
        assertEquals("1.00MB", controller.formatSize(1024 * 1024));
        assertEquals("1.00GB", controller.formatSize(1024L * 1024 * 1024));
    }
}
