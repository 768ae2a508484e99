/*
 * Requests one page of the user's owned items. It builds a GET to IabApi.purchaseUrl whose query
 * carries the nonce, package name and type, plus continuation_token after the first page. The
 * reply goes through BillingRequest.send to a PurchaseItemsCallback, which is given every argument
 * except the token, including the items list and the listener.
 */
package lib.purchase.query;

import android.app.Activity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import app.billing.IabApi;
import app.billing.OwnedItemsListener;
import app.billing.PurchaseItemsCallback;
import app.store.client.util.BillingRequest;
import app.store.client.util.BillingUtil;

/**
 * 所持しているアイテムを一ページ取得する
 */
public final class PurchaseQuery {

    public static void fetchPurchases(Activity activity, String message, boolean showDialog, String packageName,
                                      String type, String nonce, String continuationToken, ArrayList items,
                                      OwnedItemsListener listener) {
        PurchaseItemsCallback callback = new PurchaseItemsCallback(
                activity, message, showDialog, packageName, type, nonce, items, listener);
        HttpURLConnection con = null;
        try {
            String params = "nonce=" + BillingUtil.urlEncode(nonce);
            params += "&package_name=" + BillingUtil.urlEncode(packageName);
            params += "&type=" + BillingUtil.urlEncode(type);
            // A null token asks for the first page, and the parameter is then left out entirely. A
            // later request passes the token returned with the previous page, for example "2" when
            // the server pages two items at a time.
            if (continuationToken != null) {
                params += "&continuation_token=" + BillingUtil.urlEncode(continuationToken);
            }
            con = (HttpURLConnection) new URL(IabApi.purchaseUrl + "?" + params).openConnection();
            con.setRequestProperty("User-Agent", BillingUtil.userAgent);
            con.setRequestProperty("Accept-Language", "jp");
            con.setRequestMethod("GET");
            new BillingRequest().send(activity, con, null, message, showDialog, callback);
        } catch (IOException e) {
            // A failure while opening the connection reaches the same callback as a server reply,
            // as an error string that starts with the IO error text.
            callback.onError("IO エラーです。" + e.toString());
        } finally {
            if (con != null) con.disconnect();
        }
    }
}
