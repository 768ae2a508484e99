/*
 * Starts a download through the second download service. startDownload records the session in
 * DownloadSession's static fields and builds a MarketServiceConnection that carries the download
 * parameters. It then starts and binds the service, and sends message 0 to a new StateHandler.
 * Because the session lives in static fields, only one download is tracked at a time. A new call
 * replaces the activity and callback of the previous one.
 */
package app.main.lib.market;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import app.download.dialog.DownloadSession;
import app.download.dialog.MarketServiceConnection;
import jp.co.product.vaanigemalib.downloader.VAAnigemaLibDownloadService4;

/**
 * アプリからダウンロードサービスを使う入口
 */
public final class MarketBridge {

    // ダウンロードの結果を受け取るアプリのコールバック
    public interface DownloadServiceCallback extends DownloadSession.DownloadCallback {
        void onFinished();

        void onFailed(String message);

        void onCanceled();
    }

    // ダウンロードを開始する。fileList は必要なファイル名 (null ならリストのすべて)
    public static void startDownload(Activity activity, String title, String sourceId, String url, String storagePath,
                                     int connectionCount, String mimeType, ArrayList fileList, String userAgent,
                                     int threadCount, int flags, boolean suppressDialogs,
                                     DownloadServiceCallback callback) {
        DownloadSession.activity = activity;
        DownloadSession.title = title;
        DownloadSession.sourceId = sourceId;
        DownloadSession.suppressDialogs = suppressDialogs;
        DownloadSession.callback = callback;
        // finished is cleared and active is set for this session before the service can connect.
        DownloadSession.finished = false;
        DownloadSession.active = true;
        DownloadSession.serviceConnection = new MarketServiceConnection(
                url, storagePath, connectionCount, mimeType, fileList, userAgent, threadCount, flags);
        // The state handler unbinds through the application context, so the bind goes through it too.
        Context context = activity.getApplicationContext();
        Intent intent = new Intent(context, VAAnigemaLibDownloadService4.class);
        // Starting the service as well as binding it keeps it alive after the unbind, as Android
        // does for started services.
        context.startService(intent);
        context.bindService(intent, DownloadSession.serviceConnection, Context.BIND_AUTO_CREATE);
        DownloadSession.handler = new DownloadSession.StateHandler();
        // The first message is sent only after the connection and the handler are in place.
        DownloadSession.handler.sendEmptyMessage(0);
    }
}
