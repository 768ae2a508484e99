/*
 * Wraps the app's download callback in the DownloadListener type that DownloadDialogController
 * accepts; results reach the app through delegate.
 */
package app.main.lib.market;

import app.download.dialog.DownloadListener;

/**
 * DownloadDialogController の結果をアプリのコールバックに渡す
 */
public class DownloadTaskHolder implements DownloadListener {
    public final MarketBridge.DownloadServiceCallback delegate;

    public DownloadTaskHolder(MarketBridge.DownloadServiceCallback delegate) {
        this.delegate = delegate;
    }
}
