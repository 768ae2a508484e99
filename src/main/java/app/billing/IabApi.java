/*
 * Holds the store endpoint strings and a size constant shared by the billing classes, and derives
 * a device identifier by MD5-hashing the Android ID joined with the hardware serial into a
 * 32-character upper-case hex string.
 */
package app.billing;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class IabApi {

    static public String chargeUrl  = "https://store.example//allage/all/charge/";
    static public String apiUrl = "https://store.example/api/";
    /**
     * Built once from apiUrl when the class initializes, so reassigning apiUrl later leaves this
     * URL and the ones below unchanged.
     */
    static public String nonceUrl = apiUrl + "iai/3/nonce";
    static public String purchaseUrl = apiUrl + "iai/3/purchase/in_app_item";
    static public String inAppItemsUrl = apiUrl + "iai/3/in_app_items";
    static public String purchaseItemUrl = apiUrl + "iai/3/purchase/in_app_item";

    /**
     * 1024 * 1024 * 1024 = 1073741824, which still fits in an int.
     */
    static public int maxBytes = (1024 * 1024 * 1024); // 1G

    // Upper-case hex MD5 of ANDROID_ID + Build.SERIAL
    static public String deviceId(Context con) throws NoSuchAlgorithmException {
        String androidId = Settings.Secure.getString(
            con.getContentResolver(),
            Settings.Secure.ANDROID_ID
        );
        // A null ID or serial becomes empty, so the text "null" never ends up in the hashed
        // string.
        if (androidId == null) androidId = "";
        String os_serial = Build.SERIAL;
        if (os_serial == null) os_serial = "";

        String name = androidId + os_serial + "";
        MessageDigest md5 = MessageDigest.getInstance("MD5");

        if (md5 == null) return name;

        md5.update(name.getBytes(), 0, name.length());
        byte[] result = md5.digest();

        String sDigest = "";
        int len = result.length;
        for (int i = 0; i < len; i++) {
            int v = result[i] & 0xFF;
            // Values up to 0xF get a leading zero, so every byte gives two digits: 10 becomes
            // "0a", then "0A" after upper-casing.
            if (v <= 0XF) sDigest = sDigest + "0";
            sDigest = sDigest + Integer.toHexString(v);
        }
        return sDigest.toUpperCase(Locale.getDefault());
    }
}
