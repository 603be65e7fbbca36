/*
 * Exports the ledger's payments as a CSV file, and writes or restores an encrypted full backup of
 * the ledger tables plus a few display settings. A backup dumps every table in TABLES as a JSON
 * array of column-to-value objects, adds the chosen preferences, seals the JSON with AES-GCM under
 * a PBKDF2 key, and writes it after the MAGIC header. Restore reads a size-capped file, checks the
 * header, decrypts, and converts each row to ContentValues using the live database's column types.
 * It then replaces every table in one transaction, runs integrity checks that roll everything back
 * on failure, and applies preferences only after that commit.
 */
package in.wellefen.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BackupFiles {
    /**
     * Written as the file header and also passed as GCM associated data; restore compares the
     * header and supplies the same bytes, so both must match for decryption to succeed.
     */
    private static final byte[] MAGIC = "PIBACK01".getBytes(StandardCharsets.US_ASCII);
    /**
     * This order sets the JSON keys that write emits and the order restore deletes and inserts in;
     * integrity checks run only after all inserts, so the order need not satisfy references.
     */
    private static final String[] TABLES = {"payments", "rules", "members", "budgets", "accounts", "bills", "commitments", "bill_links", "alert_events", "audit", "payment_meta", "receipts", "shares", "advanced_rules"};

    public BackupFiles() {}

    // Quotes a CSV cell; formula-like text is prefixed so spreadsheets treat it as plain text.
    private static String cell(String value) {
        // The (?s) flag lets the pattern match across newlines, and leading whitespace still
        // counts: " -5" becomes "' -5". The value must be non-null, since matches is called on it.
        if (value.matches("(?s)^\\s*[=+@-].*")) value = "'" + value;
        // Embedded quotes are doubled, so a"b becomes "a""b".
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    /**
     * Opening with mode "wt" truncates any existing content; both the stream and the cursor are
     * closed even if a write throws.
     */
    public static void csv(Context context, Uri uri, Ledger ledger) throws IOException {
        try (OutputStream output = context.getContentResolver().openOutputStream(uri, "wt");
             Cursor cursor = ledger.rows(false, "")) {
            // openOutputStream can return null, and the check sits inside the try so the cursor is
            // still closed.
            if (output == null) {
                throw new IOException("Missing destination");
            }
            output.write("Date,Amount INR,Payee,Method,Category,Purpose,Person,Note,Source\r\n".getBytes(StandardCharsets.UTF_8));
            while (cursor.moveToNext()) {
                PaymentRow row = PaymentRow.from(cursor);
                // The date column is an unquoted local date in the device's time zone, and the
                // last column is derived from the issuer flag rather than read from a column.
                output.write((Instant.ofEpochMilli(row.time).atZone(ZoneId.systemDefault()).toLocalDate() + "," + InboxActivity.plain(row.paise) + "," + cell(row.payee) + "," + cell(row.rail) + "," + cell(row.category) + "," + cell(row.purpose) + "," + cell(row.owner()) + "," + cell(row.note) + "," + cell(row.issuer ? "Issuer SMS" : "Imported/manual") + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Derives a 256-bit AES key with PBKDF2-HMAC-SHA256 over 210,000 iterations; the same secret
     * and salt always give the same key, which is how restore rebuilds it from the stored salt. A
     * secret shorter than 12 characters throws the unchecked IllegalArgumentException, which is
     * outside the declared exceptions.
     */
    static SecretKey key(String secret, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        if (secret == null || secret.length() < 12) {
            throw new IllegalArgumentException("Backup password is required");
        }
        PBEKeySpec spec = new PBEKeySpec(secret.toCharArray(), salt, 210_000, 256);
        try {
            return new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(), "AES");
        } finally {
            // Wipes the spec's copy of the password even when derivation throws; the String secret
            // itself is untouched.
            spec.clearPassword();
        }
    }

    public static void write(Context context, Uri uri, Ledger ledger, String secret) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        write(context, uri, ledger, secret, true);
    }

    /**
     * With receipts false the receipts key is still written, holding an empty array, so restore
     * empties that table.
     */
    public static void write(Context context, Uri uri, Ledger ledger, String secret, boolean receipts) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        JSONObject root = new JSONObject();
        root.put("format", 1);
        // Restore accepts schema values 7 through 10, so this value must stay inside that range.
        root.put("schema", 10);
        SQLiteDatabase db = ledger.getWritableDatabase();
        // Reading every table inside one transaction gives the rows a single consistent snapshot.
        db.beginTransaction();
        try {
            for (String table : TABLES) {
                JSONArray list = new JSONArray();
                if (!table.equals("receipts") || receipts) try (Cursor cursor = db.rawQuery("SELECT * FROM " + table, null)) {
                    while (cursor.moveToNext()) {
                        JSONObject item = new JSONObject();
                        for (int column = 0; column < cursor.getColumnCount(); column++) {
                            // Only INTEGER columns keep a numeric type; every other column is read
                            // as text, and a NULL leaves its key absent because JSONObject.put
                            // with null removes the name.
                            item.put(cursor.getColumnName(column), cursor.getType(column) == Cursor.FIELD_TYPE_INTEGER ? cursor.getLong(column) : cursor.getString(column));
                        }
                        list.put(item);
                    }
                }
                root.put(table, list);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        JSONObject settings = new JSONObject();
        // Only these four settings are copied, each with its own type, and absent ones are left
        // out so restore leaves them unchanged.
        for (String name : new String[]{"language_code"})
            if (preferences.contains(name)) settings.put(name, preferences.getString(name, ""));
        for (String name : new String[]{"medium_start", "large_start"})
            if (preferences.contains(name)) settings.put(name, preferences.getLong(name, 0));
        if (preferences.contains("appearance"))
            settings.put("appearance", preferences.getInt("appearance", 0));
        root.put("preferences", settings);
        byte[] plain = root.toString().getBytes(StandardCharsets.UTF_8);
        // The 30,000,000-byte cap plus 52 bytes of header, salt, nonce and tag stays under
        // restore's 32,000,000-byte read limit.
        if (plain.length > 30_000_000) throw new IOException("Backup exceeds size limit");
        byte[] encrypted = seal(secret, MAGIC, plain);
        // File layout: magic, salt, nonce, then the AES-GCM ciphertext.
        try (OutputStream output = context.getContentResolver().openOutputStream(uri, "wt")) {
            if (output == null) {
                throw new IOException("Missing destination");
            }
            output.write(MAGIC);
            output.write(encrypted);
        }
    }

    /**
     * Encrypts plain under a key derived from secret, with aad as associated data. Returns the
     * salt, the nonce, then the AES-GCM ciphertext with its tag.
     */
    static byte[] seal(String secret, byte[] aad, byte[] plain) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A fresh random salt and nonce are drawn on every call, so two backups with the same
        // password use different keys and nonces.
        byte[] salt = new byte[16];
        byte[] nonce = new byte[12];
        SecureRandom random = new SecureRandom();
        random.nextBytes(salt);
        random.nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(secret, salt), new GCMParameterSpec(128, nonce));
        cipher.updateAAD(aad);
        byte[] encrypted = cipher.doFinal(plain);
        // Salt fills bytes 0–15, the nonce 16–27 and the ciphertext starts at 28; restore reads
        // them at 8, 24 and 36 because the 8-byte MAGIC precedes this payload.
        byte[] payload = new byte[salt.length + nonce.length + encrypted.length];
        System.arraycopy(salt, 0, payload, 0, 16);
        System.arraycopy(nonce, 0, payload, 16, 12);
        System.arraycopy(encrypted, 0, payload, 28, encrypted.length);
        return payload;
    }

    /**
     * Reads to the end of the stream and throws as soon as the total would pass limit, so no more
     * than limit bytes are ever held: with limit 32,000,000 a file of exactly that size passes and
     * one byte more fails. A null stream gives an IOException.
     */
    public static byte[] readBounded(InputStream stream, int limit) throws IOException {
        if (stream == null) throw new IOException("File unavailable");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = stream.read(buffer)) != -1) {
            if (output.size() + read > limit) throw new IOException("File exceeds size limit");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    public static void restore(Context context, Uri uri, Ledger ledger, String secret) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        byte[] payload;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            payload = readBounded(input, 32_000_000);
        }
        // 52 bytes is the smallest valid file: 8 of header, 16 of salt, 12 of nonce and a 16-byte
        // tag over empty ciphertext.
        if (payload.length < 8 + 16 + 12 + 16 || !Arrays.equals(Arrays.copyOf(payload, 8), MAGIC))
            throw new IOException("Invalid backup");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(secret, Arrays.copyOfRange(payload, 8, 24)), new GCMParameterSpec(128, Arrays.copyOfRange(payload, 24, 36)));
        cipher.updateAAD(MAGIC);
        // doFinal checks the tag first, so a wrong password or any altered byte throws
        // AEADBadTagException, a BadPaddingException, before the database is touched.
        JSONObject root = new JSONObject(new String(cipher.doFinal(Arrays.copyOfRange(payload, 36, payload.length)), StandardCharsets.UTF_8));
        if (root.getInt("format") != 1 || root.getInt("schema") < 7 || root.getInt("schema") > 10)
            throw new IOException("Unsupported backup version");
        SQLiteDatabase db = ledger.getWritableDatabase();
        LinkedHashMap<String, ArrayList<ContentValues>> rows = new LinkedHashMap<>();
        for (String table : TABLES) {
            HashMap<String, String> types = new HashMap<>();
            // Column names and declared types come from the current database, not from the backup;
            // table_info columns 1 and 2 hold the name and type, and only the exact text INTEGER
            // is treated as numeric.
            try (Cursor info = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
                while (info.moveToNext()) types.put(info.getString(1), info.getString(2));
            }
            JSONArray list = root.optJSONArray(table);
            // A table missing from the backup is restored as empty.
            if (list == null) list = new JSONArray();
            if (list.length() > 100_000) throw new IOException("Too many rows");
            ArrayList<ContentValues> valuesList = new ArrayList<>();
            for (int index = 0; index < list.length(); index++) {
                JSONObject item = list.getJSONObject(index);
                ContentValues values = new ContentValues();
                // The key count must equal the column count, and each column is then fetched by
                // name, which throws on a missing key, so the row's key set has to match the
                // schema exactly.
                if (item.length() != types.size()) throw new IOException("Invalid backup columns");
                for (String column : types.keySet()) {
                    if (types.get(column).equals("INTEGER")) values.put(column, item.getLong(column));
                    else {
                        String text = item.getString(column);
                        if (text.length() > 2_000_000) throw new IOException("Invalid field");
                        values.put(column, text);
                    }
                }
                if (table.equals("payments") && (values.getAsLong("paise") <= 0 || values.getAsLong("id") <= 0))
                    throw new IOException("Invalid payment");
                // For example, min_paise 500 with max_paise 100 is rejected. Every row is parsed
                // and checked before the transaction starts, so these failures leave the database
                // unchanged.
                if (table.equals("advanced_rules") && (values.getAsLong("min_paise") < 0 || values.getAsLong("max_paise") < values.getAsLong("min_paise") || values.getAsString("payee").isEmpty()))
                    throw new IOException("Invalid conditional rule");
                valuesList.add(values);
            }
            rows.put(table, valuesList);
        }
        // Any exception before setTransactionSuccessful, including from the checks below, rolls
        // back to the data that existed before restore.
        db.beginTransaction();
        try {
            for (String table : TABLES) db.delete(table, null, null);
            for (String table : TABLES)
                for (ContentValues values : rows.get(table))
                    db.insertOrThrow(table, null, values);
            // A split_of of 0 means the payment is not a split; any other value must name a
            // restored payment.
            try (Cursor broken = db.rawQuery("SELECT id FROM payments WHERE split_of<>0 AND split_of NOT IN (SELECT id FROM payments) LIMIT 1", null)) {
                if (broken.moveToFirst())
                    throw new IOException("Broken split allocation");
            }
            for (String table : new String[]{"receipts", "payment_meta", "audit", "shares"})
                try (Cursor orphan = db.rawQuery("SELECT payment_id FROM " + table + " WHERE payment_id NOT IN (SELECT id FROM payments) LIMIT 1", null)) {
                    if (orphan.moveToFirst()) throw new IOException("Backup has an orphaned payment record");
                }
            // bill_id must always exist, while payment_id and commitment_id may be 0 to mean no
            // link.
            try (Cursor broken = db.rawQuery("SELECT bill_id FROM bill_links WHERE bill_id NOT IN (SELECT id FROM bills) OR (payment_id<>0 AND payment_id NOT IN (SELECT id FROM payments)) OR (commitment_id<>0 AND commitment_id NOT IN (SELECT id FROM commitments)) LIMIT 1", null)) {
                if (broken.moveToFirst()) throw new IOException("Backup has an invalid bill link");
            }
            // Commitments need a positive amount and a day from 1 to 31; shares need a positive
            // amount and distinct creditor and debtor.
            try (Cursor invalid = db.rawQuery("SELECT id FROM commitments WHERE paise<=0 OR day<1 OR day>31 UNION SELECT id FROM shares WHERE paise<=0 OR creditor=debtor LIMIT 1", null)) {
                if (invalid.moveToFirst()) throw new IOException("Backup has invalid amounts or commitments");
            }
            try (Cursor receiptRows = db.rawQuery("SELECT data FROM receipts", null)) {
                while (receiptRows.moveToNext()) {
                    // Receipts are stored as Base64 text; with inJustDecodeBounds only the
                    // dimensions are read, and undecodable data leaves them non-positive and is
                    // rejected. Limits are 750,000 decoded bytes and 3200 pixels per side.
                    byte[] photo = Base64.decode(receiptRows.getString(0), Base64.NO_WRAP);
                    BitmapFactory.Options sized = new BitmapFactory.Options();
                    sized.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(photo, 0, photo.length, sized);
                    if (photo.length > 750_000 || sized.outWidth <= 0 || sized.outHeight <= 0 || sized.outWidth > 3200 || sized.outHeight > 3200)
                        throw new IOException("Invalid receipt photo");
                }
            }
            // Unless keep_source is set on this device, every restored payment body is blanked, so
            // the local setting overrides what the backup holds.
            if (!context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("keep_source", false))
                db.execSQL("UPDATE payments SET body=''");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Preferences are applied only after the restored data has committed.
        JSONObject settings = root.optJSONObject("preferences");
        if (settings != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
            for (String name : new String[]{"language_code"})
                if (settings.has(name)) editor.putString(name, settings.optString(name));
            if (settings.has("appearance"))
                editor.putInt("appearance", settings.optInt("appearance", 0));
            // Missing thresholds default to 50,000 and 200,000 for the check, so a backup lacking
            // both still writes those defaults; the pair is written only when 0 ≤ medium ≤ large,
            // so medium 300,000 with large 200,000 keeps the current values.
            long medium = settings.optLong("medium_start", 50_000L);
            long large = settings.optLong("large_start", 200_000L);
            if (medium >= 0 && large >= medium) editor.putLong("medium_start", medium)
                    .putLong("large_start", large);
            editor.commit();
        }
    }
}
