/*
 * Adapts a BillingRequest HTTP callback to a PurchaseTask: a successful response is parsed as JSON
 * and its "nonce" string is passed to onNonce, while errors and cancellation are forwarded
 * unchanged.
 */
package app.billing;

import android.app.Activity;

import app.store.client.util.BillingRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class NonceCallback implements BillingRequest.HttpCallback {
    final public Activity activity;
    final public PurchaseTask callback;

    @Override
    public void onSuccess(String result) {
        PurchaseTask task = callback;
        try {
            JSONObject nonce_data = new JSONObject(result);
            String nonce = nonce_data.getString("nonce");
            // A missing "nonce" key also throws JSONException, so it is reported the same way as
            // malformed JSON.
            task.onNonce(nonce);
        } catch (JSONException e) {
            // The raw response follows the fixed message text.
            task.onError("受信データの解析に失敗しました。" + result);
        }
    }

    public NonceCallback(Activity activity, PurchaseTask callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onError(String errorMessage) {
        this.callback.onError(errorMessage);
    }

    @Override
    public void onCancel() {
        this.callback.onCancel();
    }
}
