/*
 * Keeps small string secrets in the cloud_secrets preferences file, each sealed with one Android
 * Keystore AES key. put encrypts and commits, get reads and decrypts, and remove and clear drop
 * entries without touching the key. key() creates the key on first use and returns it on later
 * calls. All public methods are static synchronized, so calls within the process run one at a
 * time.
 */
package in.wellefen.app;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Stores named secrets encrypted with an Android Keystore AES-GCM key, using the name as associated data. */
final class SecretBox {
    private static final String PREF = "cloud_secrets";
    /**
     * Stored values only decrypt with the key under this alias; if the alias changes or its key is
     * replaced, every existing entry fails in get.
     */
    private static final String ALIAS = "wellefen-account-v1";

    private static SecretKey key() throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore provider is loaded with null parameters.
        store.load(null);
        // The key is generated only when the alias is missing. Its material stays in the keystore,
        // and only a reference is returned.
        if (!store.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // GCM with no padding matches the AES/GCM/NoPadding cipher used by put and get.
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(ALIAS, null);
    }

    public static synchronized void put(Context context, String name, String value) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher creates a fresh random IV for each encryption, which
        // getIV then reads back.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        // The entry name is associated data, so a value copied under another name fails
        // authentication in get with a BadPaddingException.
        cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
        // The format is base64(IV) "." base64(ciphertext plus tag). Base64 never produces a dot,
        // so get can split on it safely.
        String stored = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + "."
                + Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        // commit writes synchronously; a false result becomes an IOException.
        if (!context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(name, stored).commit()) {
            throw new IOException("Could not save account information");
        }
    }

    public static synchronized String get(Context context, String name) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String stored = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(name, "");
        // A missing entry returns "", which looks the same to callers as a stored empty value.
        if (stored.isEmpty()) return "";
        String[] parts = stored.split("\\.");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length matches the tag that encryption appended.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
        cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
        // doFinal checks the tag, so an altered value or a different key throws instead of
        // returning text.
        return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    public static synchronized void remove(Context context, String name) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().remove(name).commit();
    }

    /**
     * clear drops every entry but keeps the keystore key, which later puts use again.
     */
    public static synchronized void clear(Context context) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
