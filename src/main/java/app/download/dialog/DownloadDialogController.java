/*
 * Starts a bound download service, hands it a DownloadTask once the binding arrives, and then
 * polls that task to drive progress dialogs and result dialogs on the given activity. start()
 * launches and binds the service. The connection callback configures the service and executes the
 * task. ProgressHandler then reads the task state on each tick, folds it into one status value,
 * and shows the matching spinner, progress bar or message dialog. The fields service,
 * progressDialog, dialogState and stopped are shared by the connection, the handler and the cancel
 * listener. Terminal statuses call stopDownload, which unbinds and stops the service and clears
 * service, so later ticks skip all handling.
 */
package app.download.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StatFs;
import android.widget.Toast;

import java.util.HashMap;

import app.store.client.util.BillingUtil;
import app.main.lib.util.ServiceDownloadBase;
import app.main.lib.market.DownloadTaskHolder;
import jp.co.product.vaanigemalib.downloader.VAAnigemaLibDownloadService3;

/**
 * ダウンロード処理の進行によってダイアログ表示を更新するクラス。
 * ダウンロードサービスを管理する
 */
public class DownloadDialogController extends ServiceDownloadBase {

    public Activity activity = null;         // 親画面
    public String url = null;
    public String title = null;
    public String sourceId = null;
    public String message = null;
    /**
     * Passed unchanged to the DownloadTask when the service connects.
     */
    public int connectionCount = 0;
    /**
     * Passed to the task and also measured with StatFs to get the free space before asking the
     * user to confirm.
     */
    public String storagePath = null;
    /**
     * Copied onto the service in onServiceConnected.
     */
    public int flags = 0;
    /**
     * Passed to the DownloadTask as its Wi-Fi-only setting.
     */
    public boolean wifiOnly = false;

    /**
     * Used only on status 7, where it is cast to DownloadTaskHolder and its delegate is told the
     * work finished; an object of another type there throws ClassCastException.
     */
    public DownloadListener listener = null;

    /**
     * Copied from the service's errorMessage on status 5 and shown in the error dialog.
     */
    public String resultMessage = null;    // エラー時の状態表示メッセージ
    /**
     * Set when the free-space confirmation is shown; from then on every tick skips all status
     * handling, although ticks keep being scheduled while handler is non-null.
     */
    public boolean stopped = false;

    /**
     * Created by start(); while it is non-null, each tick queues the next one.
     */
    public ProgressHandler handler = null;
    public ProgressDialog progressDialog = null;
    /**
     * Records which dialog is up: 0 none, 1 update-check spinner, 2 download bar, 3 file-check
     * spinner. It is compared on every tick so that a dialog is built only when the status
     * changes.
     */
    public int dialogState = 0;

    /**
     * Set when the binding arrives and cleared on disconnect or by stopDownload; while it is null,
     * handler ticks do nothing.
     */
    public VAAnigemaLibDownloadService3 service = null;

    // サービスと接続
    public ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // サービスにはIBinderを経由して接続する
            DownloadDialogController.this.service = ((VAAnigemaLibDownloadService3.LocalBinder) binder).getService();
            // The service is configured from this controller's fields before the task exists.
            // Status is reset to 0 so the handler, which falls back to service.status, sees no
            // result state before the task reports.
            service.url = url;
            service.title = title;
            service.notificationId = BillingUtil.notificationId;
            service.flags = flags;
            service.status = 0;
            try {
                service.showDownloadNotification();
            } catch (ClassNotFoundException e) {
                // A missing class only shows a toast; setup continues and the task is still
                // created.
                Toast.makeText(service, e.toString(), Toast.LENGTH_LONG).show();
            }
            // The task gets the service, the controller's settings and a Service3Binding on the
            // same service. Because it is executed here, work begins only after binding, so ticks
            // before that see a null service.
            service.downloadTask = new DownloadTask(
                    service, connectionCount, sourceId, message, null, storagePath, null, wifiOnly,
                    new Service3Binding(service));
            service.downloadTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            DownloadDialogController.this.service = null;
        }
    };


    // ダウンロード進捗状況の表示更新
    public class ProgressHandler extends Handler {
        /**
         * On each tick, when not stopped and a service is bound, derives a status and acts on it;
         * it then queues the next tick whenever handler is set.
         */
        @Override public void handleMessage(Message msg) {
            if (!stopped) {
                final Context context = activity.getApplicationContext();
                VAAnigemaLibDownloadService3 service = DownloadDialogController.this.service;
                if (service != null) {
                    // Task states 0 to 3 keep their value and state 4 becomes status 8. Any other
                    // state, or no task yet, falls back to the service's own status, which is the
                    // only source of statuses 4 to 7. Example: task state 4 gives 8, and the
                    // free-space check runs.
                    DownloadTask downloadTask = service.downloadTask;
                    // タスクの状態をサービスの状態値に変換する
                    int status =
                            (downloadTask != null) ?
                                    (downloadTask.state == 0) ? 0 :
                                            (downloadTask.state == 1) ? 1 :
                                                    (downloadTask.state == 2) ? 2 :
                                                            (downloadTask.state == 3) ? 3 :
                                                                    (downloadTask.state == 4) ? 8 :
                                                                            service.status :
                                    service.status;
                    if (status == 1) {
                        if (dialogState != 1) {
                            showProgress(activity, "最新データをチェック中…");
                            dialogState = 1;
                        }
                    } else if (status == 2) {
                        if (dialogState != 2) {
                            dismissProgress();
                            // dismissProgress above has just nulled progressDialog, so a fresh bar
                            // dialog is built each time the status enters 2.
                            if (progressDialog == null) {
                                progressDialog = new ProgressDialog(activity);
                                progressDialog.setCancelable(false);
                                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                progressDialog.setTitle(title);
                                progressDialog.setMessage("必要なデータをダウンロードしています…。");
                                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "キャンセル", cancelListener);
                                // Replaced on every tick below by the task's progressMax, or by 0
                                // while there is no task.
                                progressDialog.setMax(100);
                                progressDialog.show();
                            }
                            dialogState = 2;
                        }
                        progressDialog.setMax(
                                (service.downloadTask != null) ?
                                        service.downloadTask.progressMax :
                                        0);
                        progressDialog.setProgress(
                                (service.downloadTask != null) ?
                                        service.downloadTask.progress :
                                        0);
                    } else if (status == 3) {
                        if (dialogState != 3) {
                            showProgress(activity, "ダウンロードしたファイルをチェック中…");
                            dialogState = 3;
                        }
                    } else if (status == 8) {
                        // Handled once per done signal: clearing done and setting stopped keep
                        // later ticks from repeating the confirmation.
                        if (downloadTask != null && downloadTask.done) {
                            downloadTask.done = false;
                            stopped = true;
                            dismissProgress();
                            // The total is the sum of every file's totalSize. downloadSize is what
                            // is still missing, totalSize minus downloadedSize for each file.
                            // Example: files of 100 and 50 bytes with 30 of the first already
                            // fetched give a total of 150 and a remainder of 120.
                            long totalDownloadSize = 0;
                            if (downloadTask.fileProgressMap != null) {
                                for (HashMap.Entry<String, DownloadTask.FileProgress> entry : downloadTask.fileProgressMap.entrySet()) {
                                    totalDownloadSize += entry.getValue().totalSize;
                                }
                            }
                            long downloadSize = 0;
                            if (downloadTask.fileProgressMap != null) {
                                for (HashMap.Entry<String, DownloadTask.FileProgress> entry : downloadTask.fileProgressMap.entrySet()) {
                                    DownloadTask.FileProgress fp = entry.getValue();
                                    downloadSize += fp.totalSize - fp.downloadedSize;
                                }
                            }
                            // Free bytes on the volume holding storagePath, computed as blocks
                            // times block size; the cast to long comes first so the product does
                            // not overflow int.
                            StatFs statsfs = new StatFs(storagePath);
                            long availableBytes = (long) statsfs.getAvailableBlocks() * statsfs.getBlockSize();
                            // Too little room stops the service and shows the out-of-space dialog
                            // instead of asking the user.
                            if (availableBytes < downloadSize) {
                                stopDownload(context);
                                Bundle args = new Bundle();
                                args.putString("message", "空き容量が足りません！\n\n" + "アプリケーションに必要なデータがダウンロード出来ませんでした。必要のないデータを削除してから再度お試し下さい。");
                                BillingUtil.showDialog(activity, BillingUtil.requestCodeBase + 24, args);
                            } else {
                                // When nothing has been fetched, the remainder equals the total
                                // and the full size is shown; otherwise only the part that is left
                                // is shown, marked as remaining.
                                Bundle args = new Bundle();
                                args.putString("message",
                                        downloadSize == totalDownloadSize ?
                                                new StringBuilder("アプリケーションに必要なデータをダウンロードします。よろしいですか？\n\n")
                                                        .append("ダウンロード：").append(formatSize(totalDownloadSize))
                                                        .append("\n")
                                                        .append("空き容量:").append(formatSize(availableBytes))
                                                        .append("\n\n")
                                                        .append("ダウンロードには時間がかかることがあります。Wi-Fi 回線でのダウンロードを推奨します。")
                                                        .toString()
                                                :
                                                new StringBuilder("アプリケーションに必要なデータをダウンロードします。よろしいですか？\n\n")
                                                        .append("ダウンロード： 残り ")
                                                        .append(formatSize(downloadSize))
                                                        .append("\n")
                                                        .append("空き容量:").append(formatSize(availableBytes))
                                                        .append("\n\n")
                                                        .append("ダウンロードには時間がかかることがあります。Wi-Fi 回線でのダウンロードを推奨します。")
                                                        .toString());
                                BillingUtil.showDialog(activity, BillingUtil.requestCodeBase + 23, args);
                            }
                        }
                    } else if (status == 4) {
                        // Completion path: the dialog is closed, the service stopped and the
                        // success message shown.
                        dismissProgress();
                        stopDownload(context);
                        Bundle args = new Bundle();
                        args.putString("message", "ダウンロードが完了しました！");
                        BillingUtil.showDialog(activity, BillingUtil.requestCodeBase + 20, args);
                    } else if (status == 5) {
                        dismissProgress();
                        // Read before stopDownload so the message is kept after the service is
                        // released.
                        resultMessage = service.errorMessage;
                        stopDownload(context);
                        Bundle args = new Bundle();
                        args.putString("message", resultMessage);
                        BillingUtil.showDialog(activity, BillingUtil.requestCodeBase + 21, args);
                    } else if (status == 6) {
                        dismissProgress();
                        stopDownload(context);
                        Bundle args = new Bundle();
                        args.putString("message", "ダウンロードをキャンセルしました。");
                        BillingUtil.showDialog(activity, BillingUtil.requestCodeBase + 22, args);
                    } else if (status == 7) {
                        // Shuts down without any dialog and reports completion through the
                        // listener's delegate.
                        dismissProgress();
                        stopDownload(context);
                        ((DownloadTaskHolder) listener).delegate.onFinished();
                    }
                }
            }

            // Ticks continue while handler exists, even after stopped is set or the service has
            // been stopped.
            if (handler != null) {
                // 1000 / 60 is integer division, so the delay is 16 ms.
                scheduleNext(1000 / 60);
            }
        }

        public void scheduleNext(final long delay) {
            // Dropping any pending tick first keeps at most one tick queued, so repeated calls do
            // not raise the polling rate.
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }
    }


    // コンストラクタ
    public DownloadDialogController(Activity activity, String url, String title, String sourceId, String message,
                             int connectionCount, String storagePath, boolean wifiOnly, int flags) {
        this.activity = activity;
        this.url = url;
        this.title = title;
        this.sourceId = sourceId;
        this.message = message;
        this.connectionCount = connectionCount;
        this.storagePath = storagePath;
        this.wifiOnly = wifiOnly;
        this.flags = flags;
    }

    // ダウンロードを開始する。ハンドラーはアプリケーションのコンテキストで解除するので、同じコンテキストで接続する
    public void start() {
        // startService before bindService keeps the service running on its own until stopService,
        // not only while it is bound. The first tick is queued at once and idles until the binding
        // arrives.
        Context context = activity.getApplicationContext();
        Intent intent = new Intent(context, VAAnigemaLibDownloadService3.class);
        context.startService(intent);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        handler = new ProgressHandler();
        handler.scheduleNext(0);
    }

    // プログレスダイアログの終了
    public final void dismissProgress() {
        // Also resets dialogState to 0, so the next tick rebuilds whatever dialog its status
        // needs.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        dialogState = 0;
    }

    // データサイズの表記フォーマットを返す
    public final String formatSize(long size) {
        // Below 1024 the exact byte count is printed; above that, the whole part and two truncated
        // decimals in units of 1024. Example: 1536 gives 1 and 150 % 100 = 50, so "1.50KB". Larger
        // units first truncate to whole KB or MB, so 1572864 bytes becomes 1536 KB and prints
        // "1.50MB".
        if (size < 1024L) {
            return String.valueOf(size) + " byte";
        } else if (size < 1024L * 1024L) {
            return String.format("%d.%02dKB", size / 1024L, (size * 100L / 1024L) % 100L);
        } else if (size < 1024L * 1024L * 1024L) {
            return String.format("%d.%02dMB", (size / 1024L) / 1024L, ((size / 1024L) * 100L / 1024L) % 100L);
        } else {
            return String.format("%d.%02dGB", ((size / 1024L) / 1024L) / 1024L, (((size / 1024L) / 1024L) * 100L / 1024L) % 100L);
        }
    }

    // ダウンロード処理を中止する
    public void stopDownload(Context context) {
        // Expects the application context used by start() and a current binding; unbinding a
        // connection that is not bound throws IllegalArgumentException. Afterwards service is
        // null, so handler ticks skip all handling.
        context.unbindService(serviceConnection);
        context.stopService(new Intent(context, VAAnigemaLibDownloadService3.class));
        service = null;
    }


    // キャンセルボタンを押した時の処理
    public DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            // Reads the current service at click time; the handler then sees whatever state the
            // cancelled task reports on its next tick.
            VAAnigemaLibDownloadService3 service = DownloadDialogController.this.service;
            if (service != null && service.downloadTask != null) {
                service.downloadTask.cancel(true);
            }
        }
    };

    // プログレスダイアログの生成・表示
    public final void showProgress(Context context, String message) {
        // Dismissing first means progressDialog is always null here, so every call builds a new
        // spinner. Callers set dialogState afterwards because dismissProgress resets it to 0.
        dismissProgress();
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(message);
            progressDialog.show();
        }
    }
}
