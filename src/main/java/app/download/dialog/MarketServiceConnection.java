/*
 * Carries the settings for one market download. Once the service binds, it stores the service in
 * DownloadSession.service, configures it and starts a MarketDownloadTask on it. url, storagePath,
 * threadCount and flags go to the service. connectionCount, mimeType, fileList and userAgent go to
 * the task, together with DownloadSession.sourceId, which is read at connect time.
 */
package app.download.dialog;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.Toast;

import java.util.ArrayList;

import jp.co.product.vaanigemalib.downloader.VAAnigemaLibDownloadService4;

/**
 * サービスと接続する
 */
public final class MarketServiceConnection implements ServiceConnection {
    public final String url;
    public final String storagePath;
    public final int connectionCount;
    public final String mimeType;
    public final ArrayList fileList;
    public final String userAgent;
    public final int threadCount;
    public final int flags;

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Publishing the service in the shared field is what lets StateHandler and
        // CancelClickListener reach it.
        DownloadSession.service = ((VAAnigemaLibDownloadService4.LocalBinder) binder).getService();
        VAAnigemaLibDownloadService4 service = DownloadSession.service;
        service.url = url;
        service.storagePath = storagePath;
        service.threadCount = threadCount;
        service.flags = flags;
        // Reset so the handler's fallback to service.status shows no result state before the task
        // reports.
        service.status = 0;
        try {
            service.showDownloadNotification();
        } catch (ClassNotFoundException e) {
            // A missing class only produces a toast; the task is still created and started.
            Toast.makeText(service, e.toString(), Toast.LENGTH_LONG).show();
        }
        service.downloadTask = new MarketDownloadTask(
                service, connectionCount, mimeType, fileList, DownloadSession.sourceId, userAgent,
                new Service4Binding(service));
        service.downloadTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clearing the shared field makes StateHandler ticks skip all handling.
        DownloadSession.service = null;
    }

    public MarketServiceConnection(
            String url, String storagePath, int connectionCount, String mimeType,
            ArrayList fileList, String userAgent, int threadCount, int flags) {
        this.url = url;
        this.storagePath = storagePath;
        this.connectionCount = connectionCount;
        this.mimeType = mimeType;
        this.fileList = fileList;
        this.userAgent = userAgent;
        this.threadCount = threadCount;
        this.flags = flags;
    }
}
