/*
 * Keeps one download session in static fields shared with CancelClickListener and
 * MarketServiceConnection, and polls the bound service to show a status spinner or a progress bar
 * on activity. While active is true, StateHandler reads the task state on each tick and shows
 * dialogs unless finished is set. On a terminal status it closes the dialogs, stops the service
 * and reports finish, failure or cancel through callback. stopService clears active, which ends
 * the polling loop after the tick that called it.
 */
package app.download.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Message;

import app.main.lib.market.MarketBridge.DownloadServiceCallback;

import jp.co.product.vaanigemalib.downloader.VAAnigemaLibDownloadService4;

/**
 * ダウンロード処理の進行を中継するクラス。
 * ダウンロードサービスを管理する
 */
public class DownloadSession {

    /**
     * Declares no methods; the handler casts callback to DownloadServiceCallback before each
     * report, so a stored object of another type throws ClassCastException there.
     */
    public interface DownloadCallback {

    }

    public static StateHandler handler = null;
    /**
     * Spinner used for the status messages.
     */
    public static ProgressDialog progressDialog = null;
    /**
     * Horizontal bar shown while files download.
     */
    public static ProgressDialog downloadDialog = null;
    public static Activity activity = null;                 // 画面
    public static String sourceId = null;
    public static String title = null;
    public static VAAnigemaLibDownloadService4 service = null;
    public static ServiceConnection serviceConnection = null;
    /**
     * Gates the handler: while it is false, ticks do nothing and stop rescheduling.
     */
    public static boolean active = false;
    /**
     * When true, no dialog is created or given new text, although an existing bar still receives
     * progress.
     */
    public static boolean finished = false;
    /**
     * When true, terminal statuses leave the status spinner open; the download bar is closed
     * either way.
     */
    public static boolean suppressDialogs = false;
    public static DownloadCallback callback = null;

    // ダウンロードダイアログを終了させる
    public static void dismissDownloadDialog() {
        if (downloadDialog != null) {
            downloadDialog.dismiss();
            downloadDialog = null;
        }
    }

    // メッセージダイアログを終了させる
    public static void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    // ダウンロードサービスを終了させる
    public static void stopService(Context context) {
        // Needs serviceConnection to be the connection currently bound. Clearing active ends
        // polling: the current tick still queues one more, which then sees active false and stops.
        context.unbindService(serviceConnection);
        context.stopService(new Intent(context, VAAnigemaLibDownloadService4.class));
        service = null;
        active = false;
    }

    // ダイアログのメッセージを表示させる
    public static void showStatusMessage(String message) {
        // Reuses the open spinner by changing its text, so moving from one message status to
        // another does not stack dialogs.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.show();
        } else {
            progressDialog.setMessage(message);
        }
    }


    // ダウンロード状態監視ハンドラー
    public static class StateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (active) {
                final Context context = activity.getApplicationContext();
                if (service != null) {
                    // States 0 to 3 pass through; any other task state, or no task at all, falls
                    // back to service.status, the only source of statuses 4 to 7.
                    MarketDownloadTask downloadTask = service.downloadTask;
                    // タスクの状態をサービスの状態値に変換する
                    int status =
                            (downloadTask != null) ?
                                    (downloadTask.state == 0) ? 0 :
                                            (downloadTask.state == 1) ? 1 :
                                                    (downloadTask.state == 2) ? 2 :
                                                            (downloadTask.state == 3) ? 3 :
                                                                    service.status :
                                    service.status;
                    if (status == 1) {
                        if (!finished) {
                            showStatusMessage("最新データを確認中…");
                        }
                    } else if (status == 2) {
                        // The spinner is closed before the bar appears, so only one dialog shows.
                        dismissProgressDialog();
                        if (!finished) {
                            if (downloadDialog == null) {
                                downloadDialog = new ProgressDialog(activity);
                                downloadDialog.setCancelable(false);
                                downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                downloadDialog.setTitle(title);
                                downloadDialog.setMessage("必要なデータをダウンロードしています…");
                                downloadDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "キャンセル", new CancelClickListener());
                                downloadDialog.setMax(100);
                                downloadDialog.show();
                            } else {
                                downloadDialog.setMessage("必要なデータをダウンロードしています…");
                            }
                        }
                        if (downloadDialog != null) {
                            downloadDialog.setMax(
                                    (service.downloadTask != null) ?
                                            service.downloadTask.progressMax :
                                            0);
                            downloadDialog.setProgress(
                                    (service.downloadTask != null) ?
                                            service.downloadTask.progress :
                                            0);
                        }
                    } else if (status == 3) {
                        // Leaving the download phase closes the bar before the file-check spinner
                        // appears.
                        dismissDownloadDialog();
                        if (!finished) {
                            showStatusMessage("ダウンロードしたファイルをチェック中…");
                        }
                    } else if (status == 4) {
                        if (!suppressDialogs) {
                            dismissProgressDialog();
                        }
                        dismissDownloadDialog();
                        stopService(context);
                        ((DownloadServiceCallback) callback).onFinished();
                    } else if (status == 5) {
                        if (!suppressDialogs) {
                            dismissProgressDialog();
                        }
                        dismissDownloadDialog();
                        // Read before stopService because that call nulls the static service this
                        // branch reads.
                        final String resultMessage = service.errorMessage;
                        stopService(context);
                        ((DownloadServiceCallback) callback).onFailed(resultMessage);
                    } else if (status == 6) {
                        if (!suppressDialogs) {
                            dismissProgressDialog();
                        }
                        dismissDownloadDialog();
                        stopService(context);
                        ((DownloadServiceCallback) callback).onCanceled();
                    } else if (status == 7) {
                        if (!suppressDialogs) {
                            dismissProgressDialog();
                        }
                        dismissDownloadDialog();
                        stopService(context);
                        ((DownloadServiceCallback) callback).onFinished();
                    }
                }

                if (handler != null) {
                    // Dropping pending ticks keeps one queued; 1000 / 60 is 16 ms in integer
                    // arithmetic.
                    removeMessages(0);
                    sendMessageDelayed(obtainMessage(0), 1000 / 60);
                }
            }
        }
    }
}
