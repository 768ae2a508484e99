/*
 * Cancels the task held by the shared DownloadSession service when the dialog button is pressed,
 * and does nothing if there is no service or no task.
 */
package app.download.dialog;

import android.content.DialogInterface;

public final class CancelClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (DownloadSession.service != null && DownloadSession.service.downloadTask != null) {
            DownloadSession.service.downloadTask.cancel(true);
        }
    }
}
