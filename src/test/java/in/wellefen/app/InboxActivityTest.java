/*
 * Drives the main screen under Robolectric the way a user would: it finds views by their text or
 * content description, clicks them, fills dialog fields by hint, presses the dialog's positive
 * button, then reads every text on screen to check the result. Each test starts from a fresh
 * activity whose preferences already mark the welcome and tutorial as seen, so no first-run dialog
 * covers the screen. After every interaction settle() runs the main looper and lets real time
 * pass, so work done off the main thread can post its results back. Every helper acts on the
 * latest dialog while one is showing, so steps must follow the order a user would take.
 */
package in.wellefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import host.HostSetup;

/** J2-J5, J7, J32 on the main screen, through taps on its real views and dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h3000dp")
public class InboxActivityTest {
    private InboxActivity activity;

    /**
     * The two preferences are committed before the activity is built so they are already stored
     * when setup() takes it through create, start and resume.
     */
    @Before public void start() {
        HostSetup.install();
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("membership", Context.MODE_PRIVATE).edit().putBoolean("welcomed", true).commit();
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("tutorial_offered_v17", true).commit();
        // settle() lets the first load of the list finish before any test taps.
        activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
        settle();
    }

    /** Lets the query worker finish and runs what it posts back, with the clock moving on. */
    private static void settle() {
        // Thirty rounds give 600 ms of looper clock and at least 300 ms of wall time. The sleep
        // lets a worker thread actually run between idles, since idling the looper alone only runs
        // what is already posted.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /**
     * Returns null when there is no dialog or the latest one was dismissed, so callers fall back
     * to the activity's own window.
     */
    private static View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    /**
     * Searches the showing dialog, or else the activity. Content descriptions are searched only in
     * the activity window. With no match, found.get(0) throws and the test fails there.
     */
    private void tap(String text) {
        View root = root();
        ArrayList<View> found = new ArrayList<>();
        (root == null ? activity.getWindow().getDecorView() : root).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        if (found.isEmpty()) activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Walks up from the first match to the nearest ancestor that has a click listener, or to a
        // row whose parent is a ListView, which gets an item click at its position. The walk stops
        // at the top view, whose parent is not a View.
        for (View view = found.get(0); view.getParent() instanceof View; view = (View) view.getParent()) {
            if (view.hasOnClickListeners()) { view.performClick(); break; }
            if (view.getParent() instanceof ListView) { ListView list = (ListView) view.getParent(); int at = list.getPositionForView(view); list.performItemClick(view, at, list.getItemIdAtPosition(at)); break; }
        }
        settle();
    }

    /**
     * Only fields of the latest showing dialog are searched. A field with no hint compares as
     * "null", and with no dialog the field list is empty, so the lookup ends in the
     * AssertionError.
     */
    private static void type(String hint, String text) {
        for (EditText field : fields(root())) if (hint.equals(String.valueOf(field.getHint()))) { field.setText(text); return; }
        throw new AssertionError("no field " + hint);
    }

    /**
     * Depth-first, in child order, so the first matching hint in layout order wins.
     */
    private static List<EditText> fields(View view) {
        List<EditText> out = new ArrayList<>();
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(fields(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /**
     * The cast assumes the latest dialog is an AlertDialog.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * Activity texts come first, then those of a showing dialog.
     */
    private List<String> screen() {
        List<String> texts = new ArrayList<>();
        StartTest.collect(activity.getWindow().getDecorView(), texts);
        if (root() != null) StartTest.collect(root(), texts);
        return texts;
    }

    private void addPayment(String amount, String purpose, LocalDate day) {
        tap("+ Add payment");
        type("Amount (₹)", amount);
        type("Purpose", purpose);
        // LocalDate.toString gives the ISO form the hint asks for, for example 2025-04-10.
        type("Date (YYYY-MM-DD)", day.toString());
        confirm();
    }

    private static String month(YearMonth month) {
        // The English locale keeps the label, such as "April 2025", the same whatever the device
        // locale.
        return month.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH));
    }

    @Test public void addPaymentByHandShowsItInTheListAndTotal() {
        addPayment("250", "Plumber", LocalDate.now());
        String texts = screen().toString();
        assertTrue(texts, texts.contains("Plumber"));
        assertTrue(texts, texts.contains("₹250.00"));
    }

    @Test public void monthArrowsAndAllDatesBrowseThePeriods() {
        // One step back shows last month. The two forward steps then land on next month, and
        // tapping its label opens the period choice where "All dates" is picked.
        tap("‹");
        assertTrue(screen().contains(month(YearMonth.now().minusMonths(1))));
        tap("›");
        tap("›");
        assertTrue(screen().contains(month(YearMonth.now().plusMonths(1))));
        tap(month(YearMonth.now().plusMonths(1)));
        tap("All dates");
        assertTrue(screen().contains("All dates"));
    }

    @Test public void searchFindsAPaymentOfAnotherMonth() {
        addPayment("1200", "Plumber visit", LocalDate.now().minusMonths(2));
        addPayment("300", "Groceries", LocalDate.now());
        // The older payment is two months back, so the current month's list hides it.
        assertFalse(screen().toString().contains("Plumber visit"));
        activity.search.setText("plumber");
        // setText does not go through tap(), so the search result has to be settled here.
        settle();
        String texts = screen().toString();
        assertTrue(texts, texts.contains("Plumber visit"));
        assertFalse(texts, texts.contains("Groceries"));
        assertTrue(texts, texts.contains("Search results · all dates"));
    }

    @Test public void rowTapOpensItsEditDialogAndSplitMakesTwoPayments() {
        addPayment("1000", "Dinner and fuel", LocalDate.now());
        tap("Dinner and fuel");
        assertTrue(screen().contains("Edit payment"));
        tap("Split into two purposes");
        type("First purpose", "Dinner");
        type("Second purpose", "Fuel");
        type("Second part (₹)", "400");
        confirm();
        String texts = screen().toString();
        // Splitting 1,000 with a second part of 400 is expected to leave 600 on the first purpose.
        assertTrue(texts, texts.contains("₹600.00") && texts.contains("₹400.00"));
    }

    @Test public void budgetBelowSpendingWarnsOverBudget() {
        addPayment("1000", "Shoes", LocalDate.now());
        tap("Budgets");
        tap("Set monthly budget");
        type("Monthly limit (₹)", "500");
        confirm();
        String texts = screen().toString();
        // A 1,000 spend against a 500 limit is shown with a thousands separator and a 500 overrun.
        assertTrue(texts, texts.contains("₹1,000.00 / ₹500.00"));
        assertTrue(texts, texts.contains("Over budget by ₹500.00"));
    }

    @Test public void appLockAsksForThePinAndLocksAgainWhenIdle() {
        tap("Settings");
        tap("Safety and backup");
        tap("App lock");
        type("New app PIN (6–12 digits)", "482913");
        type("Confirm app PIN", "482913");
        confirm();
        assertTrue(screen().contains("Unlock WelleFen"));
        // A wrong PIN must leave the lock in place; only the PIN set above unlocks.
        type("App PIN", "111111");
        confirm();
        assertTrue(activity.locked);
        type("App PIN", "482913");
        confirm();
        assertFalse(activity.locked);
        assertEquals(View.VISIBLE, activity.root.getVisibility());
        // Moving the looper clock 61 seconds with no interaction is expected to bring the lock
        // screen back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(activity.locked);
        assertTrue(screen().contains("Unlock WelleFen"));
    }
}
