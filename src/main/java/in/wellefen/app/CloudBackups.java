/*
 * Uploads, lists, restores and deletes encrypted ledger backups in the Google Drive app data
 * folder through the Drive v3 REST API. A backup writes the ledger into a temporary cache file
 * through BackupFiles and reads it back. It then sends the file as a multipart upload whose
 * metadata tags it as a backup, records the ledger revision, and prunes the folder to the seven
 * newest copies. list is the shared view of the account's backups: restore refuses any id it does
 * not return, and retention and deleteAll both work from it. backup, restore and deleteAll hold
 * LOCK, so they never interleave.
 */
package in.wellefen.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CloudBackups {
    /**
     * Serialises backup, restore and deleteAll in this process; restore takes CaptureControl.LOCK
     * inside this one, so code that needs both must take them in that same order.
     */
    static final Object LOCK = new Object();
    private static final String DRIVE = "https://www.googleapis.com/drive/v3/files";

    public CloudBackups() {}

    /**
     * Explicit backups pass force, so they bypass the unchanged-revision skip.
     */
    public static void backup(Context context) throws IOException, InterruptedException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException,
            ExecutionException, TimeoutException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException { backup(context, true); }

    public static void backup(Context context, boolean force) throws IOException, InterruptedException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException,
            ExecutionException, TimeoutException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        synchronized (LOCK) {
        SharedPreferences preferences = context.getSharedPreferences("cloud", Context.MODE_PRIVATE);
        long revision;
        try (Ledger ledger = new Ledger(context)) { revision = LedgerRevision.read(ledger); }
        // An unforced run returns early only when the ledger revision equals the last uploaded one
        // and the last upload is under 72,000,000 ms (20 hours) old; if either condition fails, it
        // proceeds.
        if (!force && revision == preferences.getLong("last_revision", -1)
                && System.currentTimeMillis() - preferences.getLong("last_backup", 0) < 20L*60*60*1000)
            return;
        PremiumAccess.refresh(context);
        PremiumAccess.require(context);
        String password = SecretBox.get(context, "backup_password");
        // The recovery password needs at least 12 characters; a shorter one stops the backup
        // before any temp file is created.
        if (password.length() < 12) throw new IllegalStateException("Set a recovery password first");
        // The temp file sits in the cache dir and the finally block deletes it whether the upload
        // succeeds or throws.
        File backup = File.createTempFile("cloud-encrypted-", ".backup", context.getCacheDir());
        try {
            int records;
            try (Ledger ledger = new Ledger(context);
                 Cursor cursor = ledger.rows(false, "")) {
                // The row count from ledger.rows(false, "") goes into the upload metadata as
                // records.
                records = cursor.getCount();
                BackupFiles.write(context, Uri.fromFile(backup), ledger, password,
                        preferences.getBoolean("include_receipts", true));
            }
            byte[] bytes;
            try (InputStream in = new FileInputStream(backup)) {
                // The encrypted file is read back with a 32,000,000-byte limit, the same limit
                // restore passes for downloads.
                bytes = BackupFiles.readBounded(in, 32_000_000);
            }
            // Colons in the Instant string become dashes in the file name; the wellefen_backup=1
            // property is what list filters on.
            JSONObject metadata = new JSONObject()
                    .put("name", "WelleFen-" + Instant.now().toString().replace(':', '-') + ".backup")
                    .put("parents", new JSONArray().put("appDataFolder"))
                    .put("appProperties", new JSONObject()
                            .put("wellefen_backup", "1").put("format", "10")
                            .put("records", records));
            // A random UUID boundary makes it very unlikely to appear in the encrypted bytes; the
            // multipart/related body is the JSON part, the octet-stream part, then the closing
            // --boundary--, separated by CRLF.
            String boundary = "wellefen_" + UUID.randomUUID();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(("--" + boundary + "\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n"
                    + metadata + "\r\n--" + boundary
                    + "\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            body.write(bytes);
            body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            CloudHttp.bytes("POST", "https://www.googleapis.com/upload/drive/v3/files?uploadType=multipart&fields=id",
                    GoogleConnections.accessToken(context), "multipart/related; boundary=" + boundary,
                    body.toByteArray(), 64_000);
            // Reached only if the upload call returns without throwing, so a failed upload leaves
            // the revision unrecorded and the next automatic run free to try again; backup_error
            // is cleared.
            preferences.edit().putLong("last_backup", System.currentTimeMillis())
                    .putLong("last_revision", revision).putString("backup_error", "").commit();

            // Retain the newest seven successful versions; older uploads are
            // removed only after the new one has been fully committed.
            JSONArray remaining = list(context);
            // list orders by createdTime descending, so indices 0 to 6 are the seven newest; with
            // ten files, indices 7, 8 and 9 are deleted.
            for (int i = 7; i < remaining.length(); i++)
                delete(context, remaining.getJSONObject(i).getString("id"));
        } finally { backup.delete(); }
        }
    }

    public static JSONArray list(Context context) throws IOException, InterruptedException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException, ExecutionException,
            TimeoutException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if (!AuthSession.signedIn(context))
            throw new IllegalStateException("Sign in to recover your backups");
        // Matches untrashed files carrying the wellefen_backup=1 property that backup sets on
        // every upload.
        String filter = "trashed = false and appProperties has "
                + "{ key='wellefen_backup' and value='1' }";
        JSONObject response = CloudHttp.json("GET", DRIVE + "?spaces=appDataFolder&pageSize=100"
                        + "&orderBy=createdTime%20desc&fields=files(id,name,createdTime,size,appProperties)"
                        + "&q=" + URLEncoder.encode(filter, "UTF-8"),
                GoogleConnections.accessToken(context), null);
        // A response without a files array yields an empty array, so callers can loop without a
        // null check.
        return response.optJSONArray("files") == null ? new JSONArray()
                : response.getJSONArray("files");
    }

    public static void restore(Context context, String fileId, String password) throws IOException,
            InterruptedException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            InvalidKeySpecException, ExecutionException, TimeoutException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        synchronized (LOCK) {
        if (!AuthSession.signedIn(context))
            throw new IllegalStateException("Sign in to find your backups");
        boolean listed = false;
        JSONArray listedFiles = list(context);
        // The requested id must appear in this account's own listing, so an id outside the tagged
        // backups is refused before any download.
        for (int index = 0; index < listedFiles.length(); index++) {
            if (listedFiles.getJSONObject(index).getString("id").equals(fileId)) listed = true;
        }
        if (!listed) throw new IllegalArgumentException("Backup is unavailable for this account");
        File backup = File.createTempFile("restore-encrypted-", ".backup", context.getCacheDir());
        try {
            byte[] encrypted = CloudHttp.bytes("GET", DRIVE + "/" + URLEncoder.encode(fileId, "UTF-8")
                            + "?alt=media", GoogleConnections.accessToken(context), null, null, 32_000_000);
            try (FileOutputStream out = new FileOutputStream(backup)) {
                out.write(encrypted);
            }
            // Taken inside LOCK so the ledger rewrite cannot overlap CaptureControl.clear or other
            // holders of that lock.
            synchronized (CaptureControl.LOCK) {
                try (Ledger ledger = new Ledger(context)) {
                    BackupFiles.restore(context, Uri.fromFile(backup), ledger, password);
                }
            }
            // Sent only after a completed restore and limited to this app's package, so its own
            // listeners can reload the ledger.
            context.sendBroadcast(new Intent("in.wellefen.app.LEDGER_CHANGED")
                    .setPackage(context.getPackageName()));
        } finally { backup.delete(); }
        }
    }

    public static void delete(Context context, String fileId) throws IOException, InterruptedException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException, ExecutionException,
            TimeoutException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The id is URL-encoded into the path, and 64,000 is passed as the response limit.
        CloudHttp.bytes("DELETE", DRIVE + "/" + URLEncoder.encode(fileId, "UTF-8"),
                GoogleConnections.accessToken(context), null, null, 64_000);
    }

    public static void deleteAll(Context context) throws IOException, InterruptedException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException, ExecutionException,
            TimeoutException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Holding LOCK prevents a backup from adding files while this loop deletes each file that
        // list returned.
        synchronized (LOCK) {
        JSONArray files = list(context);
        for (int index = 0; index < files.length(); index++) delete(context,
                files.getJSONObject(index).getString("id"));
        }
    }
}
