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
    final public String message;
    final public boolean showDialog;
    final public String packageName;
    final public String type;
    final public String nonce;
    final public ArrayList items;
    final public OwnedItemsListener listener;

    @Override
    public void onSuccess(String result) {
        try {
            JSONObject responseJson = new JSONObject(result);
            if (responseJson.has("error")) {
                int result_code = responseJson.getInt("error");
                String error_msg = responseJson.getString("error_description");
                ((InAppBilling.OwnershipCheck) listener).listener.onError(result_code, error_msg);
            } else {
                JSONArray itemsJson = responseJson.getJSONArray("in_app_items");
                for (int i = 0; i < itemsJson.length(); i++) {
                    PurchasedItem item = new PurchasedItem();
                    JSONObject itemJson = itemsJson.getJSONObject(i);
                    item.itemId = itemJson.getString("in_app_item_id");
                    itemJson.getString("purchase_data");
                    itemJson.getString("signature");
                    items.add(item);
                }

                // more pages follow while the server sends a continuation token
                if (responseJson.has("continuation_token")) {
                    String continuation_token = responseJson.getString("continuation_token");
                    PurchaseQuery.fetchPurchases(activity, message, showDialog, packageName, type, nonce, continuation_token, items, listener);
                } else {
                    InAppBilling.OwnershipCheck check = (InAppBilling.OwnershipCheck) listener;
                    boolean matched = false;
                    Iterator it = items.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            check.listener.onResult(matched);
                            return;
                        } else if (((PurchasedItem) it.next()).itemId.equals(check.itemId)) {
                            matched = true;
                            check.listener.onResult(matched);
                            return;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            String error = "受信データの解析に失敗しました。" + result;
            ((InAppBilling.OwnershipCheck) listener).listener.onError(0, error);
        }
    }

    @Override
    public void onError(String errorMessage) {
        ((InAppBilling.OwnershipCheck) listener).listener.onError(0, errorMessage);
    }

    @Override
    public void onCancel() {
        ((InAppBilling.OwnershipCheck) listener).listener.onCancel();
    }

    public PurchaseItemsCallback(Activity activity, String message, boolean showDialog, String packageName, String type, String nonce, ArrayList items, OwnedItemsListener listener) {
        this.activity = activity;
        this.message = message;
        this.showDialog = showDialog;
        this.packageName = packageName;
        this.type = type;
        this.nonce = nonce;
        this.items = items;
        this.listener = listener;
    }
}
