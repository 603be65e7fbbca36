/*
 * Stand-in for SQLCipher for Android's net.zetetic.database.sqlcipher.SQLiteDatabase: hands each
 * call to Android's own android.database.sqlite.SQLiteDatabase. Files are stored unencrypted, so
 * an ATTACH's "KEY ''" (attach a plaintext file) is dropped before Android's SQLite sees it.
 */
package net.zetetic.database.sqlcipher;

import android.content.ContentValues;
import android.database.Cursor;

public final class SQLiteDatabase {
    public static final int CONFLICT_IGNORE = android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE;
    public static final int CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;
    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) { this.db = db; }

    public void execSQL(String sql) { db.execSQL(sql); }

    public void execSQL(String sql, Object[] args) { db.execSQL(sql.replaceFirst("(?i)^(ATTACH DATABASE .*) KEY ''$", "$1"), args); }

    /** Runs a statement that may return rows (such as a pragma) and reads its first row. */
    public void rawExecSQL(String sql) { try (Cursor cursor = db.rawQuery(sql, null)) { cursor.moveToFirst(); } }

    public Cursor rawQuery(String sql, String[] args) { return db.rawQuery(sql, args); }

    public void beginTransaction() { db.beginTransaction(); }

    public void setTransactionSuccessful() { db.setTransactionSuccessful(); }

    public void endTransaction() { db.endTransaction(); }

    public long insert(String table, String nullColumnHack, ContentValues values) { return db.insert(table, nullColumnHack, values); }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) { return db.insertOrThrow(table, nullColumnHack, values); }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) { return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm); }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) { return db.update(table, values, whereClause, whereArgs); }

    public int delete(String table, String whereClause, String[] whereArgs) { return db.delete(table, whereClause, whereArgs); }
}
