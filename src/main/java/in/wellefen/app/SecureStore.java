/*
 * Supplies the SQLCipher passphrase for the encrypted database by keeping a random passphrase in
 * private preferences, encrypted under an AES-GCM key held in the Android keystore. The short
 * overload reads the database file name and the preference-file name from the "ledger_location"
 * preferences and passes them to the full overload. The full overload loads the native library,
 * makes sure the keystore key exists, then either unwraps the stored passphrase or creates, wraps
 * and saves a new one. Both overloads synchronize on the class, so concurrent first calls in one
 * process cannot each generate a passphrase.
 */
package in.wellefen.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class SecureStore {
    public static synchronized String databaseKey(Context context) {
        SharedPreferences location = context.getSharedPreferences("ledger_location", Context.MODE_PRIVATE);
        return databaseKey(context, location.getString("database", "payments-secure.db"),
                location.getString("vault", "vault"));
    }

    public static synchronized String databaseKey(Context c, String databaseFile, String vaultPreferenceName) {
        try {
            System.loadLibrary("sqlcipher");
            SharedPreferences p = c.getSharedPreferences(vaultPreferenceName, Context.MODE_PRIVATE);
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // Each preference file gets its own keystore alias: the default "vault" maps to
            // "wellefen-database", while a name such as "vault2" maps to "wellefen-vault2".
            String alias = vaultPreferenceName.equals("vault")
                    ? "wellefen-database"
                    : "wellefen-" + vaultPreferenceName;
            if (!keyStore.containsAlias(alias)) {
                // A wrapped passphrase whose keystore key is gone can never be decrypted, so a
                // fresh key here would only mask the loss; the call fails instead.
                if (p.contains("wrapped")) throw new IllegalStateException("Device key is unavailable. Restore an encrypted backup.");
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                generator.init(new KeyGenParameterSpec.Builder(alias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build());
                generator.generateKey();
            }
            SecretKey key = (SecretKey) keyStore.getKey(alias, null);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The saved IV and the 128-bit GCM tag must match those used when wrapping; a
            // different key or altered ciphertext makes doFinal throw, and the catch below turns
            // that into the unlock message.
            if (p.contains("wrapped")) {
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128,
                        Base64.decode(p.getString("iv", ""), Base64.NO_WRAP)));
                return new String(cipher.doFinal(Base64.decode(p.getString("wrapped", ""), Base64.NO_WRAP)),
                        StandardCharsets.UTF_8);
            }
            // Removing preferences must not create a new key that hides the existing database.
            if (c.getDatabasePath(databaseFile).exists()) {
                throw new IllegalStateException("Database key is unavailable. Restore an encrypted backup.");
            }
            // 32 random bytes encode to a 44-character Base64 string, and that string is the
            // passphrase.
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            String passphrase = Base64.encodeToString(bytes, Base64.NO_WRAP);
            // No IV is supplied, so the cipher chooses one; it is read back with getIV and saved
            // next to the ciphertext for later decryption.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] wrapped = cipher.doFinal(passphrase.getBytes(StandardCharsets.UTF_8));
            // commit writes synchronously, so the passphrase is returned only after its wrapped
            // copy has been saved.
            if (!p.edit().putString("wrapped", Base64.encodeToString(wrapped, Base64.NO_WRAP))
                    .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)).commit()) {
                throw new IllegalStateException("Could not save device key");
            }
            return passphrase;
        } catch (Exception e) {
            // This method's own IllegalStateException messages pass through unchanged; any other
            // failure, such as a locked keystore, gets a generic unlock-or-restore message, with
            // the cause kept.
            throw new IllegalStateException(e instanceof IllegalStateException
                    ? e.getMessage() : "The device encryption key could not be unlocked. Retry after unlocking the phone, or restore an encrypted backup.",
                    e);
        }
    }
}
