/*
 * Runs InAppBilling's purchase and ownership calls against StoreServer on 127.0.0.1. The HTTP
 * requests run on real threads while runUntil drives the main looper. Both listeners record what
 * they hear as strings in heard, such as "error 404 ..." or "owned true". The tests answer dialogs
 * by clicking buttons on the latest shown dialog.
 */
package app.billing;

import static app.MainLooper.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.store.client.api.InAppBilling;
import stubs.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingTest {
    static final String USER = "user-1";

    StoreServer store;
    Activity activity;
    final List<String> heard = new ArrayList<String>();

    final InAppBilling.PurchaseListener purchaseListener = new InAppBilling.PurchaseListener() {
        public void onSuccess() { heard.add("success"); }
        public void onError(int errorCode, String errorMessage) { heard.add("error " + errorCode + " " + errorMessage); }
        public void onCancel() { heard.add("cancel"); }
    };

    final InAppBilling.OwnershipListener ownershipListener = new InAppBilling.OwnershipListener() {
        public void onResult(boolean owned) { heard.add("owned " + owned); }
        public void onError(int errorCode, String errorMessage) { heard.add("error " + errorCode + " " + errorMessage); }
        public void onCancel() { heard.add("cancel"); }
    };

    @Before
    public void setUp() throws Exception {
        store = new StoreServer();
        // Must run before any billing call, because it points IabApi's static URLs at this
        // server's random port.
        store.pointIabApi();
        store.addItem("sword", "剣", 100);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        store.stop();
    }

    /**
     * Clears heard first so that an earlier call's result is not returned. It then waits for the
     * first entry and returns only that one.
     */
    String heardAfter(Runnable call) {
        heard.clear();
        call.run();
        runUntil(() -> !heard.isEmpty());
        return heard.get(0);
    }

    /**
     * Returns without waiting, because the purchase stops at dialogs that the test answers with
     * nextQuestion and answer.
     */
    void buy(String key, String itemId) {
        heard.clear();
        InAppBilling.purchase(activity, key, USER, itemId, "購入", true, purchaseListener);
    }

    // Waits for a dialog other than the progress dialog and the one answered before
    AlertDialog nextQuestion(Dialog previous) {
        // Also returns once a listener has heard something, so a call that ends without another
        // question does not wait out the 20-second timeout.
        runUntil(() -> !heard.isEmpty() || (ShadowDialog.getLatestDialog() != previous
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Returns the message of the dialog just answered, so the caller can check the question after
     * clicking. The wait ends when a listener hears something or another dialog becomes the
     * latest.
     */
    String answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        runUntil(() -> !heard.isEmpty() || ShadowDialog.getLatestDialog() != dialog);
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void ownershipCheckFollowsEveryPage() throws Exception {
        store.giveItem(USER, "a");
        store.giveItem(USER, "b");
        store.giveItem(USER, "sword");
        assertEquals("owned true", heardAfter(() -> InAppBilling.checkOwnership(activity, USER, "sword", true, ownershipListener)));
        assertEquals("owned false", heardAfter(() -> InAppBilling.checkOwnership(activity, USER, "shield", false, ownershipListener)));
        assertTrue(heardAfter(() -> InAppBilling.checkOwnership(activity, null, "sword", false, ownershipListener))
                .startsWith("error 0 受信データの解析に失敗しました。"));
    }

    @Test
    public void purchaseWithPointsOwnsTheItem() {
        store.givePoints(USER, 150);
        buy(store.publicKey(), "sword");
        AlertDialog confirm = nextQuestion(null);
        assertEquals("剣（￥100）を購入しますか？", answer(confirm, AlertDialog.BUTTON_POSITIVE));
        runUntil(() -> !heard.isEmpty());
        assertEquals("[success]", heard.toString());
        assertTrue(store.owns(USER, "sword"));
        buy(store.publicKey(), "sword");
        // Passing confirm makes the wait skip the first confirmation dialog, which may still be
        // the latest one.
        answer(nextQuestion(confirm), AlertDialog.BUTTON_POSITIVE);
        runUntil(() -> !heard.isEmpty());
        assertEquals("[error 403 既に所持しているアイテムです。]", heard.toString());
    }

    @Test
    public void unpaidPurchaseOffersTheChargeScreen() {
        buy(store.publicKey(), "sword");
        AlertDialog confirm = nextQuestion(null);
        answer(confirm, AlertDialog.BUTTON_POSITIVE);
        AlertDialog charge = nextQuestion(confirm);
        assertEquals("ポイントが足りません！チャージを行いますか？", answer(charge, AlertDialog.BUTTON_POSITIVE));
        assertEquals("[cancel]", heard.toString());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(IabApi.chargeUrl, opened.getDataString());
        buy(store.publicKey(), "sword");
        // Second round: yes to the new confirmation, then no to the new charge question, which
        // also ends as cancel and leaves the item unbought.
        answer(nextQuestion(charge), AlertDialog.BUTTON_POSITIVE);
        answer(nextQuestion(confirm), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("[cancel]", heard.toString());
        assertFalse(store.owns(USER, "sword"));
    }

    @Test
    public void purchaseEndsOnCancelUnknownItemOrBadKey() {
        buy(store.publicKey(), "sword");
        answer(nextQuestion(null), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("[cancel]", heard.toString());
        assertEquals("error 404 アイテムが見つかりません。(shield)",
                heardAfter(() -> InAppBilling.purchase(activity, store.publicKey(), USER, "shield", "購入", false, purchaseListener)));
        assertEquals("error 0 キースペックが不正です。",
                heardAfter(() -> InAppBilling.purchase(activity, "not a key", USER, "sword", "購入", false, purchaseListener)));
    }

    @Test
    public void deviceIdIsUpperHexMd5OfAndroidIdAndSerial() throws Exception {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        // Build.SERIAL reads "unknown" from API 26 on
        assertEquals("399AC765509273B0024DE4D05CF4AEE1", IabApi.deviceId(activity));
    }
}
