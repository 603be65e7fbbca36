/*
 * Keeps a single counter in ledger_revision that SQLite triggers increment after each insert,
 * update or delete on the listed tables, and reads it back. create must have run on the database
 * before read, since read expects the row with id 1. A different value between two reads means at
 * least one tracked write happened in between.
 */
package in.wellefen.app;

import android.database.Cursor;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

final class LedgerRevision {
   // Every write to a tracked table bumps the single revision counter
   public static void create(SQLiteDatabase database) {
      // IF NOT EXISTS and INSERT OR IGNORE make create idempotent, and a rerun keeps the existing
      // count.
      database.execSQL("CREATE TABLE IF NOT EXISTS ledger_revision(id INTEGER PRIMARY KEY,value INTEGER NOT NULL)");
      database.execSQL("INSERT OR IGNORE INTO ledger_revision VALUES(1,0)");
      String[] tables = new String[]{"payments", "rules", "members", "budgets", "accounts", "bills", "advanced_rules", "payment_meta", "receipts", "shares", "commitments", "bill_links"};
      int tableCount = tables.length;

      for(int i = 0; i < tableCount; ++i) {
         String table = tables[i];
         String[] operations = new String[]{"INSERT", "UPDATE", "DELETE"};
         int operationCount = operations.length;

         for(int j = 0; j < operationCount; ++j) {
            String operation = operations[j];
            // Builds 36 triggers, one per table and operation. SQLite triggers fire per row, so
            // one statement touching five rows adds five.
            database.execSQL("CREATE TRIGGER IF NOT EXISTS revision_" + table + "_" + operation + " AFTER " + operation + " ON " + table + " BEGIN UPDATE ledger_revision SET value=value+1 WHERE id=1; END");
         }
      }

   }

   /**
    * Returns the value of row 1. The cursor is closed on both paths, and a close error is attached
    * as suppressed when the read itself failed.
    */
   public static long read(Ledger ledger) {
      Cursor cursor = ledger.getReadableDatabase().rawQuery("SELECT value FROM ledger_revision WHERE id=1", null);

      long revision;
      try {
         cursor.moveToFirst();
         revision = cursor.getLong(0);
      } catch (Throwable e) {
         if (cursor != null) {
            try {
               cursor.close();
            } catch (Throwable closeError) {
               e.addSuppressed(closeError);
            }
         }

         throw e;
      }

      cursor.close();
      return revision;
   }
}
