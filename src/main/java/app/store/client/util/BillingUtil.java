/*
 * Shared helpers and settings for billing and downloads: Base64 and URL encoding, RSA key parsing
 * and encryption, stream and file I/O, and the dialog hook into the app. The static fields are
 * process-wide settings that the other classes read. requestCodeBase sets the ids of the download
 * dialogs; for example, the confirm dialog is 1000 + 23 = 1023.
 */
package app.store.client.util;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * 課金とダウンロードの共通処理
 */
public final class BillingUtil {
    public static String userAgent = "IAI-Client/3 (Android)";

    // 画面に出ている確認ダイアログの応答先
    public static PurchaseDialogs.Step dialogListener = null;

    // ダウンロード通知の ID
    public static int notificationId = 1;

    // ダウンロードのダイアログ ID の基準値 (+20 完了, +21 エラー, +22 キャンセル, +23 確認, +24 容量不足)
    public static int requestCodeBase = 1000;

    public static String toBase64(byte[] data) {
        // NO_WRAP keeps the result on one line, with no line breaks inserted every 76 characters.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    // Base64 の X.509 形式の RSA 公開鍵
    public static PublicKey parseKey(String key) throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] encoded;
        try {
            encoded = Base64.decode(key, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // A malformed Base64 string becomes InvalidKeySpecException, so callers handle bad key
            // text and a bad key the same way.
            throw new InvalidKeySpecException(e);
        }
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    }

    public static byte[] encrypt(PublicKey key, byte[] data) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        // PKCS#1 v1.5 padding limits the data to the key length in bytes minus 11, which is 245
        // bytes for a 2048-bit key. Longer data throws IllegalBlockSizeException.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    public static String urlEncode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }

    // アプリの onCreateDialog(int, Bundle) がダイアログを作る
    public static void showDialog(Activity activity, int id, Bundle args) {
        // Activity.showDialog builds the dialog through onCreateDialog only the first time for an
        // id. It then calls onPrepareDialog with args on every show.
        activity.showDialog(id, args);
    }

    public static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int size;
        // Reads in 4096-byte blocks until read reports no more data. The bytes are decoded as
        // UTF-8 in one go, so a multi-byte character split across blocks stays intact.
        while ((size = in.read(buffer)) > 0) {
            out.write(buffer, 0, size);
        }
        in.close();
        return out.toString("UTF-8");
    }

    public static void writeFile(String path, String text) throws IOException {
        // Creates or overwrites the file; the stream is closed in finally even when the write
        // fails.
        OutputStream out = new FileOutputStream(path);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
