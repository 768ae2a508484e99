package app.download.dialog;

/**
 * DownloadDialogController の結果の受け取り先。DownloadTaskHolder が実装する。
 */
public interface DownloadListener {

}
