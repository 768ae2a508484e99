/*
 * Same bound-service shape as VAAnigemaLibDownloadService3, used for downloads started through
 * MarketBridge. The caller gets this instance from LocalBinder and works on the public fields. The
 * notification differs: it reuses Service3's postNotification, but its id and title come from the
 * static fields BillingUtil.notificationId and DownloadSession.title, not from this instance.
 */
package jp.co.product.vaanigemalib.downloader;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import app.download.dialog.DownloadSession;
import app.download.dialog.MarketDownloadTask;
import app.store.client.util.BillingUtil;

/**
 * MarketBridge から始めるダウンロードのサービス。
 * 状態は MarketDownloadTask と status に置き、DownloadSession のハンドラーが読む。
 */
public class VAAnigemaLibDownloadService4 extends Service {

    public class LocalBinder extends Binder {
        public VAAnigemaLibDownloadService4 getService() {
            return VAAnigemaLibDownloadService4.this;
        }
    }

    public String url = null;
    public String storagePath = null;
    public int threadCount = 0;
    public int flags = 0;
    // 終了状態: 4 完了, 5 エラー, 6 キャンセル, 7 ダウンロード不要
    public volatile int status = 0;
    public volatile String errorMessage = null;
    public MarketDownloadTask downloadTask = null;

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    // ダウンロード中の通知を表示する
    public void showDownloadNotification() throws ClassNotFoundException {
        // DownloadSession.title is read at call time, so it must be set before this is called.
        VAAnigemaLibDownloadService3.postNotification(this, BillingUtil.notificationId, DownloadSession.title);
    }

    /**
     * Cancels the same static id that showDownloadNotification posted under. If
     * BillingUtil.notificationId changes between the two calls, the notification stays.
     */
    @Override
    public void onDestroy() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(BillingUtil.notificationId);
        super.onDestroy();
    }
}
