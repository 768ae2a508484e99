/*
 * Sends one HTTP request off the UI thread and reports its body or an error back on the UI thread.
 * send copies the URL, method and headers from the caller's connection, and can show a cancelable
 * progress dialog. It then starts a thread that replays the request on a fresh connection, writes
 * any body and reads the response. The canceled flag ties the dialog's cancel to that thread's
 * result: once the user cancels, onCancel has already been called and the later result is dropped.
 * On a fresh object, the callback gets exactly one of onSuccess, onError or onCancel.
 */
package app.store.client.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * API への通信。通信は UI スレッドの外で行い、結果は UI スレッドで返す。
 */
public class BillingRequest {

    public interface HttpCallback {
        void onSuccess(String result);

        void onError(String errorMessage);

        void onCancel();
    }

    /**
     * Written on the UI thread when the dialog is cancelled, and read on the UI thread when the
     * result arrives. It is never reset, so after a cancel this object also drops the results of
     * later sends.
     */
    private boolean canceled = false;

    /**
     * connection carries the request as the caller set it up; the exchange runs on a connection
     * of its own, since callers disconnect theirs as soon as this returns.
     */
    public void send(final Activity activity, HttpURLConnection connection, final byte[] postData, String message,
                     boolean showDialog, final HttpCallback callback) {
        final URL url = connection.getURL();
        final String method = connection.getRequestMethod();
        // Read here, before the caller can disconnect, because the thread below works from these
        // copies.
        final Map<String, List<String>> headers = connection.getRequestProperties();
        // There is no dialog when showDialog is false; then nothing can set canceled, and the
        // result is always delivered.
        final ProgressDialog dialog = !showDialog ? null : ProgressDialog.show(activity, null, message, true, true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        canceled = true;
                        callback.onCancel();
                    }
                });
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = null;
                String error = null;
                HttpURLConnection con = null;
                try {
                    // Each send opens a new connection on the worker thread, so the network call
                    // never runs on the UI thread.
                    con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod(method);
                    for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                        for (String value : header.getValue()) con.addRequestProperty(header.getKey(), value);
                    }
                    if (postData != null) {
                        con.setDoOutput(true);
                        OutputStream out = con.getOutputStream();
                        out.write(postData);
                        out.close();
                    }
                    // エラーの応答も本文の JSON を呼び出し元が解析する
                    InputStream in = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream();
                    // A status of 400 or more reads the error stream, so a 404 with a JSON body,
                    // for example, reaches onSuccess. Only a missing body becomes an error, and
                    // its message names the code.
                    if (in == null) {
                        error = "通信エラーが発生しました。(" + con.getResponseCode() + ")";
                    } else {
                        result = BillingUtil.readStream(in);
                    }
                } catch (IOException e) {
                    // Connection failures and write or read errors all end here; the message
                    // carries the exception text.
                    error = "IO エラーです。" + e.toString();
                } finally {
                    if (con != null) con.disconnect();
                }
                final String body = result;
                final String errorMessage = error;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A cancel has already reported onCancel and dismissed the dialog, so the
                        // result is dropped.
                        if (canceled) return;
                        if (dialog != null) dialog.dismiss();
                        if (errorMessage != null) {
                            callback.onError(errorMessage);
                        } else {
                            callback.onSuccess(body);
                        }
                    }
                });
            }
        }).start();
    }
}
