/*
 * Covers SMS capture end to end: the user-run Scan SMS with its scope and permission prompt,
 * catch-up when the activity resumes or a message arrives while it is open, live capture from an
 * SMS_RECEIVED broadcast, and the review queue for alerts that could not be parsed. Messages are
 * inserted into the shadow SMS inbox provider or sent as raw PDUs. The activity and receiver
 * process them on their own threads, so waitFor repeatedly runs the main looper until a condition
 * holds. Outcomes are read back from notification titles, on-screen texts, preferences and the
 * payments table directly.
 */
package in.wellefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import host.HostSetup;

/** J18-J22: Scan SMS, catch-up, live capture from SMS_RECEIVED and the review queue. */
@RunWith(RobolectricTestRunner.class)
public class SmsCaptureTest {
    private static final long DAY = 86_400_000L;
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Fixed once per test, so message dates and the capture window share one base time.
     */
    private final long now = System.currentTimeMillis();

    @Before public void host() { HostSetup.install(); }

    private void sms(String address, String body, long date) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        // Goes into the inbox provider that scans and catch-up read from.
        context.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
    }

    /** Consent given and SMS access granted earlier, with a 90-day scan scope. */
    private void captureOn() {
        CaptureControl.accept(context);
        shadowOf(context).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        // The capture window starts 90 days before now, so messages dated a day or three back fall
        // inside it.
        context.getSharedPreferences("settings", 0).edit().putLong("sms_capture_from", now - 90 * DAY).commit();
    }

    /** Work runs on the app's own threads; the main looper is run until the condition holds. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of 20 ms real sleep plus 500 ms of looper time, about 6 s of wall time,
        // before the final assertion fails the test.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertTrue(done.getAsBoolean());
    }

    private static void click(View view) {
        view.performClick();
        // idle() runs whatever the click posted to the main looper before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unlike a showing check, this returns the latest dialog even if it was dismissed. The cast
     * assumes it is an AlertDialog.
     */
    private static AlertDialog latest() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    /** The texts on show, after a layout pass on a tall screen so that every list row is laid out. */
    private static List<String> texts(View root) {
        // A 1080 × 6000 pass lays out every row of long lists so their texts can be collected.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 6000);
        List<String> texts = new ArrayList<>();
        StartTest.collect(root, texts);
        return texts;
    }

    /** The view showing exactly this text, else the first whose text contains it. */
    private static View find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Every match is cast to TextView. An exact match wins over one that merely contains the
        // text.
        for (View view : found) if (((TextView) view).getText().toString().equals(text)) return view;
        // Throws when nothing matched, failing the test at the lookup.
        return found.get(0);
    }

    private static void edits(View view, List<EditText> out) {
        // Depth-first order, so index 0 is the topmost field of the form.
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) edits(((ViewGroup) view).getChildAt(i), out);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications())
            titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        return titles;
    }

    private String sourceOf(long paise) {
        // A separate Ledger is opened and closed here, reading the same database the app writes.
        try (Ledger ledger = new Ledger(context); Cursor c = ledger.getReadableDatabase()
                .rawQuery("SELECT source_label, review FROM payments WHERE paise=?", new String[]{Long.toString(paise)})) {
            // Amounts are stored in paise, so ₹1,200.00 is looked up as 120,000. Returns "label ·
            // review flag" from the first matching row, or "" when none matched.
            return c.moveToFirst() ? c.getString(0) + " · " + c.getInt(1) : "";
        }
    }

    @Test public void scanSavesBankAlertsAndListsTheUnknownSender() throws Exception {
        sms("AD-HDFCBK", "Rs.450.00 debited from A/c XX1234 to VPA swiggy@icici UPI Ref 512345678901. Not you? Call 18002586161", now - 3 * DAY);
        sms("VM-HDFCBK", "Rs 2,000.00 credited to A/c XX1234 by NEFT from ACME PAYROLL. Ref N123456789", now - 2 * DAY);
        sms("+919876543210", "Hi, dinner at 8? Bring Rs 500 for the cab", now - DAY);
        sms("VM-NEWBNK", "Rs.1,200.00 debited from A/c XX9876 to VPA grocer@okaxis UPI Ref 598765432109", now - DAY);
        // 200 days old, outside the scope chosen below, so it is neither checked nor saved.
        sms("AD-HDFCBK", "Rs.320.00 debited from A/c XX1234 to VPA cafe@ybl UPI Ref 511111111111", now - 200 * DAY);
        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        click(find(screen, "Scan SMS"));
        // Item 1 of the scope list is a range shorter than 200 days, as the counts below require.
        shadowOf(latest()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        click(latest().getButton(AlertDialog.BUTTON_POSITIVE));
        shadowOf(context).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        // The permission callback is invoked directly with both results granted (0), as the system
        // would after the prompt.
        activity.onRequestPermissionsResult(InboxActivity.SMS, new String[]{Manifest.permission.READ_SMS,
                Manifest.permission.RECEIVE_SMS}, new int[]{0, 0});
        // 4 in range, 3 saved: the two alerts from a known sender and the one from the new header.
        // The personal message is checked but not saved.
        waitFor(() -> texts(latest().getWindow().getDecorView()).toString().contains("SMS scan · 4 messages checked · 3 payments saved"));
        waitFor(() -> texts(screen).containsAll(List.of("₹450.00", "₹2,000.00", "₹1,200.00")));
        // The alert from a sender not yet approved is saved with an unconfirmed-sender label and
        // review flag 1.
        assertEquals("SMS · unconfirmed sender · 1", sourceOf(120_000));
        assertEquals("", sourceOf(32_000));
        click(latest().getButton(AlertDialog.BUTTON_NEGATIVE));
        click(find(latest().getWindow().getDecorView(), "NEWBNK"));
        click(latest().getButton(AlertDialog.BUTTON_POSITIVE));
        // Approving the sender stores its header without the two-letter prefix.
        assertEquals(Set.of("NEWBNK"), activity.prefs.getStringSet("approved_sms_headers", Set.of()));
    }

    @Test public void accessDeniedAtTheScanAndGrantedLaterLetsCatchUpRun() throws Exception {
        sms("AD-HDFCBK", "Rs.450.00 debited from A/c XX1234 to VPA swiggy@icici UPI Ref 512345678901", now - DAY);
        ActivityController<InboxActivity> controller = Robolectric.buildActivity(InboxActivity.class).setup();
        InboxActivity activity = controller.get();
        click(find(activity.getWindow().getDecorView(), "Scan SMS"));
        shadowOf(latest()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        click(latest().getButton(AlertDialog.BUTTON_POSITIVE));
        activity.onRequestPermissionsResult(InboxActivity.SMS, new String[]{Manifest.permission.READ_SMS,
                Manifest.permission.RECEIVE_SMS}, new int[]{-1, -1});
        shadowOf(context).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        // Pause and resume after the later grant are enough to run catch-up without another scan.
        controller.pause().resume();
        waitFor(() -> texts(activity.getWindow().getDecorView()).contains("₹450.00"));
        // The activity is torn down explicitly, since it came from a held controller.
        controller.pause().stop().destroy();
    }

    @Test public void catchUpCapturesAnAlertArrivingWhileOpen() throws Exception {
        captureOn();
        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
        // A nonzero sync_v14 shows the first catch-up has finished, so the message inserted next
        // counts as new.
        waitFor(() -> activity.prefs.getLong("sync_v14", 0) > 0);
        sms("AD-HDFCBK", "Rs.450.00 debited from A/c XX1234 to VPA swiggy@icici UPI Ref 512345678901", now);
        // A message arriving while the app is open is picked up by catch-up and announced under
        // this title.
        waitFor(() -> titles().contains("Missed alerts recorded"));
        waitFor(() -> texts(activity.getWindow().getDecorView()).contains("₹450.00"));
    }

    /** A GSM SMS-DELIVER PDU from an alphanumeric sender, as the radio hands it over. */
    static byte[] pdu(String sender, String body) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The packed arrays start with a septet count byte. The address drops it and states its
        // own length, while the body keeps it as its user-data length.
        byte[] address = GsmAlphabet.stringToGsm7BitPacked(sender), text = GsmAlphabet.stringToGsm7BitPacked(body);
        // Zero-length service centre address, then the first octet of the message.
        out.write(0);
        out.write(4);
        // Length in semi-octets of the packed address. For a nine-character sender, 63 bits pack
        // into 8 bytes, giving 16.
        out.write((address.length - 1) * 2);
        // Type-of-address byte that goes with the alphanumeric sender.
        out.write(0xD0);
        out.write(address, 1, address.length - 1);
        // Protocol identifier and data coding scheme, both zero, for default-alphabet text.
        out.write(0);
        out.write(0);
        // Fixed 7-byte service centre timestamp field.
        out.write(new byte[]{0x52, 0x30, 0x50, 0x21, 0x43, 0x65, 0x22}, 0, 7);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }

    @Test public void receiverCapturesSmsReceivedWithItsNotification() throws Exception {
        captureOn();
        shadowOf(context).grantPermissions(Manifest.permission.BROADCAST_SMS);
        // The receiver gets the PDUs and format extras in the shape the platform uses to rebuild
        // the message.
        context.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("format", "3gpp")
                .putExtra("pdus", new Object[]{pdu("AD-HDFCBK", "Rs.450.00 debited from A/c XX1234 to VPA swiggy@icici UPI Ref 512345678901")}));
        waitFor(() -> titles().contains("Payment recorded"));
        // ₹450.00 is 45,000 paise. A live capture is labelled as an issuer SMS.
        assertTrue(sourceOf(45_000).startsWith("Issuer SMS"));
    }

    @Test public void unparsedAlertWaitsForReviewAndIsRecordedByHand() throws Exception {
        captureOn();
        // The wording carries an amount but not the phrasing of the parsed alerts above, so it is
        // queued for review instead of saved.
        sms("AD-HDFCBK", "Your A/c XX1234 has a transaction of Rs 750.00. Call us if not done by you", now - DAY);
        InboxActivity activity = Robolectric.buildActivity(InboxActivity.class).setup().get();
        waitFor(() -> activity.status.getText().toString().contains("1 alerts await review"));
        click(activity.status);
        click(latest().getButton(AlertDialog.BUTTON_NEUTRAL));
        click(find(latest().getWindow().getDecorView(), "AD-HDFCBK ·"));
        click(latest().getButton(AlertDialog.BUTTON_POSITIVE));
        List<EditText> fields = new ArrayList<>();
        edits(latest().getWindow().getDecorView(), fields);
        // The review form is prefilled with the amount found in the message.
        assertEquals("750.00", fields.get(0).getText().toString());
        fields.get(1).setText("Corner shop");
        click(latest().getButton(AlertDialog.BUTTON_POSITIVE));
        // Saving by hand records the payment with review flag 0 and removes it from the review
        // queue.
        assertEquals("Manually reviewed SMS · 0", sourceOf(75_000));
        try (Ledger ledger = new Ledger(context)) { assertEquals(0, SmsReview.count(ledger)); }
    }
}
