/*
 * Builds a confirmation dialog for one purchase step and routes its answer. createConfirmDialog
 * packs the title, message and both button labels into the fragment's arguments, and ConfirmDialog
 * reads them back when it builds its AlertDialog. The positive button calls startPurchase and the
 * negative button calls onCancel on the object held in BillingUtil.dialogListener.
 */
package app.store.client.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * 購入処理の確認ダイアログ。ボタンは BillingUtil.dialogListener に応答を渡す。
 */
public final class PurchaseDialogs {

    // 確認ダイアログの応答
    public interface Step {
        void startPurchase();    // 肯定

        void onCancel();         // 否定
    }

    /**
     * The texts travel in the arguments Bundle rather than in fields, so a fragment recreated from
     * saved state still has them. setCancelable(false) stops back and outside taps from closing
     * the dialog, so the answer comes from one of the two buttons.
     */
    public static DialogFragment createConfirmDialog(String title, String message, String positive, String negative) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("positive", positive);
        args.putString("negative", negative);
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setArguments(args);
        dialog.setCancelable(false);
        return dialog;
    }

    public static class ConfirmDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // getArguments() holds the four keys only when the fragment was made by
            // createConfirmDialog.
            Bundle args = getArguments();
            return new AlertDialog.Builder(getActivity())
                    .setTitle(args.getString("title"))
                    .setMessage(args.getString("message"))
                    .setPositiveButton(args.getString("positive"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // dialogListener is read when the button is clicked, not when the
                            // dialog is built, so whatever listener is current at click time
                            // receives the answer.
                            BillingUtil.dialogListener.startPurchase();
                        }
                    })
                    .setNegativeButton(args.getString("negative"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BillingUtil.dialogListener.onCancel();
                        }
                    })
                    .create();
        }
    }
}
