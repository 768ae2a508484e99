/*
 * Fetches one in-app item's details once a nonce arrives and asks the user to confirm buying it.
 * onNonce encrypts the nonce with the public key, puts it into a GET query with the package name
 * and item id, and sends it through BillingRequest. A server error or parse failure goes to the
 * listener's onError. On success, a confirmation dialog with the item's name and price is shown,
 * and a PurchaseHandler for the session is stored in the shared static BillingUtil.dialogListener.
 * Every path casts listener to PurchaseSession, and cancel further casts its callback to
 * InAppBilling.Listener, so any other listener type throws ClassCastException.
 */
package app.billing;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;

import app.store.client.api.InAppBilling;
import app.store.client.util.BillingRequest;
import app.store.client.util.BillingUtil;
import app.store.client.util.PurchaseDialogs;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives onNonce, onError and onCancel through the PurchaseTask interface; NonceCallback, for
 * example, calls onNonce with the nonce parsed from a response.
 */
public final class ItemInfoTask implements PurchaseTask {
    final public String publicKey;
    final public Activity activity;
    final public String itemId;
    /**
     * Sent unchanged as the Iai-Authorization request header.
     */
    final public String authorization;
    /**
     * Passed to BillingRequest.send together with the progress text shown while the request runs.
     */
    final public boolean showDialog;
    final public ItemInfoListener listener;

    public ItemInfoTask(String publicKey, Activity activity, String itemId, String authorization, boolean showDialog, ItemInfoListener listener) {
        this.publicKey = publicKey;
        this.activity = activity;
        this.itemId = itemId;
        this.authorization = authorization;
        this.showDialog = showDialog;
        this.listener = listener;
    }

    /**
     * Errors reported before any item data exists carry result code 0.
     */
    @Override
    public void onError(String errorMessage) {
        ((PurchaseSession) listener).onError(0, errorMessage);
    }

    /**
     * Cancel goes to the listener held by the session's callback, not to the session itself.
     */
    @Override
    public void onCancel() {
        ((InAppBilling.Listener) ((PurchaseSession) listener).callback).listener.onCancel();
    }

    @Override
    public void onNonce(String nonce) {
        HttpURLConnection con = null;
        try {
            String authParams = "";
            {
                // The nonce bytes are encrypted with the parsed key and Base64-encoded. Any
                // failure in key parsing or encryption lands in the matching catch clause below,
                // which reports code 0 and a fixed message.
                String encrypted = BillingUtil.toBase64(BillingUtil.encrypt(BillingUtil.parseKey(publicKey), nonce.getBytes()));
                authParams += "encrypt_nonce=" + BillingUtil.urlEncode(encrypted);
                authParams += "&type=" + BillingUtil.urlEncode("inapp");
                authParams += "&package_name=" + BillingUtil.urlEncode(activity.getPackageName());
                // The parameter name is passed through urlEncode as well as its value, so its
                // brackets are encoded like any other reserved characters.
                authParams += "&" + BillingUtil.urlEncode("in_app_item_ids[]") + "=" + BillingUtil.urlEncode(itemId);
            }

            // A GET request carries no body, so every parameter goes into the query string.
            URL url = new URL(IabApi.inAppItemsUrl + "?" + authParams);
            con = (HttpURLConnection) url.openConnection();
            // set HTTP headers
            con.setRequestProperty("User-Agent", BillingUtil.userAgent);
            con.setRequestProperty("Accept-Language", "jp");
            con.setRequestProperty("Iai-Authorization", authorization);
            con.setRequestMethod("GET");

            // 送信
            BillingRequest client = new BillingRequest();
            // The null argument is passed where a request body would go; results arrive through
            // the anonymous HttpCallback below.
            client.send(
                activity,
                con,
                null,
                "アイテム情報を取得中…。",
                showDialog,
                new BillingRequest.HttpCallback() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject responseJson = new JSONObject(result);
                            // An "error" key takes priority: its code and "error_description" go
                            // to the session, and no dialog is shown.
                            if (responseJson.has("error")) {
                                int result_code = responseJson.getInt("error");
                                String error_msg = responseJson.getString("error_description");
                                ((PurchaseSession) listener).onError(result_code, error_msg);
                            } else {
                                JSONArray itemsJson = responseJson.getJSONArray("in_app_items");
                                // With an empty array these initial values are the ones used, so
                                // the dialog text is built from null and 0.
                                int item_price = 0;
                                String item_name = null;

                                // the last item in the list is the one offered
                                for (int i = 0; i < itemsJson.length(); i++) {
                                    JSONObject itemJson = itemsJson.getJSONObject(i);
                                    // The id and description values are discarded; reading them
                                    // makes a missing key throw JSONException, which becomes the
                                    // parse-error report.
                                    itemJson.getString("in_app_item_id");
                                    item_name = itemJson.getString("in_app_item_name");
                                    itemJson.getString("description");
                                    item_price = itemJson.getInt("price");
                                }

                                PurchaseSession session = (PurchaseSession) listener;
                                DialogFragment dialog = PurchaseDialogs.createConfirmDialog(
                                        session.dialogTitle,
                                        item_name + "（￥" + item_price + "）を購入しますか？",
                                        "はい",
                                        "キャンセル"
                                );

                                FragmentManager fragmentManager = session.activity.getFragmentManager();

                                PurchaseHandler dialogResultListener = new PurchaseHandler(session);
                                // A static field, so showing another dialog replaces this handler
                                // for every later dialog result.
                                BillingUtil.dialogListener = dialogResultListener;

                                dialog.show(fragmentManager, "purchase_item()");
                            }
                        } catch (JSONException e) {
                            // The raw response text is appended to the message to help diagnose
                            // bad data.
                            String error = "受信データの解析に失敗しました。" + result;
                            ((PurchaseSession) listener).onError(0, error);
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        ((PurchaseSession) listener).onError(0, errorMessage);
                    }

                    @Override
                    public void onCancel() {
                        ((InAppBilling.Listener) ((PurchaseSession) listener).callback).listener.onCancel();
                    }
                }
            );
        } catch(InvalidKeyException e) {
            ((PurchaseSession) listener).onError(0, "キーが不正です。");
        } catch (InvalidKeySpecException e) {
            ((PurchaseSession) listener).onError(0, "キースペックが不正です。");
        } catch (NoSuchPaddingException e) {
            ((PurchaseSession) listener).onError(0, "パディングが見つかりません。");
        } catch (BadPaddingException e) {
            ((PurchaseSession) listener).onError(0, "パディングが不正です。");
        } catch (IllegalBlockSizeException e) {
            ((PurchaseSession) listener).onError(0, "ブロックサイズが不正です。");
        } catch (NoSuchAlgorithmException e) {
            ((PurchaseSession) listener).onError(0, "アルゴリズムが見つかりません。");
        } catch (UnsupportedEncodingException e) {
            ((PurchaseSession) listener).onError(0, "サポートされていないエンコーディング形式です。");
        } catch (MalformedURLException e) {
            ((PurchaseSession) listener).onError(0, "URL が不正です。");
        } catch (ProtocolException e) {
            ((PurchaseSession) listener).onError(0, "非対応のプロトコルです。");
        } catch (IOException e) {
            ((PurchaseSession) listener).onError(0, "IO エラーです。" + e.toString());
        } finally {
            // Runs once client.send returns or an exception has been reported, on every path out
            // of onNonce.
            if (con != null) con.disconnect();
        }
    }
}
