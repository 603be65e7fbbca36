/*
 * Robolectric tests that drive InboxActivity through its screens: pasted and shared-file import,
 * CSV export, encrypted backup and restore, language, appearance, the first-run welcome, deep
 * links and the home-screen widget. Most tests seed payments with Ledger.addManual, start the
 * activity with an intent, then press controls found by their exact visible text through tap,
 * choose, type and confirm. They drain the main looper and the app's worker threads with settle or
 * await, then check collected texts, toasts, preferences or written files. The controller and
 * current fields are shared per test, and current must be re-read from the controller whenever a
 * step recreates the activity.
 */
package in.wellefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.HostSetup;

/** J26-J29 files, J33 language, J34 appearance, J36 welcome and deep links, J46 widget. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h3000dp")
public class FilesAndLooksTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can fetch the recreated activity after a language or look change and can
     * deliver new intents to the running one.
     */
    private ActivityController<InboxActivity> controller;
    /**
     * The activity that settings() taps on, so it must be reassigned after anything recreates the
     * screen.
     */
    private InboxActivity current;

    @Before public void host() {
        HostSetup.install();
        // Marks the welcome as already seen so it does not cover the main screen;
        // firstRunWelcomeShowsOnceAndIsDismissedLocally clears this again. commit is synchronous,
        // so the value is stored before any activity starts.
        context.getSharedPreferences("membership", Context.MODE_PRIVATE).edit().putBoolean("welcomed", true).commit();
        // Also marks the quick-start offer as made, so no tutorial dialog becomes the latest
        // dialog.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("tutorial_offered_v17", true).commit();
    }

    /**
     * Stores one manual payment dated at the start of today, with category Other, method UPI and
     * person Me, and returns the new row's id. For example, 45_050 paise later shows as ₹450.50.
     */
    private long pay(long paise, String purpose) {
        // try-with-resources closes this Ledger before the activity opens its own.
        try (Ledger ledger = new Ledger(context)) { return ledger.addManual(paise, InboxActivity.dayStart(LocalDate.now()), purpose, "Other", "UPI", "Me"); }
    }

    private InboxActivity start(Intent intent) throws InterruptedException {
        // setup runs the activity through create, start, resume and visible before the worker
        // threads are drained.
        controller = Robolectric.buildActivity(InboxActivity.class, intent).setup();
        settle();
        return controller.get();
    }

    /** Lets the app's worker threads finish and runs what they post back. */
    private static void settle() throws InterruptedException {
        // Twenty rounds, each advancing the main looper clock by 20 ms and then sleeping 10 ms of
        // real time. The sleep gives background threads time to post their results, and the next
        // idle runs them.
        for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(10); }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 300 settle rounds; the assertion after the loop fails the test if the condition
        // still does not hold.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) settle();
        assertTrue(done.getAsBoolean());
    }

    private static void awaitToast(String text) throws InterruptedException {
        // Checks only the latest toast, so a matching toast followed by another toast does not
        // count.
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static AlertDialog latest() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    private static List<String> texts(View view) { List<String> out = new ArrayList<>(); StartTest.collect(view, out); return out; }

    /** Clicks the view showing exactly this text (or described by it), or its clickable parent. */
    private static void tap(View root, String text) throws InterruptedException {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // findViewsWithText also matches substrings, regardless of case, so only exact matches are
        // kept. A TextView is compared by its non-empty text, and any other view by its content
        // description; this stops "Import" from also hitting "Import review".
        found.removeIf(v -> !text.equals(String.valueOf(v instanceof TextView && ((TextView) v).getText().length() > 0 ? ((TextView) v).getText() : v.getContentDescription())));
        View view = found.get(0);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        settle();
    }

    /** Picks a row of the latest list dialog. */
    private static void choose(String item) throws InterruptedException {
        ListAdapter items = latest().getListView().getAdapter();
        // Items are matched by their String.valueOf form and clicked by index through the dialog's
        // shadow. If nothing matches, the loop falls through to the AssertionError.
        for (int i = 0; i < items.getCount(); i++) if (item.equals(String.valueOf(items.getItem(i)))) { shadowOf(latest()).clickOnItem(i); settle(); return; }
        throw new AssertionError("no item " + item);
    }

    private static void type(String hint, String text) {
        // Only the latest dialog's fields are searched, and the first field whose hint equals the
        // given hint receives the text.
        for (EditText field : fields(latest().getWindow().getDecorView(), new ArrayList<>())) if (hint.equals(String.valueOf(field.getHint()))) { field.setText(text); return; }
        throw new AssertionError("no field " + hint);
    }

    private static List<EditText> fields(View view, List<EditText> out) {
        if (view instanceof EditText) out.add((EditText) view);
        // Depth-first walk that collects every EditText under the view, in child order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) fields(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    private static void confirm() throws InterruptedException {
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private void settings(String group, String item) throws InterruptedException {
        // Settings opens a list of groups, and each group opens a second list, so the group name
        // is chosen before the item.
        tap(current.getWindow().getDecorView(), "Settings");
        choose(group);
        choose(item);
    }

    /** Answers the app's file picker with a file on this machine. */
    private static void answerPicker(InboxActivity activity, File file, String action) {
        // Takes the intent the activity most recently started for a result, checks whether it was
        // a create or an open request, and answers it with the file's Uri as if the user had
        // picked it.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test public void pastedAlertsAreReviewedAndImported() throws Exception {
        current = start(new Intent());
        tap(current.getWindow().getDecorView(), "Import");
        choose("Any Indian bank");
        // Per this test, the neutral button of the bank chooser leads to the paste choices.
        latest().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();
        choose("Paste one alert");
        // Two alerts separated by a blank line; their sum, 450.50 + 1,200.00 = 1,650.50, is
        // checked on the main screen below.
        type("Paste alert", "Rs 450.50 debited from A/c XX1234 to VPA plumber@upi\n\nRs 1,200.00 debited from A/c XX1234 to VPA grocer@upi");
        confirm();
        // The first confirm shows a review dialog, and the second confirm saves the payments.
        assertTrue(texts(latest().getWindow().getDecorView()).contains("Import review"));
        confirm();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Processed 2 alerts"));
        // Rows are saved off the main thread, so the test polls until both appear.
        await(() -> current.rows().size() == 2);
        String screen = texts(current.getWindow().getDecorView()).toString();
        assertTrue(screen, screen.contains("₹1,650.50"));
    }

    @Test public void sharedStatementFileIsMappedAndImported() throws Exception {
        File csv = new File(context.getCacheDir(), "statement.csv");
        String today = LocalDate.now().toString();
        // A header plus two debit rows dated today, in the column layout StatementTemplates.detect
        // recognises.
        Files.write(csv.toPath(), ("Date,Description,Debit,Credit\n" + today + ",Electrician,800.00,\n" + today + ",Pharmacy,350.00,\n").getBytes(StandardCharsets.UTF_8));
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/csv").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(csv));
        // resolveActivity returns the app's declared handler for a text/csv share. With no
        // matching intent filter it returns null, and this line throws.
        share.setComponent(context.getPackageManager().resolveActivity(share, 0).getComponentInfo().getComponentName());
        current = start(share);
        // The file is read on a worker before the column-mapping dialog appears, so the test waits
        // for it.
        await(() -> latest() != null && texts(latest().getWindow().getDecorView()).contains("Detected statement columns"));
        confirm();
        assertTrue(texts(latest().getWindow().getDecorView()).contains("Review 2 rows · only selected rows will be saved"));
        confirm();
        await(() -> current.rows().size() == 2);
        String screen = texts(current.getWindow().getDecorView()).toString();
        assertTrue(screen, screen.contains("Electrician") && screen.contains("Pharmacy"));
    }

    @Test public void csvExportWritesEveryPayment() throws Exception {
        // These two payments export as 450.50 and 1200.00, in plain decimals with no thousands
        // separator.
        pay(45_050, "Plumber");
        pay(120_000, "Groceries");
        current = start(new Intent());
        settings("Money and household", "Export CSV");
        File out = new File(context.getCacheDir(), "export.csv");
        answerPicker(current, out, Intent.ACTION_CREATE_DOCUMENT);
        awaitToast("CSV saved");
        List<String> lines = Files.readAllLines(out.toPath());
        assertEquals("Date,Amount INR,Payee,Method,Category,Purpose,Person,Note,Source", lines.get(0));
        // One header line plus one line for each of the two payments.
        assertEquals(3, lines.size());
        String rows = String.join("\n", lines);
        // The purpose column is written in quotes, as "Groceries".
        assertTrue(rows, rows.contains(LocalDate.now() + ",450.50,") && rows.contains(LocalDate.now() + ",1200.00,") && rows.contains("\"Groceries\""));
    }

    @Test public void encryptedBackupRestoresIntoAClearedLedger() throws Exception {
        pay(45_050, "Plumber");
        pay(120_000, "Groceries");
        current = start(new Intent());
        File backup = new File(context.getCacheDir(), "ledger.pibackup");
        settings("Safety and backup", "Encrypted backup");
        // The hint asks for 12 or more characters; this password has 21.
        type("Backup password (12+ characters)", "correct horse battery");
        confirm();
        // The password dialog leads to a create-document request, which is answered with the cache
        // file.
        answerPicker(current, backup, Intent.ACTION_CREATE_DOCUMENT);
        awaitToast("Encrypted backup saved");
        settings("Safety and backup", "Clear ledger");
        confirm();
        // Clearing both empties the ledger and pauses SMS capture, as the toast states.
        awaitToast("Ledger cleared. SMS capture is paused.");
        assertTrue(current.rows().isEmpty());
        settings("Safety and backup", "Restore encrypted backup");
        type("Backup password (12+ characters)", "correct horse battery");
        confirm();
        // The same file that was written above is offered back through an open-document request.
        answerPicker(current, backup, Intent.ACTION_OPEN_DOCUMENT);
        awaitToast("Backup restored");
        // One more settle lets the restored rows redraw before the screen is read.
        settle();
        String screen = texts(current.getWindow().getDecorView()).toString();
        assertTrue(screen, screen.contains("Plumber") && screen.contains("Groceries") && screen.contains("₹1,650.50"));
    }

    @Test public void languageChoiceIsStoredAndRecreatesTheScreenInIt() throws Exception {
        pay(45_050, "Plumber");
        current = start(new Intent());
        settings("App and support", "Language");
        // Choosing the second language name is expected to store the code "hi".
        choose(Words.NAMES[1]);
        settle();
        // The language change recreates the activity, so the fresh instance is taken from the
        // controller.
        current = controller.get();
        assertEquals("hi", context.getSharedPreferences("settings", 0).getString("language_code", ""));
        assertEquals(new Locale("hi", "IN"), current.getResources().getConfiguration().getLocales().get(0));
        // The month label is expected to use the "MMMM yyyy" pattern in the hi-IN locale.
        assertEquals(YearMonth.now().format(DateTimeFormatter.ofPattern("MMMM yyyy", new Locale("hi", "IN"))), current.monthLabel.getText().toString());
        // No Hindi table ships, so the labels stay in English.
        assertTrue(texts(current.getWindow().getDecorView()).contains("Plumber · UPI · Me"));
    }

    @Test public void eachLookRecreatesTheMainScreenInItsColours() throws Exception {
        pay(45_050, "Plumber");
        current = start(new Intent());
        // Each pass applies one look and re-reads current, because applying a look recreates the
        // activity.
        for (String look : new String[]{"Ocean", "Sand"}) {
            tap(current.getWindow().getDecorView(), "Appearance");
            // The look's entry is found in the appearance dialog, not on the main screen.
            tap(latest().getWindow().getDecorView(), look);
            settle();
            current = controller.get();
            SpendTheme.Palette palette = SpendTheme.palette(current);
            // The active palette must equal the preview palette at that look's index in
            // SpendTheme.NAMES.
            assertEquals(SpendTheme.preview(java.util.Arrays.asList(SpendTheme.NAMES).indexOf(look)), palette);
            // Both the root view's background and the theme's colorBackground must match the
            // palette background, and the title must use the palette's ink colour.
            assertEquals(palette.background, ((ColorDrawable) current.root.getBackground()).getColor());
            TypedValue window = new TypedValue();
            current.getTheme().resolveAttribute(android.R.attr.colorBackground, window, true);
            assertEquals(palette.background, window.data);
            ArrayList<View> title = new ArrayList<>();
            current.root.findViewsWithText(title, "WelleFen", View.FIND_VIEWS_WITH_TEXT);
            assertEquals(palette.ink, ((TextView) title.get(0)).getCurrentTextColor());
            assertTrue(texts(current.getWindow().getDecorView()).contains("Plumber · UPI · Me"));
        }
    }

    @Test public void firstRunWelcomeShowsOnceAndIsDismissedLocally() throws Exception {
        // Clearing membership removes the welcomed flag, so the first-run welcome shows on start.
        context.getSharedPreferences("membership", Context.MODE_PRIVATE).edit().clear().commit();
        current = start(new Intent());
        assertTrue(texts(latest().getWindow().getDecorView()).contains("Track payments on this phone"));
        tap(latest().getWindow().getDecorView(), "Continue without an account");
        assertFalse(latest().isShowing());
        assertEquals("Your free ledger is ready", ShadowToast.getTextOfLatestToast());
        // The flag is saved once the user dismisses the welcome, which keeps it from appearing
        // again.
        assertTrue(context.getSharedPreferences("membership", 0).getBoolean("welcomed", false));
    }

    @Test public void deepLinksOpenThePaymentAndTheNamedScreen() throws Exception {
        pay(45_050, "Plumber");
        // The second payment's id is kept so the deep link opens that payment, not the first one.
        long id = pay(120_000, "Groceries");
        // A payment_id extra opens the edit dialog for that row, with its amount shown as 1200.00.
        current = start(new Intent().putExtra("payment_id", id));
        List<String> edit = texts(latest().getWindow().getDecorView());
        assertTrue(edit.toString(), edit.contains("Edit payment") && edit.contains("Groceries") && edit.contains("1200.00"));
        // newIntent delivers the destination extra to the already running activity, which opens
        // the named screen.
        controller.newIntent(new Intent().putExtra("destination", "Weekly summary"));
        settle();
        assertTrue(texts(latest().getWindow().getDecorView()).contains("Weekly summary"));
    }

    @Test public void widgetShowsMonthSpendAndBudgetAndItsButtonsOpenTheirScreens() throws Exception {
        pay(45_050, "Plumber");
        pay(120_000, "Groceries");
        // The budget is 500_000 paise, or ₹5,000. Remaining is 5,000 − 1,650.50 = ₹3,349.50, as
        // checked below.
        try (Ledger ledger = new Ledger(context)) { ledger.setBudget("All categories", 500_000); }
        // Appearance index 4 is stored directly, so the widget background must equal
        // preview(4).surface.
        context.getSharedPreferences("settings", 0).edit().putInt("appearance", 4).commit();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // The widget layout id is looked up by name and the widget is inflated from it.
        int id = shadowOf(manager).createWidget(SpendingWidget.class, context.getResources().getIdentifier("spending_widget", "layout", context.getPackageName()));
        View widget = shadowOf(manager).getViewFor(id);
        List<String> shown = texts(widget);
        assertTrue(shown.toString(), shown.contains("₹1,650.50 · Spent") && shown.contains("₹3,349.50 · Budget remaining"));
        assertTrue(shown.contains("Add payment") && shown.contains("Scan SMS"));
        assertEquals(SpendTheme.preview(4).surface, ((GradientDrawable) widget.getBackground()).getColor().getDefaultColor());
        tap(widget, "Add payment");
        // The widget button starts an activity through the application, so the intent is read from
        // the application's shadow.
        Intent add = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        current = start(add);
        assertTrue(texts(latest().getWindow().getDecorView()).contains("Add payment"));
        // Dismissed so that the next latest() returns the dialog the Scan SMS link opens.
        latest().dismiss();
        tap(widget, "Scan SMS");
        // The second widget intent goes to the running activity as a new intent, not to a fresh
        // activity.
        controller.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        settle();
        assertTrue(texts(latest().getWindow().getDecorView()).contains("Scan date range"));
    }
}
