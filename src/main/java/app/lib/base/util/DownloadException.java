/*
 * A checked download failure whose message is shown to the user as it stands; DownloadTask copies
 * it into errorMessage.
 */
package app.lib.base.util;

/**
 * ダウンロードの失敗。メッセージはそのまま利用者に表示される。
 */
public class DownloadException extends Exception {
    public DownloadException(String message) {
        super(message);
    }
}
