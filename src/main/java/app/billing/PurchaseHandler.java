/*
 * Runs one in-app item purchase as a PurchaseDialogs step. startPurchase hands a PurchaseTask to
 * ProgressRunner, and that task's onNonce callback encrypts the JSON text it receives with the
 * session key. It posts that result, with the package name and item id, to IabApi.purchaseItemUrl
 * and parses the JSON reply. Each path reports through the session's PurchaseCallback as
 * onSuccess, onCanceled, or onError with a status code, where 0 marks local or transport failures.
 * A 402 reply instead opens a charge-confirm dialog whose choice goes to ChargeRedirect. All
 * inputs come from the PurchaseSession held in request.
 */
package app.billing;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;

import app.store.client.util.BillingRequest;
import app.store.client.util.BillingUtil;
import app.store.client.util.PurchaseDialogs;
import common.ui.progress.ProgressRunner;
import lib.text.message.format.MessageBuilder;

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

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHandler implements PurchaseDialogs.Step
{
    /**
     * Supplies the activity, key, item id, authorization, dialog settings and the callback that
     * receives every result; final, so one handler always serves the same session.
     */
    public final PurchaseSession request;

    public PurchaseHandler(PurchaseSession request)
    {
        this.request = request;
    }

    @Override
    public void startPurchase()
    {
        // The same progress text and the authorization token go to ProgressRunner, and the task's
        // three callbacks map its outcomes onto request.callback.
        ProgressRunner.runWithProgress(request.activity, "購入処理中…。", request.showDialog, request.authorization, new PurchaseTask()
        {
            @Override
            public void onNonce(String plaintextJson)
            {
                HttpURLConnection connection = null;
                try {
                    // The nonce JSON becomes bytes, is encrypted with the key parsed from
                    // request.key, then Base64- and URL-encoded; the fields are joined with & so
                    // the body reads
                    // encrypt_nonce=…&package_name=…&in_app_item_id=…&type=inapp&developer_payload=….
                    String urlParam;
                    URL url;
                    // URL引数を作成
                    urlParam = "encrypt_nonce=" + BillingUtil.urlEncode(BillingUtil.toBase64(BillingUtil.encrypt(BillingUtil.parseKey(request.key), plaintextJson.getBytes())));
                    urlParam += "&package_name=" + BillingUtil.urlEncode(request.activity.getPackageName());
                    urlParam += "&in_app_item_id=" + BillingUtil.urlEncode(request.itemId);
                    urlParam += "&type=" + BillingUtil.urlEncode("inapp");
                    urlParam += "&developer_payload=" + BillingUtil.urlEncode("xxxxx");

                    // HTTP ポスト接続
                    url = new URL(IabApi.purchaseItemUrl);
                    // Declared outside the try so the finally block can disconnect it whichever
                    // branch exits.
                    connection = (HttpURLConnection)url.openConnection();

                    connection.setRequestProperty("User-Agent", BillingUtil.userAgent);
                    connection.setRequestProperty("Accept-Language", "jp");
                    connection.setRequestProperty("Iai-Authorization", request.authorization);

                    connection.setRequestMethod("POST");
                    // Output must be enabled before a request body can be written to the
                    // connection.
                    connection.setDoOutput(true);
                    // BillingRequest writes the urlParam bytes as the body and answers through
                    // HttpCallback; onSuccess receives the reply text.
                    new BillingRequest().send(request.activity, connection, urlParam.getBytes(), "購入処理中…。", request.showDialog, new BillingRequest.HttpCallback()
                    {
                        @Override
                        public void onSuccess(String jsonData)
                        {
                            final Activity activity = request.activity;
                            final String title = request.dialogTitle;
                            final PurchaseCallback callback = request.callback;
                            try {
                                JSONObject result = new JSONObject(jsonData);
                                // 購入エラーの場合
                                if (result.has("error")) {
                                    // Both keys are read before the switch, so a reply lacking
                                    // error_description throws JSONException and reaches the catch
                                    // below even for 402 or 403.
                                    int errorStatus = result.getInt("error");
                                    String errorDescription = result.getString("error_description");
                                    switch (errorStatus) {
                                    case 402: // ポイント不足の場合
                                        DialogFragment dialog = PurchaseDialogs.createConfirmDialog(
                                                title,
                                                "ポイントが足りません！チャージを行いますか？",
                                                "チャージ画面へ",
                                                "キャンセル"
                                        );
                                        FragmentManager fragmentManager = activity.getFragmentManager();
                                        // BillingUtil.dialogListener is shared static state, set
                                        // before show so the dialog's button choice reaches this
                                        // ChargeRedirect.
                                        BillingUtil.dialogListener = new ChargeRedirect(callback, activity);
                                        dialog.show(
                                                fragmentManager,
                                                "purchase_item()"
                                        );
                                        // Returning skips the onError call below; the outcome is
                                        // left to ChargeRedirect.
                                        return;
                                    case 403: // すでに所持している場合
                                        errorStatus = result.getInt("error");
                                        // The server text is replaced by a fixed message while the
                                        // status stays 403.
                                        errorDescription = "既に所持しているアイテムです。";
                                        break;

                                    default: // その他のエラー場合
                                        errorStatus = result.getInt("error");
                                        errorDescription = result.getString("error_description");
                                    }
                                    // For example, error 500 with description "x" ends as
                                    // onError(500, "x").
                                    callback.onError(errorStatus, errorDescription);

                                } else {
                                    // 購入完了
                                    String inappPurchaseData = result.getString("inapp_purchase_data");
                                    // Success needs both keys present; a missing one throws
                                    // JSONException and becomes onError(0, …).
                                    String inappDataSignature = result.getString("inapp_data_signature");

                                    callback.onSuccess();
                                }
                            } catch (JSONException e) {
                                String message = MessageBuilder.build(
                                        "受信データの解析に失敗しました。",
                                        jsonData
                                );
                                // Status 0 because the reply could not be read; the message
                                // carries the raw reply text.
                                callback.onError(0, message);
                            }
                        }

                        @Override
                        public void onError(String message)
                        {
                            // Transport-level failures from BillingRequest carry no server status,
                            // so 0 is reported.
                            request.callback.onError(0, message);
                        }

                        @Override
                        public void onCancel()
                        {
                            request.callback.onCanceled();
                        }
                    });

                } catch (InvalidKeyException e) {
                    // Every local failure maps to a fixed message with status 0; the URL, protocol
                    // and encoding exceptions are IOException subclasses and must be caught before
                    // IOException or the code would not compile.
                    request.callback.onError(0, "キーが不正です。");
                } catch (InvalidKeySpecException e) {
                    request.callback.onError(0, "キースペックが不正です。");
                } catch (NoSuchPaddingException e) {
                    request.callback.onError(0, "パディングが見つかりません。");
                } catch (BadPaddingException e) {
                    request.callback.onError(0, "パディングが不正です。");
                } catch (IllegalBlockSizeException e) {
                    request.callback.onError(0, "ブロックサイズが不正です。");
                } catch (NoSuchAlgorithmException e) {
                    request.callback.onError(0, "アルゴリズムが見つかりません。");
                } catch (UnsupportedEncodingException e) {
                    request.callback.onError(0, "サポートされていないエンコーディング形式です。");
                } catch (MalformedURLException e) {
                    request.callback.onError(0, "URL が不正です。");
                } catch (ProtocolException e) {
                    request.callback.onError(0, "非対応のプロトコルです。");
                } catch (IOException e) {
                    // Only this branch appends the exception text, since general IO errors have no
                    // fixed meaning.
                    request.callback.onError(0, "IO エラーです。" + e.toString());
                } finally {
                    // Null when the failure came before openConnection, such as during key parsing
                    // or encryption.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }

            @Override
            public void onError(String message)
            {
                // Errors raised by ProgressRunner before any nonce arrives, also reported with
                // status 0.
                request.callback.onError(0, message);
            }

            @Override
            public void onCancel()
            {
                request.callback.onCanceled();
            }
        });
    }

    @Override
    public void onCancel()
    {
        // Cancelling the step itself, outside the progress task, reaches the same onCanceled as a
        // cancel from the task or request.
        request.callback.onCanceled();
    }
}
