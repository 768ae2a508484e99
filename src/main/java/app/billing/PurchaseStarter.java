/*
 * Starts the owned-items lookup for a purchase once a nonce arrives. It requests the first page of
 * results into the given list, and passes errors and cancellation to the listener's val$b, which
 * means the listener must be an InAppBilling.OwnershipCheck.
 */
package app.billing;

import android.app.Activity;

import app.store.client.api.InAppBilling;

import lib.purchase.query.PurchaseQuery;

import java.util.ArrayList;

public final class PurchaseStarter implements PurchaseTask {
    final public Activity activity;
    final public boolean showDialog;
    final public String sku;
    final public String itemId;
    /**
     * Given to the first query, and through it to each follow-up page request, so it collects
     * every page's items.
     */
    final public ArrayList items;
    final public OwnedItemsListener listener;

    public PurchaseStarter(Activity activity, boolean showDialog, String sku, String itemId, ArrayList items, OwnedItemsListener listener) {
        this.activity = activity;
        this.showDialog = showDialog;
        this.sku = sku;
        this.itemId = itemId;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public void onNonce(String nonce) {
        // The null sits where PurchaseItemsCallback later passes the continuation token, so this
        // request fetches the first page. The second argument is the progress text shown while the
        // request runs.
        PurchaseQuery.fetchPurchases(activity, "アイテムの購入情報を取得中…。", showDialog, sku, itemId, nonce, null, items, listener);
    }

    /**
     * Reported with code 0 because the nonce request returned no server result code.
     */
    @Override
    public void onError(String errorMessage) {
        ((InAppBilling.OwnershipCheck) listener).val$b.onError(0, errorMessage);
    }

    @Override
    public void onCancel() {
        ((InAppBilling.OwnershipCheck) listener).val$b.onCancel();
    }
}
