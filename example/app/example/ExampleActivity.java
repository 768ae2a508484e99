/*
 * Drives one item through the library from start to end: an ownership check, a purchase when the
 * item isn't owned, then the dialog download, then the market download. Every outcome of each
 * step, including errors and cancels, moves on to the next step. The chain therefore always
 * reaches the market download, and only the end of that download sets done. The static settings
 * must be filled in before start is called, because every request is built from them. The dialog
 * download answers through the dialogs built in onCreateDialog, whose buttons either restart it
 * confirmed or move on to the market download.
 */
package app.example;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import app.download.dialog.DownloadDialogController;
import app.download.dialog.DownloadTask;
import app.main.lib.market.DownloadTaskHolder;
import app.main.lib.market.MarketBridge;
import app.store.client.api.InAppBilling;
import app.store.client.util.BillingUtil;

/**
 * An app's screen that uses the library: it checks whether the user owns an item, buys it, then
 * downloads its data with the dialog download and the market download.
 */
public class ExampleActivity extends Activity {
    static final String TAG = "Example";
    static final String ITEM_ID = "stage2";

    // The app's settings
    public static String publicKey;
    /**
     * These must be set before start, because each call below reads them when it builds its
     * request.
     */
    public static String authorization;
    public static String listUrl;
    public static String storagePath;

    /**
     * Becomes true only when the market download ends, however it ends.
     */
    public boolean done = false;

    public void start() {
        InAppBilling.checkOwnership(this, authorization, ITEM_ID, true, new InAppBilling.OwnershipListener() {
            public void onResult(boolean owned) {
                Log.i(TAG, "ownership of " + ITEM_ID + ": " + owned);
                // Only an answer of 'not owned' leads to the purchase; errors and cancels go
                // straight to the dialog download.
                if (owned) downloadWithDialogs(0); else purchase();
            }
            public void onError(int errorCode, String errorMessage) {
                Log.i(TAG, "ownership check failed: " + errorCode + " " + errorMessage);
                downloadWithDialogs(0);
            }
            public void onCancel() {
                Log.i(TAG, "ownership check canceled");
                downloadWithDialogs(0);
            }
        });
    }

    void purchase() {
        InAppBilling.purchase(this, publicKey, authorization, ITEM_ID, "アイテムの購入", true, new InAppBilling.PurchaseListener() {
            public void onSuccess() {
                Log.i(TAG, "purchase: bought " + ITEM_ID);
                downloadWithDialogs(0);
            }
            public void onError(int errorCode, String errorMessage) {
                Log.i(TAG, "purchase failed: " + errorCode + " " + errorMessage);
                downloadWithDialogs(0);
            }
            public void onCancel() {
                Log.i(TAG, "purchase: ended without the item");
                downloadWithDialogs(0);
            }
        });
    }

    void downloadWithDialogs(int flags) {
        // flags is 0 on the first run and DownloadTask.CONFIRMED once the user has said yes, so
        // the controller is built again from scratch with that bit set. The two downloads use
        // separate subfolders of storagePath.
        DownloadDialogController controller = new DownloadDialogController(this, listUrl, "追加データ", "example",
                "追加データ", 1, storagePath + "/dialog", false, flags);
        controller.listener = new DownloadTaskHolder(new Ended("dialog download"));
        controller.start();
    }

    void marketDownload() {
        // A null file list downloads every file in the list.
        MarketBridge.startDownload(this, "追加データ", "example", listUrl, storagePath + "/market", 1, null, null,
                null, 1, 0, false, new Ended("market download"));
    }

    /**
     * Chains the downloads by name: any end of "dialog download" starts the market download, and
     * any end of "market download" sets done. The names must therefore match these strings
     * exactly.
     */
    class Ended implements MarketBridge.DownloadServiceCallback {
        final String name;

        Ended(String name) {
            this.name = name;
        }

        public void onFinished() {
            next(name + ": finished");
        }

        public void onFailed(String message) {
            next(name + ": failed " + message);
        }

        public void onCanceled() {
            next(name + ": canceled");
        }

        void next(String result) {
            Log.i(TAG, result);
            if (name.equals("market download")) done = true; else marketDownload();
        }
    }

    // The dialog download's dialogs: +20 done, +21 error, +22 canceled, +23 confirm, +24 no space
    @Override
    protected Dialog onCreateDialog(final int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage("").setCancelable(false);
        // With requestCodeBase at 1000 this is id 1023, the download confirm.
        if (id == BillingUtil.requestCodeBase + 23) {
            return builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    downloadWithDialogs(DownloadTask.CONFIRMED);
                }
            }).setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Saying no counts as a cancelled dialog download, so the chain still moves
                    // on.
                    new Ended("dialog download").onCanceled();
                }
            }).create();
        }
        // The done, error, cancel and no-space dialogs all get an OK button, which moves on to the
        // market download.
        return builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Logs the offset from the base, for example +21 for id 1021.
                Log.i(TAG, "dialog download: ended on dialog +" + (id - BillingUtil.requestCodeBase));
                marketDownload();
            }
        }).create();
    }

    /**
     * Runs before every show, so a dialog reused for the same id gets the message of the current
     * call.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        ((AlertDialog) dialog).setMessage(args.getString("message"));
    }
}
