/*
 * Runs downloads started with MarketBridge.startDownload, which go through DownloadSession and
 * VAAnigemaLibDownloadService4, against the same fixture. Outcomes reach heard through the
 * DownloadServiceCallback. end() checks that each outcome also tears the session down.
 */
package app.download.dialog;

import static app.MainLooper.progressMessages;
import static app.MainLooper.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.main.lib.market.MarketBridge;
import jp.co.product.vaanigemalib.downloader.VAAnigemaLibDownloadService4;

@RunWith(RobolectricTestRunner.class)
public class MarketDownloadTest extends DownloadFixture {

    @Before
    public void setUp() {
        handBinder(VAAnigemaLibDownloadService4.class);
    }

    void start(String list, boolean suppressDialogs) {
        heard.clear();
        MarketBridge.startDownload(activity, "データ", "source", server.url(list), storage.getPath(), 1, null, null,
                null, 1, 0, suppressDialogs, callback);
    }

    // What the app heard; every end unbinds and stops the service and stops polling
    String end() {
        runUntil(() -> !heard.isEmpty());
        assertFalse(DownloadSession.active);
        // Waits for the handler's pending what=0 messages to run out, so polling has really
        // stopped. getNextStoppedService consumes the entry it returns, so each end() expects
        // exactly one new stop of Service4.
        runUntil(() -> !DownloadSession.handler.hasMessages(0));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections()
                .contains(DownloadSession.serviceConnection));
        assertEquals(VAAnigemaLibDownloadService4.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        return String.join(" ", heard);
    }

    @Test
    public void downloadsTheListedFiles() throws Exception {
        // A 100 ms delay per request lets both the checking dialog and the download dialog be
        // seen. The download dialog's max is the 8000 bytes of both files together.
        server.delayMillis = 100;
        start("list.json", false);
        runUntil(() -> DownloadSession.downloadDialog != null);
        assertTrue(progressMessages().contains("最新データを確認中…"));
        assertTrue(progressMessages().contains("必要なデータをダウンロードしています…"));
        assertEquals(8000, DownloadSession.downloadDialog.getMax());
        assertEquals("キャンセル", DownloadSession.downloadDialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("finished", end());
        assertDownloaded();
        // nothing left to download: finished without a download, the status dialog kept when asked to
        server.requests.clear();
        start("list.json", true);
        assertEquals("finished", end());
        assertEquals("[/list.json null]", server.requests.toString());
        assertTrue(DownloadSession.progressDialog.isShowing());
    }

    @Test
    public void reportsFailureAndCancel() {
        // The missing c.bin ends as onFailed with the 404 in its message. Pressing cancel during a
        // 300 ms delayed transfer ends as onCanceled, and both endings pass the same teardown
        // checks.
        start("broken.json", false);
        assertEquals("failed ダウンロードに失敗しました。(404)", end());
        server.delayMillis = 300;
        start("list.json", false);
        runUntil(() -> DownloadSession.downloadDialog != null);
        DownloadSession.downloadDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("canceled", end());
    }
}
