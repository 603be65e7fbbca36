/*
 * Defines the SQLCipher tables that sit beside the payments table, plus audit triggers on
 * payments, and reads and writes per-payment metadata. create must run before the queries here can
 * find their tables, and clear deletes every row from the tables named in TABLES. Tax category,
 * GSTIN and category reason share one payment_meta row per payment, so each writer upserts only
 * its own columns. explanation falls back through several sources to produce a user-facing reason
 * for a payment's category.
 */
package in.wellefen.app;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

/** Schema and query access for the feature tables. */
final class FeatureStore {
    /**
     * These are the tax categories offered to the user. None is also the tax_category column
     * default and the value metadata reports for a payment with no row.
     */
    static final String[] TAX = {"None","Medical","Education","Donations","Home loan interest","Business expense","Other"};
    static final String[] TABLES = {"commitments","bill_links","alert_events","audit","payment_meta","receipts","shares","advanced_rules"};

    public FeatureStore() {}

    public static void create(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS commitments(id INTEGER PRIMARY KEY,payee TEXT NOT NULL,paise INTEGER NOT NULL,day INTEGER NOT NULL,rail TEXT NOT NULL,member TEXT NOT NULL,start_period TEXT NOT NULL,active INTEGER NOT NULL DEFAULT 1)");
        database.execSQL("CREATE TABLE IF NOT EXISTS bill_links(bill_id INTEGER PRIMARY KEY,payee TEXT NOT NULL,rail TEXT NOT NULL,member TEXT NOT NULL,payment_id INTEGER NOT NULL DEFAULT 0,commitment_id INTEGER NOT NULL DEFAULT 0,period TEXT NOT NULL DEFAULT '')");
        // This partial unique index allows each commitment at most one bill link per period, while
        // rows whose commitment_id is 0 are exempt and may repeat.
        database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS bill_period ON bill_links(commitment_id,period) WHERE commitment_id<>0");
        database.execSQL("CREATE TABLE IF NOT EXISTS alert_events(name TEXT PRIMARY KEY,created INTEGER NOT NULL)");
        database.execSQL("CREATE TABLE IF NOT EXISTS audit(id INTEGER PRIMARY KEY,payment_id INTEGER NOT NULL,time INTEGER NOT NULL,field TEXT NOT NULL,old_value TEXT NOT NULL,new_value TEXT NOT NULL)");
        database.execSQL("CREATE TABLE IF NOT EXISTS payment_meta(payment_id INTEGER PRIMARY KEY,tax_category TEXT NOT NULL DEFAULT 'None',gstin TEXT NOT NULL DEFAULT '',category_reason TEXT NOT NULL DEFAULT '')");
        database.execSQL("CREATE TABLE IF NOT EXISTS receipts(payment_id INTEGER PRIMARY KEY,data TEXT NOT NULL,name TEXT NOT NULL)");
        database.execSQL("CREATE TABLE IF NOT EXISTS shares(id INTEGER PRIMARY KEY,payment_id INTEGER NOT NULL,creditor TEXT NOT NULL,debtor TEXT NOT NULL,paise INTEGER NOT NULL,settled INTEGER NOT NULL DEFAULT 0)");
        // One trigger is created per audited column of payments, and the payments table must
        // already exist for this to succeed. A trigger fires only when an update really changes
        // paise or category, and it logs the old and new values as text. strftime gives seconds,
        // so the value is multiplied by 1000 to get milliseconds.
        for (String field : new String[] {"paise","category"})
            database.execSQL("CREATE TRIGGER IF NOT EXISTS audit_" + field + " AFTER UPDATE OF " + field + " ON payments WHEN OLD." + field + "<>NEW." + field + " BEGIN INSERT INTO audit(payment_id,time,field,old_value,new_value) VALUES(NEW.id,CAST(strftime('%s','now') AS INTEGER)*1000,'" + field + "',CAST(OLD." + field + " AS TEXT),CAST(NEW." + field + " AS TEXT)); END");
    }

    public static void clear(SQLiteDatabase database) {
        for (String table : TABLES) database.delete(table, null, null);
    }

    public static List<PaymentRow> rows(Ledger ledger){
        List<PaymentRow> values=new ArrayList<>();
        // Materialises every row that Ledger.rows returns for these arguments into PaymentRow
        // objects, in cursor order.
        try(Cursor c=ledger.rows(false,"")){while(c.moveToNext())values.add(PaymentRow.from(c));}
        return values;
    }

    public static String[] metadata(Ledger ledger,long paymentId){
        // Returns a pair of tax category and GSTIN; a payment without a payment_meta row yields
        // None and an empty GSTIN.
        try(Cursor c=ledger.getReadableDatabase().rawQuery("SELECT tax_category,gstin FROM payment_meta WHERE payment_id=?",new String[]{paymentId+""})){return c.moveToFirst()?new String[]{c.getString(0),c.getString(1)}:new String[]{"None",""};}
    }

    public static void metadata(Ledger ledger,long paymentId,String category,String gstin){
        // The GSTIN is trimmed and upper-cased before it is checked, so " 27abcde1234f1z5 " is
        // stored as 27ABCDE1234F1Z5. Blank input passes and clears the stored GSTIN.
        String value=gstin.trim().toUpperCase(Locale.ROOT);
        // The pattern is two digits, five letters, four digits, a letter, a letter or digit, a
        // literal Z, then a letter or digit, 15 characters in all.
        if(!value.isEmpty()&&!value.matches("[0-9]{2}[A-Z]{5}[0-9]{4}[A-Z][A-Z0-9]Z[A-Z0-9]"))throw new IllegalArgumentException("Enter a 15-character GSTIN");
        // The upsert leaves category_reason untouched on an existing row. The category is stored
        // as given and is not checked against TAX.
        ledger.getWritableDatabase().execSQL("INSERT INTO payment_meta(payment_id,tax_category,gstin) VALUES(?,?,?) ON CONFLICT(payment_id) DO UPDATE SET tax_category=excluded.tax_category,gstin=excluded.gstin",new Object[]{paymentId,category,value});
    }

    /**
     * Only category_reason is written; a newly created row takes the column defaults for tax
     * category and GSTIN.
     */
    public static void reason(SQLiteDatabase database,long paymentId,String reason){database.execSQL("INSERT INTO payment_meta(payment_id,category_reason) VALUES(?,?) ON CONFLICT(payment_id) DO UPDATE SET category_reason=excluded.category_reason",new Object[]{paymentId,reason});}

    /**
     * Tries these sources in order: a recorded non-empty reason, then payments.edited equal to 1,
     * then a remembered rule for the normalized payee whose category still equals the row's.
     * Failing all three, it returns a generic message that depends on whether the row is
     * Uncategorized.
     */
    public static String explanation(Ledger ledger,PaymentRow row){
        try(Cursor c=ledger.getReadableDatabase().rawQuery("SELECT category_reason FROM payment_meta WHERE payment_id=?",new String[]{row.id+""})){if(c.moveToFirst()&&!c.getString(0).isEmpty())return c.getString(0);}
        try(Cursor c=ledger.getReadableDatabase().rawQuery("SELECT edited FROM payments WHERE id=?",new String[]{row.id+""})){if(c.moveToFirst()&&c.getInt(0)==1)return "This saved entry predates the category explanation log. Review or correct it if needed.";}
        try(Cursor c=ledger.getReadableDatabase().rawQuery("SELECT category FROM rules WHERE payee=?",new String[]{Ledger.normalize(row.payee)})){if(c.moveToFirst()&&c.getString(0).equals(row.category))return "Current remembered rule matches "+row.payee+" → "+row.category+".";}
        return row.category.equals("Uncategorized")?"No confident category match. Choose the purpose and category for this payment.":"The category origin was not recorded for this earlier entry. Review or correct it if needed.";
    }

    public static boolean extractGst(SQLiteDatabase database,long paymentId,String raw){
        // This is a case-insensitive search for the first GSTIN-shaped token, bounded by word
        // boundaries, anywhere in the raw text.
        Matcher match=Pattern.compile("(?i)\\b[0-9]{2}[A-Z]{5}[0-9]{4}[A-Z][A-Z0-9]Z[A-Z0-9]\\b").matcher(raw);
        if(!match.find())return false;
        // The WHERE clause keeps an existing non-empty GSTIN from being overwritten, yet the
        // method still returns true in that case. A new row gets tax category None by default.
        database.execSQL("INSERT INTO payment_meta(payment_id,gstin) VALUES(?,?) ON CONFLICT(payment_id) DO UPDATE SET gstin=excluded.gstin WHERE payment_meta.gstin=''",new Object[]{paymentId,match.group().toUpperCase(Locale.ROOT)});
        return true;
    }
}
