/*
 * Stand-in for Android's SMS content provider (authority "sms"), which Robolectric lacks. Messages
 * live in an in-memory SQLite table with the columns the app reads (_id, address, body, date,
 * date_sent). content://sms/inbox holds received messages, content://sms/<id> is one message, and
 * content://sms lists all. Inserts notify observers of content://sms; reading needs READ_SMS, as on
 * a device.
 */
package host;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.Telephony;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

public final class SmsProvider extends ContentProvider {
    private SQLiteDatabase messages;

    /** Registers a fresh, empty provider for the current test's application. */
    static void install() {
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
    }

    @Override public boolean onCreate() {
        messages = SQLiteDatabase.create(null);
        messages.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER NOT NULL DEFAULT 1, "
                + "address TEXT, body TEXT, date INTEGER NOT NULL DEFAULT 0, date_sent INTEGER NOT NULL DEFAULT 0)");
        return true;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("Permission Denial: reading SMS requires " + Manifest.permission.READ_SMS);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("sms");
        List<String> path = uri.getPathSegments();
        if (!path.isEmpty()) {
            // The path's value is bound ahead of the caller's arguments, as its clause comes first.
            builder.appendWhere(path.get(0).equals("inbox") ? "type=?" : "_id=?");
            List<String> values = new ArrayList<>(List.of(path.get(0).equals("inbox")
                    ? String.valueOf(Telephony.Sms.MESSAGE_TYPE_INBOX) : String.valueOf(Long.parseLong(path.get(0)))));
            if (args != null) values.addAll(List.of(args));
            args = values.toArray(new String[0]);
        }
        return builder.query(messages, projection, selection, args, null, null, sortOrder);
    }

    /** A message inserted under content://sms/inbox, or without a type, is a received one. */
    @Override public Uri insert(Uri uri, ContentValues values) {
        long id = messages.insertOrThrow("sms", null, values);
        getContext().getContentResolver().notifyChange(Telephony.Sms.CONTENT_URI, null);
        return ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id);
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("The app never changes SMS messages");
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("The app never deletes SMS messages");
    }

    @Override public String getType(Uri uri) {
        return null;
    }
}
