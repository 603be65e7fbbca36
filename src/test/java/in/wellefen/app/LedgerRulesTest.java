/*
 * Calls the ledger classes directly, without the UI, against the database of a fresh Ledger opened
 * before each test and closed after it. Payments are seeded through pay(), which creates a row and
 * then saves its details. Refunds are inserted with raw SQL linked to the payment they return, and
 * results are read back with count() queries, LedgerSnapshot selections or FeatureStore rows. All
 * amounts are in paise, so 50_000 is 500.00 rupees.
 */
package in.wellefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.HostSetup;

/** Rules the ledger jobs rest on: duplicates, splits, net totals, person filters, commitments, alerts, reports. */
@RunWith(RobolectricTestRunner.class)
public class LedgerRulesTest {
    /**
     * One day in milliseconds, used to resend the same SMS on later days.
     */
    private static final long DAY = 86_400_000L;
    private final Context context = RuntimeEnvironment.getApplication();
    private Ledger ledger;

    @Before public void host() { HostSetup.install(); ledger = new Ledger(context); }

    @After public void close() { ledger.close(); }

    /**
     * addManual stores the amount and day with an empty purpose. The save that follows sets payee,
     * category, rail and member, passing the same amount and day start again.
     */
    private long pay(String payee, long paise, LocalDate day, String category, String member) {
        long id = ledger.addManual(paise, InboxActivity.dayStart(day), "", category, "UPI", member);
        ledger.save(id, payee, "", category, "", "", false, false, paise, InboxActivity.dayStart(day), "UPI", member);
        return id;
    }

    /**
     * Bypasses the ledger API. The nanoTime suffix gives each refund its own fingerprint when one
     * test adds several. refund_of ties the row to the refunded payment.
     */
    private void refund(long of, long paise, LocalDate day) {
        ledger.getWritableDatabase().execSQL("INSERT INTO payments(fingerprint,reference,kind,paise,time,payee,rail,category,suggestion,review,refund_of) VALUES(?,'','Refund',?,?,'Refund','UPI','Refund','',0,?)",
                new Object[]{"refund " + System.nanoTime(), paise, InboxActivity.dayStart(day), of});
    }

    /**
     * Always the current month; only the person varies between calls.
     */
    private LedgerSnapshot.Selection select(String person) {
        return LedgerSnapshot.select(LedgerSnapshot.read(context), YearMonth.now(), person, "Inbox", "All", "", false, 0, 0);
    }

    private boolean split(long id, long total, long part) {
        return ledger.split(id, total, part, "", "Other", "", "Food");
    }

    /**
     * Arguments are bound as strings because rawQuery takes a String array. The first column of
     * the first row is returned, which serves both COUNT queries and single-id lookups.
     */
    private long count(String sql, Object... args) {
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) values[i] = String.valueOf(args[i]);
        try (Cursor c = ledger.getReadableDatabase().rawQuery(sql, values)) { c.moveToFirst(); return c.getLong(0); }
    }

    @Test public void smsRepeatsMergeIntoOnePaymentAndKeepTheUsersEdits() {
        String body = "Rs.450.00 debited from A/c XX1234 to VPA swiggy@icici UPI Ref 512345678901";
        long sent = System.currentTimeMillis();
        // The first capture stores a new payment whose id is read from capturedId.
        assertTrue(ledger.captureSms(body, sent, "AD-HDFCBK"));
        long id = ledger.capturedId;
        // The same text with a trailing space, a day later and from another sender prefix, is
        // expected to merge into the same payment.
        assertTrue(ledger.captureSms(body + " ", sent + DAY, "VM-HDFCBK"));
        assertFalse(ledger.capturedNew);
        assertEquals(id, ledger.capturedId);
        // A different amount with the same reference makes a new payment.
        assertTrue(ledger.captureSms(body.replace("450.00", "460.00"), sent, "AD-HDFCBK"));
        assertTrue(ledger.capturedNew);
        ledger.save(id, "Swiggy", "", "Food", "", "", false, false, 0, 0, null, null);
        // Recapturing after the user's edit must not overwrite the category set by save.
        ledger.captureSms(body, sent + 2 * DAY, "AD-HDFCBK");
        assertEquals("Food", ledger.payment(id).category);
        assertFalse(ledger.captureSms(body, sent, "AD-HDFCBK-P"));
        // A new reference from a sender not seen before is stored, but marked as unconfirmed. Rows
        // now are the original, the 460.00 variant and this one, hence the count of three.
        assertTrue(ledger.captureSms(body.replace("512345678901", "598765432109"), sent, "VM-NEWBNK"));
        assertEquals("SMS · unconfirmed sender", ledger.payment(ledger.capturedId).source);
        assertEquals(3, count("SELECT COUNT(*) FROM payments"));
    }

    @Test public void statementRowsAlreadyInTheLedgerAreSkipped() {
        LocalDate day = LocalDate.now().minusDays(3);
        long id = pay("Swiggy", 50_000, day, "Other", "Me");
        ledger.getWritableDatabase().execSQL("UPDATE payments SET reference='512345678901' WHERE id=?", new Object[]{id});
        // Splitting the 500.00 payment must not stop the statement row from matching it.
        assertTrue(split(id, 50_000, 20_000));
        ImportFiles.StatementRow row = new ImportFiles.StatementRow();
        row.date = day.plusDays(2); row.kind = "Expense"; row.paise = 50_000; row.description = "UPI/512345678901/SWIGGY";
        row.reference = "512345678901"; row.key = "line 1";
        // Same reference and full amount, two days later: skipped.
        assertEquals(-1, ledger.importStatement(row));
        row.reference = ""; row.paise = 12_300; row.description = "NEFT ELECTRICIAN";
        assertTrue(ledger.importStatement(row) > 0);
        // Reimporting the same row under the same key is refused. Under a new key,
        // statementDuplicate still reports the 123.00 row as already present.
        assertEquals(-1, ledger.importStatement(row));
        row.key = "line 2";
        assertTrue(ledger.statementDuplicate(row));
    }

    @Test public void splitAndEditRefuseWhatWouldBreakTheTotals() {
        long id = pay("Hardware", 50_000, LocalDate.now(), "Other", "Me");
        // Refused: a total that differs from the payment's 50,000, and a part equal to the whole
        // total.
        assertFalse(split(id, 40_000, 10_000));
        assertFalse(split(id, 50_000, 50_000));
        assertTrue(split(id, 50_000, 20_000));
        // Once split, neither the parent nor the new child can be split again.
        assertFalse(split(id, 30_000, 10_000));
        long child = count("SELECT id FROM payments WHERE split_of=?", id);
        assertFalse(split(child, 20_000, 10_000));
        // A 45,000 share is recorded on the parent. After that, a child of 10,000 and a parent
        // turned into a Transfer at 30,000 must throw, while a child of 15,000 is saved.
        ledger.getWritableDatabase().execSQL("INSERT INTO shares(payment_id,creditor,debtor,paise) VALUES(?,'Me','Asha',45000)", new Object[]{id});
        assertThrows(IllegalArgumentException.class, () -> ledger.save(child, "Hardware", "", "Food", "", "", false, false, 10_000, 0, null, null));
        assertThrows(IllegalArgumentException.class, () -> ledger.save(id, "Hardware", "", "Transfer", "", "", false, false, 30_000, 0, null, null));
        ledger.save(child, "Hardware", "", "Food", "", "", false, false, 15_000, 0, null, null);
        assertEquals(15_000, ledger.payment(child).paise);
    }

    @Test public void totalsNetRefundsSkipIncomeAndFollowThePerson() {
        LocalDate today = LocalDate.now();
        long mine = pay("Grocer", 100_000, today, "Food", "");
        pay("Chemist", 30_000, today, "Health", "Asha");
        pay("Salary", 500_000, today, "Income", "Me");
        refund(mine, 40_000, today);
        // Spending is 100,000 − 40,000 + 30,000 = 90,000. The 500,000 in Income is left out.
        assertEquals(90_000, ledger.spentThisMonth());
        assertEquals(60_000, ledger.spentInCategoryThisMonth("Food"));
        // The grocer row has an empty member yet counts for "Me" with its net 60,000.
        assertEquals(60_000, select("Me").sum);
        assertEquals(30_000, select("Asha").sum);
        try (Cursor c = ledger.rows(false, "Me")) { assertEquals(3, c.getCount()); }
        refund(mine, 200_000, today);
        // Refunds now total 240,000 against 100,000, and spending drops to the chemist's 30,000.
        // The refunded payment counts as zero rather than below zero.
        assertEquals(30_000, ledger.spentThisMonth());
        assertEquals(Long.valueOf(0), select("Household").categories.getOrDefault("Food", 0L));
    }

    @Test public void onlyUnbrokenMonthlyRepeatsBecomeBillsAndStoppingKeepsPaidOnes() {
        LocalDate today = LocalDate.of(2025, 4, 10);
        // Netflix is paid at the end of January, February and March with the same amount. Gym
        // skips January, and Power rises to 130,000 in March. Only Netflix is expected to qualify.
        for (int month = 1; month <= 3; month++) pay("Netflix", 64_900, YearMonth.of(2025, month).atEndOfMonth(), "Other", "Me");
        for (int month : new int[]{0, 2, 3}) pay("Gym", 150_000, LocalDate.of(2024, 12, 5).plusMonths(month), "Other", "Me");
        for (int month = 1; month <= 3; month++) pay("Power", month == 3 ? 130_000 : 100_000, LocalDate.of(2025, month, 3), "Other", "Me");
        List<Commitments.Candidate> found = Commitments.detect(FeatureStore.rows(ledger), today);
        assertEquals(1, found.size());
        assertEquals("Netflix", found.get(0).row.payee);
        Commitments.confirm(ledger, found.get(0), 64_900, 31);
        // A second confirm of the same candidate throws.
        assertThrows(IllegalArgumentException.class, () -> Commitments.confirm(ledger, found.get(0), 64_900, 31));
        pay("Netflix", 64_900, LocalDate.of(2025, 4, 29), "Other", "Me");
        // The 29 April payment settles the bill due 30 April, and refresh adds the next unpaid
        // bill for 31 May.
        Commitments.refresh(ledger, today);
        assertEquals(1, count("SELECT COUNT(*) FROM bills WHERE paid=1 AND due=?", InboxActivity.dayStart(LocalDate.of(2025, 4, 30))));
        assertEquals(1, count("SELECT COUNT(*) FROM bills WHERE paid=0 AND due=?", InboxActivity.dayStart(LocalDate.of(2025, 5, 31))));
        long paidBill = count("SELECT id FROM bills WHERE paid=1");
        assertThrows(IllegalArgumentException.class, () -> Commitments.configureBill(ledger, paidBill, "Netflix", ""));
        // Stopping removes the unpaid bill and keeps the paid one, leaving a single bill.
        Commitments.stop(ledger, count("SELECT id FROM commitments"), today);
        assertEquals(1, count("SELECT COUNT(*) FROM bills"));
    }

    @Test public void budgetPastItsLimitNeverSendsTheEightyPercentAlertAndWeeklySummaryPostsOnce() {
        context.getSharedPreferences("settings", 0).edit().putBoolean("budget_alerts", true).putBoolean("weekly_summary", true).commit();
        // A 100.00 food limit with 120.00 spent is past 100%, so only the 100% alert is expected.
        // The zero Health limit adds nothing.
        ledger.setBudget("Food", 10_000);
        ledger.setBudget("Health", 0);
        long grocer = pay("Grocer", 12_000, LocalDate.now(), "Food", "Me");
        pay("Chemist", 5_000, LocalDate.now(), "Health", "Me");
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        Insights.alerts(context, ledger);
        assertEquals(List.of("Budget at 100%", "Weekly summary ready"), shadowOf(manager).getAllNotifications().stream().map(n -> n.extras.getString(Notification.EXTRA_TITLE)).sorted().collect(Collectors.toList()));
        manager.cancelAll();
        // The refund brings Food to 90.00, or 90%. The second run must post nothing, neither an
        // 80% alert nor another weekly summary.
        refund(grocer, 3_000, LocalDate.now());
        Insights.alerts(context, ledger);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        for (String[] day : new String[][]{{"2025-04-06", "8000"}, {"2025-04-07", "1000"}, {"2025-04-13", "2000"}, {"2025-04-14", "4000"}})
            pay("Shop", Long.parseLong(day[1]), LocalDate.parse(day[0]), "Other", "Me");
        // 16 April 2025 is a Wednesday. The expected 3,000 is 1,000 + 2,000 from Monday 7 to
        // Sunday 13 April, leaving out Sunday 6 and Monday 14.
        assertEquals(3_000, Insights.weeklyTotal(FeatureStore.rows(ledger), LocalDate.of(2025, 4, 16)));
    }

    @Test public void expenseReportKeepsTheAskedRowsWithNetAmountsAndDefusesFormulas() throws Exception {
        LocalDate today = LocalDate.now();
        long site = pay("=HYPERLINK(\"x\")", 10_000, today, "Other", "Asha");
        ledger.save(site, "=HYPERLINK(\"x\")", "", "Other", "", "Site A", true, false, 0, 0, null, null);
        refund(site, 4_000, today);
        long cab = pay("Cab", 20_000, today, "Travel", "Me");
        // The project "site  a" has a doubled space, and the spec below asks for " SITE A".
        ledger.save(cab, "Cab", "", "Travel", "", "site  a", true, false, 0, 0, null, null);
        long tea = pay("Tea", 5_000, today, "Food", "Asha");
        FeatureStore.metadata(ledger, tea, "Business", "");
        ExpenseReport.Spec spec = new ExpenseReport.Spec();
        // Only the first payment matches both the person and the project, which gives a header
        // plus one line.
        spec.person = "Asha"; spec.project = " SITE A";
        Uri file = Uri.parse("content://documents/report");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(context.getContentResolver()).registerOutputStream(file, out);
        ExpenseReport.write(context, file, ledger, spec, false);
        String[] lines = out.toString(StandardCharsets.UTF_8).split("\r\n");
        assertEquals(2, lines.length);
        // The payee gets a leading apostrophe and doubled quotes. The columns show 100.00 gross
        // and 60.00 after the 4,000 refund.
        assertEquals("\"" + today + "\",\"'=HYPERLINK(\"\"x\"\")\",\"100.00\",\"60.00\",\"Other\",\"Asha\",\"Site A\",\"None\",\"\",\"Yes\"", lines[1]);
        // With the project cleared, the tax mode keeps only the payment tagged Business.
        spec.mode = "Tax tagged"; spec.project = "";
        List<PaymentRow> tagged = ExpenseReport.select(ledger, spec);
        assertEquals(1, tagged.size());
        assertEquals(tea, tagged.get(0).id);
    }
}
