/*
 * Receives the outcome of one purchase; InAppBilling.Listener passes it on to the app.
 */
package app.billing;

/**
 * 購入処理の結果を受け取る。
 */
public interface PurchaseCallback {
    void onSuccess();

    void onError(int errorCode, String errorMessage);

    void onCanceled();
}
