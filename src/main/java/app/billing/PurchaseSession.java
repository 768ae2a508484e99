/*
 * Holds everything one purchase needs, from the activity and key to the item and whether to show a
 * progress dialog. InAppBilling.purchase builds it and hands it to ItemInfoTask as its
 * ItemInfoListener.
 */
package app.billing;

import android.app.Activity;

/**
 * 一回の購入処理の情報
 */
public class PurchaseSession implements ItemInfoListener {
    public final Activity activity;
    public final String key;
    public final String authorization;
    public final String itemId;
    public final String dialogTitle;
    public final boolean showDialog;    // 通信中のダイアログを表示するか
    public final PurchaseCallback callback;

    public PurchaseSession(Activity activity, String key, String authorization, String itemId,
                           String dialogTitle, boolean showDialog, PurchaseCallback callback) {
        this.activity = activity;
        this.key = key;
        this.authorization = authorization;
        this.itemId = itemId;
        this.dialogTitle = dialogTitle;
        this.showDialog = showDialog;
        this.callback = callback;
    }

    /**
     * Errors go straight to the callback, which reaches the app as onError.
     */
    public void onError(int errorCode, String errorMessage) {
        callback.onError(errorCode, errorMessage);
    }
}
