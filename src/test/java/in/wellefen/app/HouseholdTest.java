/*
 * Robolectric tests of the shared household for an account signed in by email without Premium,
 * using CloudAccountsTest's helpers and the host Backend. The first test shows that both creating
 * and joining a household lead to the Premium offer. The second registers a sealed household on
 * the Backend with this account as a member, then walks through reconnecting with a wrong and a
 * right password, reading the shared ledger, inviting and disconnecting.
 */
package in.wellefen.app;

import static in.wellefen.app.CloudAccountsTest.closeAll;
import static in.wellefen.app.CloudAccountsTest.find;
import static in.wellefen.app.CloudAccountsTest.start;
import static in.wellefen.app.CloudAccountsTest.tap;
import static in.wellefen.app.CloudAccountsTest.toast;
import static in.wellefen.app.CloudAccountsTest.type;
import static in.wellefen.app.HelpCenterTest.latest;
import static in.wellefen.app.HelpCenterTest.texts;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.HostSetup;
import host.cloud.Backend;

/** J44, the shared household, for a free account against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HouseholdTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before public void host() { HostSetup.install(); }

    @Test public void createAndJoinAskForPremium() throws Exception {
        // nanoTime makes each run's email unique, so accounts from other tests never collide with
        // this one.
        AuthSession.emailLogin(context, "free" + System.nanoTime() + "@example.in", "right-password", true);
        InboxActivity app = start();
        for (String choice : new String[]{"Create a household", "Join with an invitation"}) {
            // Closes dialogs left by the previous choice, so each pass starts from the main
            // screen.
            closeAll();
            tap(app, "Account and backup");
            tap(app, "Shared household");
            tap(app, choice);
            assertNotNull(choice, find(app, "WelleFen Premium"));
        }
    }

    /**
     * The household was made on the server while its owner had Premium, with this account as a
     * member: reconnecting, the shared ledger, inviting and disconnecting stay free.
     */
    @Test public void reconnectShowsTheSharedLedgerInvitesAndDisconnects() throws Exception {
        AuthSession.emailLogin(context, "member" + System.nanoTime() + "@example.in", "right-password", true);
        // A unique id whose first six characters, a1b2c3, make up the label reconnect() taps.
        String id = "a1b2c3d4e5f6" + System.nanoTime();
        // A single shared row of 4500 paise, dated in the past and owned by another person.
        JSONArray rows = new JSONArray().put(new JSONObject().put("id", "1").put("payee", "Milk vendor").put("paise", 4500)
                .put("person", "Owner").put("date", "2025-01-05").put("category", "Groceries").put("note", ""));
        // The rows are sealed with the household password and the id's bytes, and decrypted on
        // reconnect.
        byte[] sealed = BackupFiles.seal("household-password", id.getBytes(StandardCharsets.UTF_8),
                new JSONObject().put("rows", rows).toString().getBytes(StandardCharsets.UTF_8));
        // Registers the household with its owner uid, the sealed rows as unwrapped Base64, and
        // this account's uid as a member.
        Backend.household(id, "owner-uid", Base64.encodeToString(sealed, Base64.NO_WRAP), AuthSession.uid(context));

        InboxActivity app = start();
        tap(app, "Account and backup");
        // A wrong password must be refused before the right one is tried.
        reconnect(app, id, "wrong-household-password");
        toast(app, "Household password is incorrect");
        reconnect(app, id, "household-password");
        toast(app, "Household reconnected");
        toast(app, "Shared ledger updated");
        // The decrypted row appears, with its amount formatted by InboxActivity.money.
        assertNotNull(find(app, "Milk vendor · " + InboxActivity.money(4500)));
        tap(app, "+ Add shared expense");
        // Adding a shared expense still asks for Premium, while reading the shared ledger does
        // not.
        assertNotNull(find(app, "WelleFen Premium"));
        tap(app, "Invite a member");
        toast(app, "Invitation ready");
        // An invitation code line must be present and longer than 20 characters.
        assertTrue(texts(latest()).toString(), texts(latest()).stream().anyMatch(text -> text.startsWith("Code · ") && text.length() > 20));
        tap(app, "Disconnect on this phone");
        tap(app, "Disconnect");
        toast(app, "Disconnected");
        tap(app, "Shared household");
        tap(app, "Reconnect an existing household");
        // After disconnecting on this phone, the household is still listed for this account on the
        // server.
        toast(app, "Households found");
    }

    private static void reconnect(InboxActivity app, String id, String password) throws Exception {
        tap(app, "Shared household");
        tap(app, "Reconnect an existing household");
        toast(app, "Households found");
        // Households are listed as "Household", the id's first six characters, and this account's
        // role.
        tap(app, "Household " + id.substring(0, 6) + " · member");
        type(app, "Household recovery password", password);
        tap(app, "Reconnect");
    }
}
