/*
 * One step of a purchase that runs once a nonce arrives, or ends on an error or a cancel.
 */
package app.billing;

/**
 * 購入処理の一段。nonce を受け取ってから実行される。
 */
public interface PurchaseTask {
    void onNonce(String nonce);

    void onError(String errorMessage);

    void onCancel();
}
