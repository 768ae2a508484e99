/*
 * Bound service that holds the state of one dialog-driven download. onBind returns a LocalBinder
 * whose getService hands the caller this very instance, and from then on the caller reads and
 * writes the public fields directly. status and errorMessage are volatile, so a value written on
 * one thread is seen by another that polls it. The ongoing notification is posted under
 * notificationId and removed under the same id in onDestroy.
 */
package jp.co.product.vaanigemalib.downloader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import app.download.dialog.DownloadTask;

/**
 * ダイアログ付きダウンロード (DownloadDialogController) のサービス。
 * 状態は DownloadTask と status に置き、画面側のハンドラーが読む。
 */
public class VAAnigemaLibDownloadService3 extends Service {

    public class LocalBinder extends Binder {
        public VAAnigemaLibDownloadService3 getService() {
            return VAAnigemaLibDownloadService3.this;
        }
    }

    public String url = null;
    public String title = null;
    /**
     * Used both to post and to cancel the notification, so it must not change after
     * showDownloadNotification.
     */
    public int notificationId = 0;
    public int flags = 0;
    // 終了状態: 4 完了, 5 エラー, 6 キャンセル, 7 ダウンロード不要
    public volatile int status = 0;
    public volatile String errorMessage = null;
    public DownloadTask downloadTask = null;

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    // ダウンロード中の通知を表示する
    public void showDownloadNotification() throws ClassNotFoundException {
        postNotification(this, notificationId, title);
    }

    // 二つのダウンロードサービスに共通の、ダウンロード中の通知
    static void postNotification(Service service, int id, String title) {
        // Shared with VAAnigemaLibDownloadService4. Creating the channel on every call is
        // harmless, because re-creating an existing channel id does not reset it, and
        // Notification.Builder needs the channel id. IMPORTANCE_LOW keeps the notification silent,
        // and setOngoing stops the user from swiping it away, so only a cancel with the same id
        // removes it.
        NotificationManager manager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(
                new NotificationChannel("download", "ダウンロード", NotificationManager.IMPORTANCE_LOW));
        manager.notify(id, new Notification.Builder(service, "download")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setOngoing(true)
                .build());
    }

    /**
     * Removes the notification when the service is destroyed, so it does not outlive the download.
     */
    @Override
    public void onDestroy() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(notificationId);
        super.onDestroy();
    }
}
