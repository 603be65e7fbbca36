/*
 * Checks that a payment survives closing and reopening the encrypted ledger, because its key is
 * unwrapped again from the vault preferences. It also checks that wiping those preferences makes
 * opening fail with a key error and makes the main activity start RecoveryActivity with reason
 * "key".
 */
package in.wellefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.HostSetup;

/** The encrypted ledger: its key is wrapped in the vault preferences by an AndroidKeyStore key. */
@RunWith(RobolectricTestRunner.class)
public class LedgerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before public void host() { HostSetup.install(); }

    @Test public void paymentIsThereAfterReopeningWithTheUnwrappedKey() {
        long id;
        // The first ledger is closed before the second opens, so the second must recover the key
        // on its own.
        try (Ledger ledger = new Ledger(context)) { id = ledger.addManual(25_000, System.currentTimeMillis(), "Groceries", "Other", "UPI", "Me"); }
        try (Ledger ledger = new Ledger(context)) {
            PaymentRow row = ledger.payment(id);
            assertEquals(25_000, row.paise);
            assertEquals("Groceries", row.purpose);
        }
    }

    @Test public void lostVaultPreferencesLeadToKeyRecovery() {
        // Opening the database makes sure a key is created and stored before the preferences are
        // cleared.
        try (Ledger ledger = new Ledger(context)) { ledger.getReadableDatabase(); }
        context.getSharedPreferences("vault", Context.MODE_PRIVATE).edit().clear().commit();
        assertTrue(assertThrows(IllegalStateException.class, () -> new Ledger(context)).getMessage().startsWith("Database key is unavailable"));
        // create() is enough, since the redirect is expected during creation.
        Intent next = shadowOf(Robolectric.buildActivity(InboxActivity.class).create().get()).getNextStartedActivity();
        assertEquals(RecoveryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("key", next.getStringExtra("reason"));
    }
}
