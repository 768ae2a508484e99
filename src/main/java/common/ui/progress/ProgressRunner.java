/*
 * Asks for a nonce before running one purchase step. It opens a GET to IabApi.nonceUrl carrying
 * the user agent and the caller's value in the Iai-Authorization header. It then hands the
 * connection to BillingRequest.send with a NonceCallback that wraps the activity and the given
 * PurchaseTask, along with the progress message and the showDialog flag. An IOException while
 * building the request goes to that same callback's onError, so the task hears about failure
 * through a single path.
 */
package common.ui.progress;

import android.app.Activity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import app.billing.IabApi;
import app.billing.NonceCallback;
import app.billing.PurchaseTask;
import app.store.client.util.BillingRequest;
import app.store.client.util.BillingUtil;

/**
 * nonce を取得してから購入処理の一段を実行する
 */
public final class ProgressRunner {

    public static void runWithProgress(Activity activity, String message, boolean showDialog,
                                       String authorization, PurchaseTask task) {
        NonceCallback callback = new NonceCallback(activity, task);
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(IabApi.nonceUrl).openConnection();
            con.setRequestProperty("User-Agent", BillingUtil.userAgent);
            con.setRequestProperty("Accept-Language", "jp");
            con.setRequestProperty("Iai-Authorization", authorization);
            con.setRequestMethod("GET");
            new BillingRequest().send(activity, con, null, message, showDialog, callback);
        } catch (IOException e) {
            callback.onError("IO エラーです。" + e.toString());
        } finally {
            if (con != null) con.disconnect();
        }
    }
}
