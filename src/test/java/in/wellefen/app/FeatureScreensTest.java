/*
 * Exercises FeatureScreens through InboxActivity: a recurring-payment suggestion becoming a bill,
 * a month report exported as CSV and PDF through the file picker, a budget notification, a receipt
 * photo and a household share. Each test first writes payments, budgets or members straight into a
 * Ledger that is closed before the activity is built. It then drives the dialogs with
 * HelpCenterTest's helpers. Results are checked in database rows, bytes written to a registered
 * stream, toasts or posted notifications.
 */
package in.wellefen.app;

import static in.wellefen.app.HelpCenterTest.await;
import static in.wellefen.app.HelpCenterTest.field;
import static in.wellefen.app.HelpCenterTest.latest;
import static in.wellefen.app.HelpCenterTest.shows;
import static in.wellefen.app.HelpCenterTest.tap;
import static in.wellefen.app.HelpCenterTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import host.HostSetup;

/** J6 payment tools, J10 reports, J11 spending notifications, J12 recurring payments, J14 matching a bill. */
@RunWith(RobolectricTestRunner.class)
public class FeatureScreensTest {
    /**
     * The application context, so the Ledger rows written here are the ones the activity opens.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before public void host() { HostSetup.install(); }

    /**
     * addManual takes no payee, so save writes the payee onto the new row. The amount is in paise,
     * and the id is returned for tests that open the payment.
     */
    private long pay(String payee, long paise, LocalDate day) {
        try (Ledger ledger = new Ledger(context)) {
            long id = ledger.addManual(paise, InboxActivity.dayStart(day), "Monthly", "Other", "UPI", "Me");
            ledger.save(id, payee, "Monthly", "Other", "", "", false, false, paise, InboxActivity.dayStart(day), "UPI", "Me");
            return id;
        }
    }

    private static long count(InboxActivity activity, String sql) {
        // Expects a query returning one numeric column and reads it from the first row.
        try (Cursor cursor = activity.ledger.getReadableDatabase().rawQuery(sql, null)) { cursor.moveToFirst(); return cursor.getLong(0); }
    }

    private static <T extends View> List<T> all(View view, Class<T> type, List<T> out) {
        // Collects matches depth-first, including the root itself; the spinner and checkbox
        // indexes used below depend on this order.
        if (type.isInstance(view)) out.add(type.cast(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) all(((ViewGroup) view).getChildAt(i), type, out);
        return out;
    }

    private static void confirm(AlertDialog dialog) {
        // Clicks the positive button, then idles so the dialog's posted work runs before the next
        // check.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the activity's file picker with a destination that collects what is written. */
    private static ByteArrayOutputStream save(InboxActivity activity) {
        // Takes the intent the activity started for a result and answers it with a fresh content
        // URI backed by an in-memory stream. nanoTime keeps the CSV and PDF saves on separate
        // streams.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri file = Uri.parse("content://documents/" + System.nanoTime());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(file, written);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
        return written;
    }

    @Test public void inboxSuggestsARecurringPaymentAndConfirmingMakesItABill() throws Exception {
        LocalDate today = LocalDate.now();
        // Three equal payments to one payee, two, one and zero months back, make exactly one
        // suggestion.
        for (int months = 2; months >= 0; months--) pay("Netflix", 64_900, today.minusMonths(months));
        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
        await(() -> shows(activity, "Review 1 recurring payment suggestions"));
        tap(activity.list, "Review 1 recurring payment suggestions");
        tap(latest().getWindow().getDecorView(), "Confirm as monthly bill");
        confirm(latest());
        // The bill title is the payee lower-cased, with the same 64900 paise.
        assertEquals(1, count(activity, "SELECT COUNT(*) FROM bills WHERE title='netflix' AND paise=64900"));
        // Confirming removes the suggestion.
        assertTrue(FeatureScreens.suggestions(activity).isEmpty());
    }

    @Test public void monthReportExportsCsvAndPdf() throws Exception {
        // 120000 paise later appears in the CSV as the quoted amount "1200.00".
        pay("Plumber", 120_000, LocalDate.now());
        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
        activity.heading.performClick();
        tap(latest().getWindow().getDecorView(), "Generate report");
        // This spinner choice leads to the CSV file checked below.
        all(latest().getWindow().getDecorView(), Spinner.class, new ArrayList<>()).get(0).setSelection(0);
        confirm(latest());
        ByteArrayOutputStream csv = save(activity);
        await(() -> "Report saved".equals(ShadowToast.getTextOfLatestToast()));
        // The file is read only after the toast, when the write has finished.
        assertTrue(csv.toString(StandardCharsets.UTF_8).contains("\"Plumber\",\"1200.00\""));
        // Resetting toasts stops the second wait from passing on the first "Report saved".
        ShadowToast.reset();
        FeatureScreens.report(activity);
        // Setting the third spinner to 1 gives the file that PDFBox parses below.
        all(latest().getWindow().getDecorView(), Spinner.class, new ArrayList<>()).get(2).setSelection(1);
        confirm(latest());
        ByteArrayOutputStream pdf = save(activity);
        await(() -> "Report saved".equals(ShadowToast.getTextOfLatestToast()));
        try (PDDocument document = Loader.loadPDF(pdf.toByteArray())) { assertTrue(new PDFTextStripper().getText(document).contains("Plumber")); }
    }

    @Test public void budgetAlertsPostTheAlertPastEightyPercent() throws Exception {
        // A budget of 100000 paise and a payment of 85000 put spending at 85%, past the 80% mark.
        try (Ledger ledger = new Ledger(context)) { ledger.setBudget("All categories", 100_000); }
        pay("Grocer", 85_000, LocalDate.now());
        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
        activity.heading.performClick();
        tap(latest().getWindow().getDecorView(), "Spending notifications");
        all(latest().getWindow().getDecorView(), CheckBox.class, new ArrayList<>()).get(0).performClick();
        confirm(latest());
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Waits until a notification titled "Budget at 80%" is posted.
        await(() -> shadowOf(manager).getAllNotifications().stream().anyMatch(n -> "Budget at 80%".equals(n.extras.getString(Notification.EXTRA_TITLE))));
    }

    @Test public void receiptPhotoAttachesAndShowsAgain() throws Exception {
        long id = pay("Chemist", 45_000, LocalDate.now());
        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
        activity.openPayment(id);
        tap(latest().getWindow().getDecorView(), "Payment tools");
        // Item 0 of the tools list starts the photo picker answered below.
        shadowOf(latest()).clickOnItem(0);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40 by 30 PNG is encoded in memory and served as the picked content URI.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri photo = Uri.parse("content://media/receipt.png");
        shadowOf(activity.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        await(() -> "Saved. Reopen Payment tools to review.".equals(ShadowToast.getTextOfLatestToast()));
        // The dialog is reopened with the payment reloaded from the ledger, so it reflects the
        // saved receipt.
        FeatureScreens.payment(activity, activity.ledger.payment(id));
        shadowOf(latest()).clickOnItem(1);
        ArrayList<View> image = new ArrayList<>();
        latest().getWindow().getDecorView().findViewsWithText(image, "Receipt photo for this payment", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Exactly one view carries the receipt's content description.
        assertEquals(1, image.size());
    }

    @Test public void householdShareShowsInThePaymentAndCanBeRemoved() throws Exception {
        try (Ledger ledger = new Ledger(context)) { ledger.addMember("Asha"); }
        long id = pay("Electrician", 50_000, LocalDate.now());
        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
        activity.openPayment(id);
        tap(latest().getWindow().getDecorView(), "Payment tools");
        shadowOf(latest()).clickOnItem(4);
        // A share of 600 on a payment of 50000 paise, that is 500, is refused with a toast.
        field(latest().getWindow().getDecorView()).setText("600");
        confirm(latest());
        assertEquals("Shares cannot exceed the payment", ShadowToast.getTextOfLatestToast());
        // The share dialog is still the latest after the refusal, so the same field is refilled.
        field(latest().getWindow().getDecorView()).setText("200");
        confirm(latest());
        FeatureScreens.payment(activity, activity.ledger.payment(id));
        shadowOf(latest()).clickOnItem(4);
        AlertDialog shares = latest();
        // The accepted 200 is stored as 20000 paise and shown through InboxActivity.money.
        assertTrue(texts(shares).contains("Asha → Me · " + InboxActivity.money(20_000)));
        tap(shares.getWindow().getDecorView(), "Remove share");
        confirm(latest());
        assertEquals(0, count(activity, "SELECT COUNT(*) FROM shares"));
        // Removing the last share deletes its row and closes the shares dialog.
        assertFalse(shares.isShowing());
    }
}
