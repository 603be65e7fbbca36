/*
 * Stores payments parsed from SMS alerts, pasted text, statement rows and manual entry in an
 * encrypted SQLite ledger, and keeps categories, rules, members, budgets, balances and bills
 * beside them. Each capture path builds a content fingerprint, looks for an existing row by
 * fingerprint or by reference within a time window, and then either inserts a new row or refreshes
 * the unedited fields of the match. Rows the user has edited carry edited=1, and most automatic
 * updates skip them. Opening the database also runs a one-time legacy migration or a one-time
 * rescreen, each guarded by a marker row in secure_meta.
 */
package in.wellefen.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

/**
 * Opens the ledger at schema version 9 and is the single entry point for payment reads and writes;
 * the capture methods report their last result through capturedId and capturedNew.
 */
public final class Ledger extends SQLiteOpenHelper {
    /**
     * Review modes stored in the "mode" preference; mode() falls back to ASK when none is saved.
     */
    static final String AUTO = "Automatic", REVIEW = "Review every payment", ASK = "Ask when unsure";
    /**
     * Static, so that onOpen calls from several Ledger instances in one process never run
     * migration or rescreen at the same time.
     */
    private static final Object MIGRATION_LOCK = new Object();
    private final Context context;
    /**
     * True when the file name starts with "wellefen-recovered-"; such files skip the legacy
     * migration and are only rescreened.
     */
    private final boolean recovered;
    /**
     * Reset to 0/false at the start of each capture; capturedId holds the new or matched row id,
     * and capturedNew is true only when a fresh row was inserted.
     */
    long capturedId; boolean capturedNew;
    /**
     * Reads the file name from the "ledger_location" preferences, defaulting to
     * payments-secure.db, and takes the key from SecureStore.databaseKey.
     */
    public Ledger(Context context) {
        this(context, context.getSharedPreferences("ledger_location", Context.MODE_PRIVATE).getString("database", "payments-secure.db"), SecureStore.databaseKey(context));
    }
    /**
     * Returns the SHA-256 digest as 64 lowercase hex characters; the AssertionError path exists
     * only because Java requires every platform to provide SHA-256.
     */
    public static String hash(String s) { try { byte[] b = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)); StringBuilder out = new StringBuilder(); for (byte v : b) out.append(String.format(Locale.ROOT, "%02x", v & 255)); return out.toString(); } catch (Exception e) { throw new AssertionError(e); } }
    /**
     * Trims, collapses each whitespace run to one space and lower-cases, so "  Tea\tStall "
     * becomes "tea stall"; used for fingerprints and for rule payee keys.
     */
    public static String normalize(String s) { return s.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT); }

    /**
     * Keeps the application context rather than the caller's, so the helper does not hold on to an
     * activity.
     */
    public Ledger(Context context, String name, String key) { super(context.getApplicationContext(), name, key, null, 9, 0, null, null, false); this.context = context.getApplicationContext(); recovered = name.startsWith("wellefen-recovered-"); }
    /**
     * Builds the full current schema at once for a new file, so onUpgrade never runs on it, and
     * seeds the default member 'Me' that rows with an empty member are shown under.
     */
    @Override public void onCreate(SQLiteDatabase db) { db.execSQL("CREATE TABLE payments (id INTEGER PRIMARY KEY,fingerprint TEXT UNIQUE NOT NULL,reference TEXT NOT NULL,kind TEXT NOT NULL,paise INTEGER NOT NULL,time INTEGER NOT NULL,payee TEXT NOT NULL,rail TEXT NOT NULL,category TEXT NOT NULL,suggestion TEXT NOT NULL,review INTEGER NOT NULL,edited INTEGER NOT NULL DEFAULT 0,issuer_alert INTEGER NOT NULL DEFAULT 0,funding TEXT NOT NULL DEFAULT '',note TEXT NOT NULL DEFAULT '',project TEXT NOT NULL DEFAULT '',reimbursable INTEGER NOT NULL DEFAULT 0,purpose TEXT NOT NULL DEFAULT '',body TEXT NOT NULL DEFAULT '',account_label TEXT NOT NULL DEFAULT '',refund_of INTEGER NOT NULL DEFAULT 0,split_of INTEGER NOT NULL DEFAULT 0,member TEXT NOT NULL DEFAULT '', source_label TEXT NOT NULL DEFAULT 'Imported')"); db.execSQL("CREATE INDEX payment_reference ON payments(reference, paise)"); db.execSQL("CREATE TABLE rules (payee TEXT PRIMARY KEY, category TEXT NOT NULL, purpose TEXT NOT NULL DEFAULT '')"); createExtras(db); db.execSQL("CREATE TABLE members (name TEXT PRIMARY KEY)"); db.execSQL("CREATE TABLE budgets (category TEXT PRIMARY KEY, paise INTEGER NOT NULL)"); db.execSQL("INSERT INTO members(name) VALUES ('Me')"); }
    /**
     * Runs on every open: createExtras and the IF NOT EXISTS statements are idempotent.
     * Afterwards, unless the keep_source setting is on, every stored message body is blanked.
     */
    @Override public void onOpen(SQLiteDatabase db) { synchronized(MIGRATION_LOCK) { createExtras(db); LedgerRevision.create(db); db.execSQL("CREATE TABLE IF NOT EXISTS secure_meta (name TEXT PRIMARY KEY)"); if (!recovered) migrateLegacy(db); else rescreen(db); if (!context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("keep_source", false)) db.execSQL("UPDATE payments SET body='' WHERE body<>''"); } }
    /**
     * Copies a pre-encryption payments.db into this ledger once, then deletes the old file and
     * rescreens.
     */
    private void migrateLegacy(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS secure_meta (name TEXT PRIMARY KEY)");
        Cursor done = db.rawQuery("SELECT name FROM secure_meta WHERE name='legacy_migrated'", null);
        // The marker row already exists, so only a leftover old file is removed before
        // rescreening.
        try { if (done.moveToFirst()) { File old = context.getDatabasePath("payments.db"); if (old.exists()) android.database.sqlite.SQLiteDatabase.deleteDatabase(old); rescreen(db); return; } } finally { done.close(); }
        // With no old file there is nothing to copy, but the marker is still written so this check
        // is not repeated on later opens.
        File old = context.getDatabasePath("payments.db"); if (!old.exists()) { db.execSQL("INSERT INTO secure_meta VALUES ('legacy_migrated')"); rescreen(db); return; }
        // Attaches the old file under the schema name oldledger so both databases can be read in
        // one SQL statement.
        db.execSQL("ATTACH DATABASE ? AS oldledger KEY ''", new Object[]{old.getAbsolutePath()});
        // For each table present in the old file, copies only the columns both schemas share, so
        // older files lacking later columns still import and new columns take their defaults. If a
        // main table ends up with fewer rows than the old one, the exception rolls back every copy
        // and the marker alike; DETACH runs in finally, and the old file is deleted only after a
        // successful commit.
        try { db.beginTransaction(); try { for (String table : new String[]{"payments","rules","members","budgets"}) { java.util.Set<String> oldColumns = new java.util.LinkedHashSet<>(); Cursor info = db.rawQuery("PRAGMA oldledger.table_info(" + table + ")", null); try { while (info.moveToNext()) oldColumns.add(info.getString(1)); } finally { info.close(); } if (oldColumns.isEmpty()) continue; java.util.List<String> columns = new java.util.ArrayList<>(); info = db.rawQuery("PRAGMA main.table_info(" + table + ")", null); try { while (info.moveToNext()) if (oldColumns.contains(info.getString(1))) columns.add(info.getString(1)); } finally { info.close(); } String list = String.join(",", columns); db.execSQL("INSERT OR REPLACE INTO main." + table + "(" + list + ") SELECT " + list + " FROM oldledger." + table); Cursor oldCount = db.rawQuery("SELECT COUNT(*) FROM oldledger." + table, null), newCount = db.rawQuery("SELECT COUNT(*) FROM main." + table, null); try { oldCount.moveToFirst(); newCount.moveToFirst(); if (newCount.getLong(0) < oldCount.getLong(0)) throw new IllegalStateException("Incomplete ledger migration"); } finally { oldCount.close(); newCount.close(); } } db.execSQL("INSERT INTO secure_meta VALUES ('legacy_migrated')"); db.setTransactionSuccessful(); } finally { db.endTransaction(); } } finally { db.execSQL("DETACH DATABASE oldledger"); } android.database.sqlite.SQLiteDatabase.deleteDatabase(old); rescreen(db); }
    /**
     * Runs once per ledger, guarded by its own marker row. Each non-cash row not already excluded
     * whose body AlertParser cannot parse but rejectedRequest flags is set to 'Not a payment' with
     * review cleared, and all of it commits in one transaction together with the marker.
     */
    private void rescreen(SQLiteDatabase db) { Cursor done = db.rawQuery("SELECT name FROM secure_meta WHERE name='screened_v13'", null); try { if (done.moveToFirst()) return; } finally { done.close(); } db.beginTransaction(); try { Cursor cursor = db.rawQuery("SELECT id,body FROM payments WHERE rail<>'Cash' AND category<>'Not a payment'", null); try { while (cursor.moveToNext()) { String body = cursor.getString(1); if (AlertParser.parse(body) == null && AlertParser.rejectedRequest(body)) db.execSQL("UPDATE payments SET category='Not a payment',review=0 WHERE id=?", new Object[]{cursor.getLong(0)}); } } finally { cursor.close(); } db.execSQL("INSERT INTO secure_meta VALUES ('screened_v13')"); db.setTransactionSuccessful(); } finally { db.endTransaction(); } }
    /**
     * Steps are cumulative: a version 2 file runs every block from oldVersion < 3 onward in order.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Reclassifies untouched rows whose payee text shows a request prompt or a checkout page,
        // as long as no note, project or reimbursable flag was set on them.
        if (oldVersion < 2) db.execSQL("UPDATE payments SET category='Not a payment', suggestion='', review=0, payee='' WHERE category IN ('Uncategorized','Income','Refund') AND note='' AND project='' AND reimbursable=0 AND (LOWER(payee) LIKE 'approve this request%' OR LOWER(payee)='checkout')");
        if (oldVersion < 3) { db.execSQL("ALTER TABLE payments ADD COLUMN issuer_alert INTEGER NOT NULL DEFAULT 0"); db.execSQL("ALTER TABLE payments ADD COLUMN funding TEXT NOT NULL DEFAULT ''"); }
        // Counts rows as user-edited if they already carry user data or were taken out of review,
        // so later captures will not overwrite them.
        if (oldVersion < 4) { db.execSQL("ALTER TABLE payments ADD COLUMN edited INTEGER NOT NULL DEFAULT 0"); db.execSQL("UPDATE payments SET edited=1 WHERE note<>'' OR project<>'' OR reimbursable=1 OR review=0"); }
        // If adding purpose to rules fails, the fallback only creates the rules table when it is
        // absent.
        if (oldVersion < 5) { db.execSQL("ALTER TABLE payments ADD COLUMN purpose TEXT NOT NULL DEFAULT ''"); db.execSQL("ALTER TABLE payments ADD COLUMN body TEXT NOT NULL DEFAULT ''"); db.execSQL("ALTER TABLE payments ADD COLUMN account_label TEXT NOT NULL DEFAULT ''"); db.execSQL("ALTER TABLE payments ADD COLUMN refund_of INTEGER NOT NULL DEFAULT 0"); db.execSQL("ALTER TABLE payments ADD COLUMN split_of INTEGER NOT NULL DEFAULT 0"); try { db.execSQL("ALTER TABLE rules ADD COLUMN purpose TEXT NOT NULL DEFAULT ''"); } catch (RuntimeException conflict) { db.execSQL("CREATE TABLE IF NOT EXISTS rules (payee TEXT PRIMARY KEY, category TEXT NOT NULL, purpose TEXT NOT NULL DEFAULT '')"); } }
        // Re-seeds 'Me' with INSERT OR IGNORE so a member list that already exists is left as it
        // is.
        if (oldVersion < 6) { db.execSQL("ALTER TABLE payments ADD COLUMN member TEXT NOT NULL DEFAULT ''"); db.execSQL("CREATE TABLE IF NOT EXISTS members (name TEXT PRIMARY KEY)"); db.execSQL("CREATE TABLE IF NOT EXISTS budgets (category TEXT PRIMARY KEY, paise INTEGER NOT NULL)"); db.execSQL("INSERT OR IGNORE INTO members(name) VALUES ('Me')"); }
        if (oldVersion < 7) db.execSQL("ALTER TABLE payments ADD COLUMN source_label TEXT NOT NULL DEFAULT 'Imported'");
    }
    /**
     * Creates, only where missing, the tables shared by onCreate and onOpen, including those owned
     * by FeatureStore and AdvancedRules.
     */
    private void createExtras(SQLiteDatabase db) { FeatureStore.create(db); AdvancedRules.create(db); db.execSQL("CREATE TABLE IF NOT EXISTS sms_review (sms_id INTEGER NOT NULL,body_hash TEXT NOT NULL,sender TEXT NOT NULL,received INTEGER NOT NULL,reason TEXT NOT NULL,status INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(sms_id,body_hash))"); db.execSQL("CREATE TABLE IF NOT EXISTS accounts(name TEXT PRIMARY KEY,balance INTEGER NOT NULL,as_of INTEGER NOT NULL,type TEXT NOT NULL)"); db.execSQL("CREATE TABLE IF NOT EXISTS bills(id INTEGER PRIMARY KEY,title TEXT NOT NULL,due INTEGER NOT NULL,paise INTEGER NOT NULL,paid INTEGER NOT NULL DEFAULT 0,notified INTEGER NOT NULL DEFAULT 0)"); }

    /**
     * The row starts as an issuer alert labelled "Issuer SMS" only when the caller passes
     * issuerAlert; the body is stored only if keep_source is on.
     */
    private ContentValues baseValues(AlertParser.Payment p, String fingerprint, long time, boolean issuerAlert, String body, String apply, String purpose, boolean review) { ContentValues v = new ContentValues(); v.put("fingerprint", fingerprint); v.put("reference", p.reference); v.put("kind", p.kind); v.put("paise", p.paise); v.put("time", time); v.put("payee", p.payee); v.put("rail", p.rail); v.put("category", apply); v.put("suggestion", p.suggestion == null ? "" : p.suggestion); v.put("review", review ? 1 : 0); v.put("issuer_alert", issuerAlert ? 1 : 0); v.put("source_label", issuerAlert ? "Issuer SMS" : "Imported"); v.put("funding", p.funding); v.put("purpose", purpose); v.put("body", retained(body)); v.put("account_label", p.account); return v; }

    public boolean captureSms(String body, long sent, String address) { return captureSms(body, sent, address, AlertParser.parse(body)); }

    /**
     * Gates the message by sender and content, stores it through capture, then downgrades rows
     * from non-issuer senders and records any balance the message carries.
     */
    public boolean captureSms(String body, long sent, String address, AlertParser.Payment p) {
        capturedId = 0; capturedNew = false;
        // A blocked message that reads as a rejected request also marks rows with the same stored
        // body as 'Not a payment'.
        if (!PaymentReceiver.canCapture(address, body, p)) { if (p == null && AlertParser.rejectedRequest(body)) getWritableDatabase().execSQL("UPDATE payments SET category='Not a payment',review=0 WHERE body=?", new Object[]{body}); return false; }
        boolean inserted = capture(body, sent, true, p);
        // A new row from a sender that is not an issuer is labelled by whether the user accepted
        // that sender, is not treated as an issuer alert and goes back to review; rows the user
        // already edited keep their values.
        if (inserted && capturedId > 0 && !PaymentReceiver.isIssuerSender(address)) { ContentValues weak = new ContentValues(); weak.put("source_label", PaymentReceiver.accepted(context, address) ? "User-approved SMS sender" : "SMS · unconfirmed sender"); weak.put("issuer_alert", 0); weak.put("review", 1); getWritableDatabase().update("payments", weak, "id=? AND edited=0", new String[]{capturedId + ""}); }
        // Reads a balance such as "Avl Bal: Rs 1,234.5" as 123450 paise through BigDecimal; more
        // than two decimals or an overflow return early without saving a balance. Card messages
        // count only when they mention "outstanding". A sender such as "AB-XYZBNK-T" becomes
        // account name "XYZBNK <account> · Bank account", and the upsert replaces an existing
        // balance only when this message's time is not older.
        if (p != null && !p.account.isEmpty()) { Matcher bal = Pattern.compile("(?i)\\b(?:avl\\s+bal(?:ance)?|bal(?:ance)?|outstanding)\\s*[:=]?\\s*(?:INR|Rs\\.?|₹)\\s*(-?[0-9,]+(?:\\.[0-9]{1,2})?)").matcher(body); if (bal.find() && (!p.funding.equals("Credit card") || body.toLowerCase(Locale.ROOT).contains("outstanding"))) { long amount; try { amount = new java.math.BigDecimal(bal.group(1).replace(",", "")).movePointRight(2).longValueExact(); } catch (ArithmeticException | NumberFormatException bad) { return inserted; } String name = address.toUpperCase(Locale.ROOT).replaceFirst("^[A-Z]{2}-", "").replaceFirst("-[A-Z]$", "") + " " + p.account + (p.funding.equals("Credit card") ? " · Credit card" : " · Bank account"); getWritableDatabase().execSQL("INSERT INTO accounts(name,balance,as_of,type) VALUES(?,?,?,?) ON CONFLICT(name) DO UPDATE SET balance=excluded.balance,as_of=excluded.as_of,type=excluded.type WHERE excluded.as_of>=accounts.as_of", new Object[]{name, amount, sent, body.toLowerCase(Locale.ROOT).contains("outstanding") ? "Card outstanding" : "Bank balance"}); } }
        return inserted;
    }

    public boolean capturePasted(String body, long sent) { return capture(body, sent, false); }

    private boolean capture(String body, long sent, boolean sms) { return capture(body, sent, sms, AlertParser.parse(body)); }

    /**
     * Does all rule lookup, review decision and insert or merge inside one transaction; it returns
     * true for a new row or a merged existing row and false when nothing was stored.
     */
    private boolean capture(String body, long sent, boolean sms, AlertParser.Payment parsed) {
        capturedId = 0; capturedNew = false;
        // A message that fails the financial check and does not parse at all marks unedited rows
        // with the same body as 'Not a payment'.
        if (!AlertParser.isFinancial(parsed, body)) { if (parsed == null) { ContentValues disposition = new ContentValues(); disposition.put("category", "Not a payment"); disposition.put("review", 0); getWritableDatabase().update("payments", disposition, "body=? AND edited=0", new String[]{body}); } return false; }
        LocalDate alertDate = AlertParser.alertDate(body);
        // An explicit date in the alert wins and is stored as local midnight; otherwise the send
        // time is used.
        long time = alertDate == null ? sent : alertDate.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        AlertParser.Payment p = parsed;
        // SMS fingerprints include the send time, so the same text sent twice gives two
        // fingerprints, while pasted text always uses "import" and repeats to the same
        // fingerprint.
        String fingerprint = hash(normalize(body) + "|" + (sms ? sent : "import")), rule = "", apply = "", purpose = p.purpose == null ? "" : p.purpose; boolean review;
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction(); try {
        // Exact-payee rules apply only to expenses, keyed by the normalized payee; a stored
        // non-empty purpose replaces the parsed one.
        if ("Expense".equals(p.kind) && !p.payee.isEmpty()) try (Cursor cursor = db.rawQuery("SELECT category, purpose FROM rules WHERE payee=?", new String[]{normalize(p.payee)})) { if (cursor.moveToFirst()) { apply = cursor.getString(0); rule = "Remembered rule matched " + p.payee + " → " + apply + "."; if (cursor.getString(1) != null && !cursor.getString(1).isEmpty()) purpose = cursor.getString(1); } else rule = "Suggested from the merchant or financial alert pattern."; } else rule = "Suggested from the merchant or financial alert pattern.";
        // A conditional rule match overrides the simple rule; without premium access it is turned
        // into a blank category that must be reviewed.
        AdvancedRules.Match advanced = "Expense".equals(p.kind) ? AdvancedRules.match(db, p.payee, p.paise, p.rail) : null; if (advanced != null) { if (!PremiumAccess.active(context)) { advanced.ask = true; advanced.category = ""; advanced.purpose = ""; } apply = advanced.category; purpose = advanced.purpose; rule = advanced.ask ? "Conditional rules need your review." : "Matched payee, amount and payment method."; }
        // The parser's suggestion is the fallback only when neither kind of rule gave a category.
        if (advanced == null && apply.isEmpty()) apply = p.suggestion == null ? "" : p.suggestion;
        boolean ask = advanced != null && advanced.ask;
        // Review is needed when a conditional rule asks for it, in "review every payment" mode, or
        // in "ask" mode for an expense that still has no category.
        review = ask || REVIEW.equals(mode()) || (ASK.equals(mode()) && apply.isEmpty() && "Expense".equals(p.kind));
        // Pasted expenses always go to review; non-expense kinds store their kind as the category
        // and follow the global mode alone, and an expense with no category becomes Uncategorized.
        if (!sms && "Expense".equals(p.kind)) review = true; if (!"Expense".equals(p.kind)) { apply = p.kind; review = REVIEW.equals(mode()); } else if (apply.isEmpty()) apply = "Uncategorized";
        // An insert ignored because the fingerprint already exists returns false. A matched row
        // gets the newer reference, payee, amount and source fields only if unedited, and the
        // category is retried only while it is still Uncategorized, in review and free of note and
        // project. The merge path returns true without setting capturedNew.
        long existing = findExisting(db, fingerprint, p, time); if (existing == -1) { long id = db.insertWithOnConflict("payments", null, baseValues(p, fingerprint, time, sms, body, apply, purpose, review), SQLiteDatabase.CONFLICT_IGNORE); if (id != -1) { capturedId = id; capturedNew = true; linkRefund(db, id, p); FeatureStore.extractGst(db, id, body); FeatureStore.reason(db, id, apply.equals("Uncategorized") ? "No confident category match. Choose a category for this payment." : rule); } db.setTransactionSuccessful(); return id != -1; } capturedId = existing; FeatureStore.extractGst(db, existing, body); ContentValues keep = new ContentValues(); if (!p.reference.isEmpty()) keep.put("reference", p.reference); if (!p.payee.isEmpty()) keep.put("payee", p.payee); if (!p.account.isEmpty()) keep.put("account_label", p.account); keep.put("body", retained(body)); keep.put("kind", p.kind); keep.put("paise", p.paise); if (alertDate != null) keep.put("time", time); if (sms) { keep.put("issuer_alert", 1); keep.put("funding", p.funding); } db.update("payments", keep, "id=? AND edited=0", new String[]{Long.toString(existing)}); if (sms) { ContentValues alertSource=new ContentValues(); alertSource.put("issuer_alert",1); alertSource.put("source_label","Issuer SMS"); db.update("payments",alertSource,"id=? AND edited=0",new String[]{Long.toString(existing)}); } if (!apply.isEmpty() && "Expense".equals(p.kind)) { ContentValues retry = new ContentValues(); retry.put("suggestion", apply); retry.put("purpose", purpose); if (!review) { retry.put("category", apply); retry.put("review", 0); } db.update("payments", retry, "id=? AND category='Uncategorized' AND review=1 AND edited=0 AND note='' AND project=''", new String[]{Long.toString(existing)}); } db.setTransactionSuccessful(); } finally { db.endTransaction(); } return true;
    }

    public int captureMany(String text) {
        // Text is split on blank lines; if that gives one block, it is split per line instead.
        // Each block gets its own time in milliseconds so SMS-style fingerprints cannot collide,
        // and when no block stored anything the whole text is tried once as a single message.
        if (text == null || text.trim().isEmpty()) return 0; long clock = System.currentTimeMillis(); String[] blocks = text.split("\\n\\s*\\n"); if (blocks.length < 2) blocks = text.split("\\n"); int captured = 0; for (String block : blocks) if (capture(block, clock++, false)) captured++; if (captured == 0 && capture(text, clock, false)) captured = 1; return captured;
    }

    /**
     * Reports a duplicate when a row on the same local day with equal amount and kind either has a
     * reference found in the upper-cased description or a normalized payee of at least 3
     * characters found in the description.
     */
    public boolean statementDuplicate(ImportFiles.StatementRow row) { long start = row.date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), end = row.date.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(); try (Cursor cursor = getReadableDatabase().rawQuery("SELECT payee,reference FROM payments WHERE time>=? AND time<? AND paise=? AND kind=? AND category<>'Not a payment'", new String[]{Long.toString(start), Long.toString(end), Long.toString(row.paise), row.kind})) { while (cursor.moveToNext()) { String payee = normalize(cursor.getString(0)), reference = cursor.getString(1); if ((!reference.isEmpty() && row.description.toUpperCase(Locale.ROOT).contains(reference)) || (payee.length() >= 3 && normalize(row.description).contains(payee))) return true; } } return false; }

    public long importStatement(ImportFiles.StatementRow row) {
        // Returns -1 if the same rail and row key were imported before.
        String fingerprint = hash("statement|" + row.rail + "|" + row.key);
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id FROM payments WHERE fingerprint=?", new String[]{fingerprint})) { if (cursor.moveToFirst()) return -1; }
        if (!row.reference.isEmpty()) {
            long start = row.date.minusDays(2).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), end = row.date.plusDays(3).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            // Rows with the same reference are grouped into split families from the parent id, and
            // only families whose total equals the row amount match; for example, a parent of 600
            // plus a child of 400 matches a statement row of 1000. The window runs from two days
            // before to the end of two days after the row date.
            try (Cursor cursor = getReadableDatabase().rawQuery("SELECT SUM(paise) FROM payments WHERE reference=? AND kind=? AND time>=? AND time<? AND category<>'Not a payment' GROUP BY CASE WHEN split_of=0 THEN id ELSE split_of END HAVING SUM(paise)=CAST(? AS INTEGER)", new String[]{row.reference, row.kind, start + "", end + "", row.paise + ""})) { if (cursor.moveToFirst()) return -1; }
        }
        // Statement rows always enter review, card rails keep their card as funding and everything
        // else counts as a bank account; the return value is -1 if the insert is ignored.
        ContentValues values = new ContentValues(); values.put("fingerprint", fingerprint); values.put("reference", row.reference); values.put("kind", row.kind); values.put("paise", row.paise); values.put("time", row.date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()); values.put("payee", row.description); values.put("rail", row.rail); values.put("funding", row.rail.equals("Credit card") || row.rail.equals("Debit card") ? row.rail : "Bank account"); values.put("source_label", row.source); values.put("category", row.kind.equals("Expense") ? "Uncategorized" : row.kind); values.put("suggestion", ""); values.put("review", 1); values.put("body", "Reviewed statement row: " + row.date + " | " + row.description + " | " + row.paise); return getWritableDatabase().insertWithOnConflict("payments", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public long recordReviewedSms(String body,long sent,long paise,long time,String payee,String kind,String funding) {
        // Uses the same fingerprint formula as SMS capture, so a message already captured returns
        // that row's id instead of adding another. The row is created through addManual inside
        // this transaction and is then overwritten as a user-edited, reviewed row with its own
        // source label and funding.
        String fingerprint=hash(normalize(body)+"|"+sent); SQLiteDatabase db=getWritableDatabase(); db.beginTransaction(); try { try(Cursor existing=db.rawQuery("SELECT id FROM payments WHERE fingerprint=?",new String[]{fingerprint})) { if(existing.moveToFirst()){db.setTransactionSuccessful();return existing.getLong(0);} } long id=addManual(paise,time,payee,kind.equals("Expense")?"Uncategorized":kind,funding,"Me"); ContentValues source=new ContentValues(); source.put("fingerprint",fingerprint); source.put("payee",payee); source.put("kind",kind); source.put("source_label","Manually reviewed SMS"); source.put("issuer_alert",0); source.put("edited",1); source.put("review",0); source.put("body",retained(body)); source.put("funding",funding.equals("Credit card")||funding.equals("Debit card")?funding:(funding.equals("Card")||funding.equals("Payment")?"Source unspecified":"Bank account")); db.update("payments",source,"id=?",new String[]{Long.toString(id)}); db.setTransactionSuccessful(); return id; } finally { db.endTransaction(); }
    }

    /**
     * With onlyNeeds, only rows in review that are not excluded. Any account other than empty or
     * "Household" filters on member, where an empty member counts as 'Me'; rows come newest first,
     * and id breaks ties in time.
     */
    public Cursor rows(boolean onlyNeeds, String account) { String q = "SELECT id,paise,time,payee,rail,category,suggestion,review,note,project,reimbursable,reference,funding,kind,purpose,body,account_label,refund_of,split_of,member,issuer_alert,source_label FROM payments WHERE 1=1"; if (onlyNeeds) q += " AND review=1 AND category<>'Not a payment'"; q += " ORDER BY time DESC, id DESC"; String[] argsNeeded = null; if (account != null && !account.isEmpty() && !"Household".equals(account)) { q = q.replace(" ORDER BY", " AND COALESCE(NULLIF(member,''),'Me')=? ORDER BY"); argsNeeded = new String[]{account}; } return getReadableDatabase().rawQuery(q, argsNeeded); }

    public void save(long id,String payee,String purpose,String category,String note,String project,boolean reimbursable,boolean remember,long paise,long time,String mode,String member) {
        // For a new amount, finds the split parent and compares shares recorded on it with the
        // family total after the edit; for example, family total 1000, editing a 400 child to 300
        // allows at most 900 shared.
        SQLiteDatabase db=getWritableDatabase(); db.beginTransaction(); try { if(paise>0){ long old,parent; try(Cursor p=db.rawQuery("SELECT paise,split_of FROM payments WHERE id=?",new String[]{id+""})){ if(!p.moveToFirst())throw new IllegalArgumentException("Payment is no longer available"); old=p.getLong(0); parent=p.getLong(1)==0?id:p.getLong(1); } long shared; try(Cursor s=db.rawQuery("SELECT COALESCE(SUM(paise),0) FROM shares WHERE payment_id=?",new String[]{parent+""})){ s.moveToFirst(); shared=s.getLong(0); } long total; try(Cursor t=db.rawQuery("SELECT COALESCE(SUM(paise),0) FROM payments WHERE id=? OR split_of=?",new String[]{parent+"",parent+""})){ t.moveToFirst(); total=t.getLong(0); }
        // Household shares must still fit within the edited payment, and excluded kinds cannot carry shares.
        if(shared>total-old+paise||shared>0&&Arrays.asList("Not a payment","Income","Refund","Transfer","Card repayment","Wallet top-up").contains(category))throw new IllegalArgumentException("Adjust household shares before reducing or excluding this payment"); }
        // A mode sets the rail and derives funding from it; "Card" and "Payment" leave funding as
        // it was. A manual-cash row whose rail changes is relabelled "Manual entry". Remembering
        // saves a rule under the normalized payee, except for Uncategorized or excluded
        // categories.
        ContentValues v = new ContentValues(); v.put("payee", payee); v.put("purpose", purpose); v.put("category", category); v.put("note", note); v.put("project", project); v.put("reimbursable", reimbursable ? 1 : 0); v.put("review", 0); v.put("edited", 1); if (paise > 0) v.put("paise", paise); if (time > 0) v.put("time", time); if (mode != null && !mode.isEmpty()) { v.put("rail", mode); if (mode.equals("Credit card") || mode.equals("Debit card") || mode.equals("Cash")) v.put("funding", mode); else if (mode.equals("UPI Lite")) v.put("funding", "UPI Lite balance"); else if (!mode.equals("Card") && !mode.equals("Payment")) v.put("funding", "Bank account"); db.execSQL("UPDATE payments SET source_label='Manual entry' WHERE id=? AND source_label='Manual cash' AND rail<>?",new Object[]{id,mode}); } if (member != null) v.put("member", member); db.update("payments", v, "id=?", new String[]{Long.toString(id)}); FeatureStore.reason(db, id, "Category confirmed by you as " + category + "."); if (remember && !payee.isEmpty() && !category.equals("Uncategorized") && !category.equals("Not a payment")) { ContentValues rule = new ContentValues(); rule.put("payee", normalize(payee)); rule.put("category", category); rule.put("purpose", purpose); db.insertWithOnConflict("rules", null, rule, SQLiteDatabase.CONFLICT_REPLACE); } db.setTransactionSuccessful(); } finally { db.endTransaction(); } }

    /**
     * Each cash entry gets a random fingerprint, so identical cash entries never merge; it returns
     * -1 if the insert fails.
     */
    public long addCash(long paise,long time,String purpose,String category,String note){ContentValues v=new ContentValues();v.put("fingerprint",hash("cash|"+UUID.randomUUID()));v.put("reference","");v.put("kind","Expense");v.put("paise",paise);v.put("time",time);v.put("payee","Cash");v.put("rail","Cash");v.put("source_label","Manual cash");v.put("category",category);v.put("suggestion","");v.put("review",0);v.put("edited",1);v.put("funding","Cash");v.put("purpose",purpose);v.put("body","Cash payment added in WelleFen");v.put("note",note);long id=getWritableDatabase().insert("payments",null,v);if(id!=-1)FeatureStore.reason(getWritableDatabase(),id,"Category chosen when you added this payment.");return id;}
    /**
     * Wraps creation and the follow-up save in one transaction, so a failed save also drops the
     * new row.
     */
    public long addManual(long paise,long time,String purpose,String category,String mode,String member){SQLiteDatabase db=getWritableDatabase();db.beginTransaction();try{long id=addCash(paise,time,purpose,category,"");if(id<0)throw new IllegalStateException("Could not save payment");save(id,mode,purpose,category,"","",false,false,paise,time,mode,member);db.setTransactionSuccessful();return id;}finally{db.endTransaction();}}
    public Cursor members(){return getReadableDatabase().rawQuery("SELECT name FROM members ORDER BY name",null);}
    public void addMember(String name){ContentValues v=new ContentValues();v.put("name",name.trim());getWritableDatabase().insertWithOnConflict("members",null,v,SQLiteDatabase.CONFLICT_IGNORE);}
    public void setBudget(String category,long paise){ContentValues v=new ContentValues();v.put("category",category);v.put("paise",paise);getWritableDatabase().insertWithOnConflict("budgets",null,v,SQLiteDatabase.CONFLICT_REPLACE);}
    public Cursor budgets(){return getReadableDatabase().rawQuery("SELECT category, paise FROM budgets ORDER BY category",null);}
    public long spentInCategoryThisMonth(String category) { return netSpending(YearMonth.now(), category); }

    public long spentThisMonth() { return netSpending(YearMonth.now(), null); }

    private long netSpending(YearMonth month, String category) {
        // Loads every row, takes per-payment amounts from Finance.net keyed by id, and sums those
        // in the month and category; Math.addExact throws on overflow rather than wrapping.
        java.util.List<PaymentRow> list=new java.util.ArrayList<>(); try(Cursor c=rows(false,"")){while(c.moveToNext())list.add(PaymentRow.from(c));} Map<Long,Long> effective=Finance.net(list); long total=0; for(PaymentRow p:list)if(p.inMonth(month)&&(category==null||p.category.equals(category)))total=Math.addExact(total,effective.getOrDefault(p.id,0L)); return total;
    }

    public Cursor rules() { return getReadableDatabase().rawQuery("SELECT payee, category, purpose FROM rules ORDER BY payee", null); }

    public void deleteRule(String payee) { getWritableDatabase().delete("rules", "payee=?", new String[]{payee}); }

    /**
     * Uses the same column list as rows, so PaymentRow.from reads both alike; returns null when
     * the id does not exist.
     */
    public PaymentRow payment(long id) { try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id,paise,time,payee,rail,category,suggestion,review,note,project,reimbursable,reference,funding,kind,purpose,body,account_label,refund_of,split_of,member,issuer_alert,source_label FROM payments WHERE id=?", new String[]{Long.toString(id)})) { return cursor.moveToFirst() ? PaymentRow.from(cursor) : null; } }

    public String mode() { return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("mode", ASK); }

    public void setMode(String mode) { context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("mode", mode).apply(); }

    /**
     * Returns the body only while keep_source is on, and an empty string otherwise.
     */
    private String retained(String body) { return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("keep_source", false) ? body : ""; }

    public int reviewCount() { try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM payments WHERE review=1 AND category<>'Not a payment'", null)) { cursor.moveToFirst(); return cursor.getInt(0); } }
    /**
     * Links a refund to the most recent expense with the same reference, excluding itself; refunds
     * without a reference stay unlinked.
     */
    private void linkRefund(SQLiteDatabase db, long id, AlertParser.Payment p) { if (!"Refund".equals(p.kind) || p.reference.isEmpty()) return; try (Cursor cursor = db.rawQuery("SELECT id FROM payments WHERE reference=? AND kind='Expense' AND id<>? ORDER BY time DESC LIMIT 1", new String[]{p.reference, Long.toString(id)})) { if (cursor.moveToFirst()) { ContentValues link = new ContentValues(); link.put("refund_of", cursor.getLong(0)); db.update("payments", link, "id=?", new String[]{Long.toString(id)}); } } }

    /**
     * Fingerprint matches win; otherwise a non-empty reference is searched within 31 days either
     * side if it is 12 digits, else 7 days (604,800,000 ms). Only parent rows of the same kind
     * qualify, with matching last four account characters unless either label is empty, and with
     * an equal amount, an edited row, or a parent plus its children summing to the amount.
     */
    private long findExisting(SQLiteDatabase db, String fingerprint, AlertParser.Payment p, long time) { try (Cursor cursor = db.rawQuery("SELECT id FROM payments WHERE fingerprint=?", new String[]{fingerprint})) { if (cursor.moveToFirst()) return cursor.getLong(0); } if (p.reference.isEmpty()) return -1; long window=p.reference.matches("[0-9]{12}")?31L*86_400_000L:7L*86_400_000L; try (Cursor cursor = db.rawQuery("SELECT p.id FROM payments p WHERE p.reference=? AND p.kind=? AND p.time BETWEEN ? AND ? AND p.split_of=0 AND (p.account_label='' OR ?='' OR SUBSTR(p.account_label,-4)=SUBSTR(?,-4)) AND (p.paise=? OR p.edited=1 OR p.paise + (SELECT COALESCE(SUM(c.paise),0) FROM payments c WHERE c.split_of=p.id)=?)", new String[]{p.reference, p.kind, Long.toString(time-window), Long.toString(time+window), p.account, p.account, Long.toString(p.paise), Long.toString(p.paise)})) { if (cursor.moveToFirst()) return cursor.getLong(0); } return -1; }

    /**
     * Deletes all data in one transaction and re-seeds 'Me'; inactive ledger files are deleted
     * only after the commit.
     */
    public void clear() { SQLiteDatabase db = getWritableDatabase(); db.beginTransaction(); try { FeatureStore.clear(db); db.delete("payments", null, null); db.delete("sms_review", null, null); db.delete("rules", null, null); db.delete("budgets", null, null); db.delete("accounts", null, null); db.delete("bills", null, null); db.delete("members", null, null); db.execSQL("INSERT INTO members(name) VALUES ('Me')"); db.setTransactionSuccessful(); } finally { db.endTransaction(); } RecoveryActivity.deleteInactiveLedgers(context); }

    public boolean split(long id, long total, long splitPaise, String purpose, String category, String splitPurpose, String splitCategory) {
        // Refuses non-expense rows, rows that are already children, a stale total, and split
        // amounts outside 1 to total-1.
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction(); try { try (Cursor cursor = db.rawQuery("SELECT * FROM payments WHERE id=? AND kind='Expense' AND split_of=0", new String[]{Long.toString(id)})) { if (!cursor.moveToFirst() || cursor.getLong(cursor.getColumnIndexOrThrow("paise")) != total || splitPaise <= 0 || splitPaise >= total) return false;
                // A parent that already has a child cannot be split again.
                try (Cursor existing = db.rawQuery("SELECT id FROM payments WHERE split_of=?", new String[]{Long.toString(id)})) { if (existing.moveToFirst()) return false; }
                // Copies every column except id, so the child keeps the parent's reference, time,
                // payee and source fields.
                ContentValues child = new ContentValues(); for (int i = 0; i < cursor.getColumnCount(); i++) { String name = cursor.getColumnName(i); if (!name.equals("id")) { if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER) child.put(name, cursor.getLong(i)); else child.put(name, cursor.getString(i)); } }
                // The child gets a random fingerprint so it never clashes with the parent, and it
                // points back to the parent through split_of.
                child.put("fingerprint", hash("split|" + id + "|" + java.util.UUID.randomUUID())); child.put("paise", splitPaise); child.put("purpose", splitPurpose); child.put("category", splitCategory); child.put("split_of", id); child.put("edited", 1); child.put("review", 0); FeatureStore.reason(db, db.insertOrThrow("payments", null, child), "Category chosen by you when splitting this payment.");
                // The parent keeps the rest: total 1000 split 300 leaves 700 here and 300 in the
                // child.
                ContentValues original = new ContentValues(); original.put("paise", total - splitPaise); original.put("purpose", purpose); original.put("category", category); original.put("edited", 1); original.put("review", 0); db.update("payments", original, "id=?", new String[]{Long.toString(id)});
                FeatureStore.reason(db, id, "Category chosen by you when splitting this payment.");
                db.setTransactionSuccessful(); return true; } } finally { db.endTransaction(); }
    }
}
