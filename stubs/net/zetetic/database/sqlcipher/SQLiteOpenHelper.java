/*
 * Stand-in for SQLCipher for Android's net.zetetic.database.sqlcipher.SQLiteOpenHelper (whose
 * package ships only Android native code). It hands the work to Android's own
 * android.database.sqlite, which runs under Robolectric, and STORES THE FILE UNENCRYPTED: the
 * password is not applied, and there is no keying for a hook to run around. Without an error
 * handler of the app's, a file SQLite cannot read is reported, not deleted, so the app's own
 * recovery screen can offer a restore.
 */
package net.zetetic.database.sqlcipher;

import android.content.Context;
import android.database.DatabaseErrorHandler;

public abstract class SQLiteOpenHelper implements AutoCloseable {
    private final android.database.sqlite.SQLiteOpenHelper helper;

    public SQLiteOpenHelper(Context context, String name, String password, android.database.sqlite.SQLiteDatabase.CursorFactory factory,
            int version, int minimumSupportedVersion, DatabaseErrorHandler errorHandler, Object hook, boolean enableWriteAheadLogging) {
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version, minimumSupportedVersion, errorHandler != null ? errorHandler : SQLiteOpenHelper::notADatabase) {
            @Override public void onCreate(android.database.sqlite.SQLiteDatabase db) { SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db)); }
            @Override public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) { SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion); }
            @Override public void onOpen(android.database.sqlite.SQLiteDatabase db) { SQLiteOpenHelper.this.onOpen(new SQLiteDatabase(db)); }
        };
        helper.setWriteAheadLoggingEnabled(enableWriteAheadLogging);
    }

    private static void notADatabase(android.database.sqlite.SQLiteDatabase db) { throw new android.database.sqlite.SQLiteException("file is not a database (code 26 SQLITE_NOTADB)"); }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public abstract void onOpen(SQLiteDatabase db);

    public SQLiteDatabase getReadableDatabase() { return new SQLiteDatabase(helper.getReadableDatabase()); }

    public SQLiteDatabase getWritableDatabase() { return new SQLiteDatabase(helper.getWritableDatabase()); }

    @Override public void close() { helper.close(); }
}
