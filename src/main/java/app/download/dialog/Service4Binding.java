/*
 * Holds a download service instance so that it can be supplied where
 * MarketDownloadTask.ServiceCallback4 is expected.
 */
package app.download.dialog;

import jp.co.product.vaanigemalib.downloader.VAAnigemaLibDownloadService4;

public class Service4Binding implements MarketDownloadTask.ServiceCallback4 {

    // The service
    public final VAAnigemaLibDownloadService4 service;

    public Service4Binding(VAAnigemaLibDownloadService4 service) {
        this.service = service;
    }


}
