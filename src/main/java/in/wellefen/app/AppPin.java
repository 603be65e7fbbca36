/*
 * Stores and checks an app PIN without keeping its digits. Each PIN becomes an HMAC-SHA256 under a
 * key held in the Android keystore, and only the Base64 of that value goes into the "settings"
 * preferences. set writes the digest, clears the failure count and wait time, and turns app_lock
 * on. verify refuses attempts during a wait and compares digests. After five or more failures in a
 * row, it sets a 30-second wait.
 */
package in.wellefen.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;

final class AppPin {
    public AppPin() {}
    private static byte[] digest(String pin) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        // load(null) is how the Android keystore is opened; it takes no stream or password.
        keys.load(null);
        // The key is created once on first use and reused afterwards, so digests stored by earlier
        // set calls stay comparable.
        if (!keys.containsAlias("wellefen-app-pin")) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("wellefen-app-pin", KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY).build());
            generator.generateKey();
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(keys.getKey("wellefen-app-pin", null));
        return mac.doFinal(pin.getBytes(StandardCharsets.UTF_8));
    }
    public static void set(Context c, String pin) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        // Only 6 to 12 ASCII digits pass, so "12345" and "12a456" are rejected before any key
        // work.
        if (!pin.matches("[0-9]{6,12}")) throw new IllegalArgumentException("Use 6–12 digits");
        c.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("app_pin", Base64.encodeToString(digest(pin), Base64.NO_WRAP))
                .putInt("pin_failures", 0).putLong("pin_wait", 0).putBoolean("app_lock", true).commit();
    }

    public static boolean verify(Context c, String pin) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        android.content.SharedPreferences p = c.getSharedPreferences("settings", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis(), waitUntil = p.getLong("pin_wait", 0);
        // A refused attempt throws without changing the failure count.
        if (now < waitUntil) throw new IllegalArgumentException("Wait 30 seconds before trying again");
        byte[] stored = Base64.decode(p.getString("app_pin", ""), Base64.NO_WRAP);
        // isEqual checks the whole arrays rather than stopping at the first differing byte.
        boolean ok = MessageDigest.isEqual(digest(pin), stored);
        int failures = ok ? 0 : p.getInt("pin_failures", 0) + 1;
        // The count keeps rising past five, so each further wrong PIN restarts the 30-second wait.
        // A correct PIN resets both the count and the wait to 0. commit writes synchronously
        // before returning.
        p.edit().putInt("pin_failures", failures).putLong("pin_wait", failures >= 5 ? System.currentTimeMillis() + 30_000L : 0).commit();
        return ok;
    }
}
