/*
 * Handles one page of the owned-items response. Each item's id is appended to a list that is
 * shared across pages. If the server sends a continuation token, the next page is requested with
 * the same arguments, the token and the same list. On the last page it reports through the
 * listener's val$b whether any collected id equals val$a. The listener is always cast to
 * InAppBilling.OwnershipCheck, so it must be one.
 */
package app.billing;

import android.app.Activity;

import app.store.client.api.InAppBilling;
import app.store.client.util.BillingRequest;

import lib.purchase.query.PurchaseQuery;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseItemsCallback implements BillingRequest.HttpCallback {
    final public Activity activity;
    final public String sku;
    final public boolean showDialog;
    final public String packageName;
    final public String type;
    final public String nonce;
    /**
     * Accumulates results across pages: the same list object is handed to each follow-up request,
     * so items from earlier pages stay in it.
     */
    final public ArrayList items;
    final public OwnedItemsListener listener;

    @Override
    public void onSuccess(String result) {
        Activity activity = this.activity;
        String sku = this.sku;
        boolean showDialog = this.showDialog;
        String packageName = this.packageName;
        String type = this.type;
        String nonce = this.nonce;
        ArrayList items = this.items;
        OwnedItemsListener listener = this.listener;
        try {
            JSONObject responseJson = new JSONObject(result);
            // A server error stops paging and goes to val$b.onError with the server's code and
            // description.
            if (responseJson.has("error")) {
                int result_code = responseJson.getInt("error");
                String error_msg = responseJson.getString("error_description");
                ((InAppBilling.OwnershipCheck) listener).val$b.onError(result_code, error_msg);
            } else {
                JSONArray itemsJson = responseJson.getJSONArray("in_app_items");
                for (int i = 0; i < itemsJson.length(); i++) {
                    PurchasedItem item = new PurchasedItem();
                    JSONObject itemJson = itemsJson.getJSONObject(i);
                    item.itemId = itemJson.getString("in_app_item_id");
                    // These values are discarded; reading them makes an item without
                    // "purchase_data" or "signature" fail the whole page as a parse error.
                    itemJson.getString("purchase_data");
                    itemJson.getString("signature");
                    items.add(item);
                }

                // more pages follow while the server sends a continuation token
                if (responseJson.has("continuation_token")) {
                    String continuation_token = responseJson.getString("continuation_token");
                    // The fields go back in the order the constructor takes them, with the token
                    // in the position where PurchaseStarter passes null for the first page.
                    PurchaseQuery.fetchPurchases(activity, sku, showDialog, packageName, type, nonce, continuation_token, items, listener);
                } else {
                    InAppBilling.OwnershipCheck state = (InAppBilling.OwnershipCheck) listener;
                    boolean matched = false;
                    // Returns on the first match: for collected ids [x, y] and val$a equal to y,
                    // the loop reaches y and reports true; if the list is exhausted, false is
                    // reported, including when no items were collected.
                    Iterator it = items.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            state.val$b.onResult(matched);
                            return;
                        } else if (((PurchasedItem) it.next()).itemId.equals(state.val$a)) {
                            matched = true;
                            state.val$b.onResult(matched);
                            return;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Malformed JSON or a missing required key is reported with code 0 and the raw
            // response.
            String error = "受信データの解析に失敗しました。" + result;
            ((InAppBilling.OwnershipCheck) listener).val$b.onError(0, error);
        }
    }

    /**
     * Transport errors carry code 0 because the server supplied no result code.
     */
    @Override
    public void onError(String errorMessage) {
        ((InAppBilling.OwnershipCheck) listener).val$b.onError(0, errorMessage);
    }

    @Override
    public void onCancel() {
        ((InAppBilling.OwnershipCheck) listener).val$b.onCancel();
    }

    public PurchaseItemsCallback(Activity activity, String sku, boolean showDialog, String packageName, String type, String nonce, ArrayList items, OwnedItemsListener listener) {
        this.activity = activity;
        this.sku = sku;
        this.showDialog = showDialog;
        this.packageName = packageName;
        this.type = type;
        this.nonce = nonce;
        this.items = items;
        this.listener = listener;
    }
}
