/*
 * Answers the dialog shown when there are too few points. Both buttons end the purchase through
 * onCanceled, so this step never yields the item. The positive button first opens IabApi.chargeUrl
 * in a view intent on the held activity.
 */
package app.billing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.store.client.util.PurchaseDialogs;

/**
 * ポイント不足のダイアログの応答。どちらを選んでも購入はアイテムなしで終わる。
 */
public class ChargeRedirect implements PurchaseDialogs.Step {
    public final PurchaseCallback callback;
    public final Activity activity;

    public ChargeRedirect(PurchaseCallback callback, Activity activity) {
        this.callback = callback;
        this.activity = activity;
    }

    // 「チャージ画面へ」: チャージ画面を開く
    @Override
    public void startPurchase() {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(IabApi.chargeUrl)));
        callback.onCanceled();
    }

    // 「キャンセル」
    @Override
    public void onCancel() {
        callback.onCanceled();
    }
}
