/*
 * Reuses DownloadTask's run for a download started through MarketBridge, against the second kind
 * of service. doInBackground takes the service from callback4, which must be a Service4Binding. It
 * runs without asking, so a full result is always written to the service.
 */
package app.download.dialog;

import java.util.ArrayList;

import jp.co.product.vaanigemalib.downloader.VAAnigemaLibDownloadService4;

/**
 * MarketBridge から始めるダウンロードの処理。確認を挟まずにダウンロードする。
 * state: 1 最新データの確認, 2 ダウンロード, 3 ダウンロードしたファイルのチェック,
 * 5 終了 (結果はサービスの status)。fileList は必要なファイル名 (null ならリストのすべて)。
 */
public class MarketDownloadTask extends DownloadTask {

    /**
     * Declares no methods; Service4Binding hands over the service.
     */
    public interface ServiceCallback4 {

    }

    public final ArrayList fileList;
    public final ServiceCallback4 callback4;

    public MarketDownloadTask(VAAnigemaLibDownloadService4 service, int connectionCount, String mimeType,
                              ArrayList fileList, String sourceId, String userAgent, ServiceCallback4 callback) {
        // The service serves as the Context, and its storagePath is the target folder. wifiOnly is
        // false and the parent's callback is null, which is why doInBackground is overridden.
        super(service, connectionCount, sourceId, null, mimeType, service.storagePath, userAgent, false, null);
        this.fileList = fileList;
        this.callback4 = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        VAAnigemaLibDownloadService4 service = ((Service4Binding) callback4).service;
        // With ask false, run returns 4, 5, 6 or 7 and never 0. The status and errorMessage (null
        // on success) are therefore always copied.
        int status = run(service.url, service.storagePath, fileList, false);
        service.errorMessage = errorMessage;
        service.status = status;
        state = 5;
        return null;
    }
}
