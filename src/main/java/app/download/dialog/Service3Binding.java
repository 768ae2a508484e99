/*
 * Holds a download service instance so that it can be supplied where DownloadTask.ServiceCallback3
 * is expected.
 */
package app.download.dialog;

import jp.co.product.vaanigemalib.downloader.VAAnigemaLibDownloadService3;

public class Service3Binding implements DownloadTask.ServiceCallback3 {

    // The service
    public final VAAnigemaLibDownloadService3 service;

    public Service3Binding(VAAnigemaLibDownloadService3 service) {
        this.service = service;
    }


}
