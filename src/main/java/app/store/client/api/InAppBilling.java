/*
 * Provides the two billing calls the app uses. purchase wraps the app's listener in Listener,
 * bundles everything into a PurchaseSession, and runs ItemInfoTask under ProgressRunner.
 * checkOwnership runs a PurchaseStarter for this package's in-app items, with an OwnershipCheck
 * that carries the item and the listener. Both calls pass the progress message and the
 * authorization, and show a progress dialog only when showDialog is set.
 */
package app.store.client.api;

import android.app.Activity;

import java.util.ArrayList;

import app.billing.ItemInfoTask;
import app.billing.OwnedItemsListener;
import app.billing.PurchaseCallback;
import app.billing.PurchaseSession;
import app.billing.PurchaseStarter;
import common.ui.progress.ProgressRunner;

/**
 * アプリが呼ぶアプリ内課金の API
 */
public final class InAppBilling {

    // 購入の結果を受け取るアプリのリスナー
    public interface PurchaseListener {
        void onSuccess();

        void onError(int errorCode, String errorMessage);

        void onCancel();
    }

    // 所持確認の結果を受け取るアプリのリスナー
    public interface OwnershipListener {
        void onResult(boolean owned);

        void onError(int errorCode, String errorMessage);

        void onCancel();
    }

    // 購入の結果をアプリのリスナーに渡す
    public static final class Listener implements PurchaseCallback {
        public final PurchaseListener listener;

        public Listener(PurchaseListener listener) {
            this.listener = listener;
        }

        @Override
        public void onSuccess() {
            listener.onSuccess();
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            listener.onError(errorCode, errorMessage);
        }

        @Override
        public void onCanceled() {
            listener.onCancel();
        }
    }

    // 所持確認するアイテムとアプリのリスナー
    public static final class OwnershipCheck implements OwnedItemsListener {
        /**
         * val$a holds the item id to look for, and val$b the listener that receives the answer.
         */
        public final String val$a;
        public final OwnershipListener val$b;

        public OwnershipCheck(String itemId, OwnershipListener listener) {
            this.val$a = itemId;
            this.val$b = listener;
        }
    }

    // アイテムを購入する: アイテム情報を取得し、確認ダイアログを表示する
    public static void purchase(Activity activity, String publicKey, String authorization, String itemId,
                                String dialogTitle, boolean showDialog, PurchaseListener listener) {
        // The app's listener is reached only through this Listener, which PurchaseSession.onError
        // passes errors to.
        PurchaseSession session = new PurchaseSession(
                activity, publicKey, authorization, itemId, dialogTitle, showDialog, new Listener(listener));
        ProgressRunner.runWithProgress(activity, "認証中…。", showDialog, authorization,
                new ItemInfoTask(publicKey, activity, itemId, authorization, showDialog, session));
    }

    // アイテムを所持しているかを確認する
    public static void checkOwnership(Activity activity, String authorization, String itemId,
                                      boolean showDialog, OwnershipListener listener) {
        ProgressRunner.runWithProgress(activity, "認証中…。", showDialog, authorization,
                new PurchaseStarter(activity, showDialog, activity.getPackageName(), "inapp",
                        new ArrayList(), new OwnershipCheck(itemId, listener)));
    }
}
