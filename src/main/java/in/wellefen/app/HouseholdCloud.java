package in.wellefen.app;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shared household ledger. Its rows are encrypted on the phone with a key derived from the
 * household password and stored on the backend, which sees ciphertext and a version only. The
 * connected household's id and password stay in SecretBox under "household".
 */
final class HouseholdCloud {
    private HouseholdCloud() {}

    /**
     * The connected household's id, or "" when this phone is not connected or the record cannot
     * be read.
     */
    public static String id(Context context) {
        try {
            String raw = SecretBox.get(context, "household");
            return raw.isEmpty() ? "" : new JSONObject(raw).optString("id");
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Runs one household operation on the backend: create, join {code}, invite {id}, list, read
     * {id} or write {id, data, version}.
     */
    public static JSONObject call(Context context, String op, JSONObject body) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        return MembershipAdmin.call(context, "/household/" + op, body);
    }

    public static void connect(Context context, String id, String secret) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        SecretBox.put(context, "household", new JSONObject().put("id", id).put("secret", secret).toString());
    }

    public static void disconnect(Context context) {
        SecretBox.remove(context, "household");
    }

    /**
     * Returns the decrypted {rows} plus the version it was read at, which a later write must
     * carry. A household nothing was written to yet has no rows.
     */
    public static JSONObject read(Context context) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        JSONObject local = new JSONObject(SecretBox.get(context, "household"));
        JSONObject stored = call(context, "read", new JSONObject().put("id", local.getString("id")));
        String data = stored.optString("data");
        JSONObject shared = data.isEmpty() ? new JSONObject().put("rows", new JSONArray())
                : decrypt(local.getString("id"), local.getString("secret"), data);
        return shared.put("version", stored.optLong("version"));
    }

    /**
     * Encrypts the rows and uploads them with the version current was read at. The backend
     * refuses with 409 when another member wrote since.
     */
    public static void write(Context context, JSONObject current, JSONArray rows) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        JSONObject local = new JSONObject(SecretBox.get(context, "household"));
        String id = local.getString("id");
        // The household id is associated data, so one household's record cannot pass as another's.
        // Layout: salt, nonce, then the AES-GCM ciphertext with its tag, in NO_WRAP Base64.
        byte[] payload = BackupFiles.seal(local.getString("secret"), id.getBytes(StandardCharsets.UTF_8),
                new JSONObject().put("rows", rows).toString().getBytes(StandardCharsets.UTF_8));
        call(context, "write", new JSONObject().put("id", id).put("data", Base64.encodeToString(payload, Base64.NO_WRAP))
                .put("version", current.getLong("version")));
    }

    /**
     * Decrypts a household record with its password; a wrong password fails the tag check.
     */
    public static JSONObject decrypt(String id, String secret, String data) throws NoSuchAlgorithmException,
            InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException, JSONException {
        byte[] payload = Base64.decode(data, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, BackupFiles.key(secret, Arrays.copyOfRange(payload, 0, 16)),
                new GCMParameterSpec(128, Arrays.copyOfRange(payload, 16, 28)));
        cipher.updateAAD(id.getBytes(StandardCharsets.UTF_8));
        try {
            return new JSONObject(new String(cipher.doFinal(Arrays.copyOfRange(payload, 28, payload.length)), StandardCharsets.UTF_8));
        } catch (AEADBadTagException wrong) {
            throw new IllegalArgumentException("Household password is incorrect");
        }
    }
}
