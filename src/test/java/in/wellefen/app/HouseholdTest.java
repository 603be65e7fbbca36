package in.wellefen.app;

import static in.wellefen.app.CloudAccountsTest.closeAll;
import static in.wellefen.app.CloudAccountsTest.find;
import static in.wellefen.app.CloudAccountsTest.start;
import static in.wellefen.app.CloudAccountsTest.tap;
import static in.wellefen.app.CloudAccountsTest.toast;
import static in.wellefen.app.CloudAccountsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.HostSetup;

/** J44, the shared household, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HouseholdTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before public void host() { HostSetup.install(); }

    @Test public void createAndJoinAskForPremium() throws Exception {
        AuthSession.emailLogin(context, "free" + System.nanoTime() + "@example.in", "right-password", true);
        InboxActivity app = start();
        for (String choice : new String[]{"Create a household", "Join with an invitation"}) {
            closeAll();
            tap(app, "Account and backup");
            tap(app, "Shared household");
            tap(app, choice);
            assertNotNull(choice, find(app, "WelleFen Premium"));
        }
    }

    /** Another member made the household and invited this one, both through the backend. */
    @Test public void reconnectOpensTheSharedLedger() throws Exception {
        AuthSession.emailLogin(context, "owner" + System.nanoTime() + "@example.in", "right-password", true);
        String id = HouseholdCloud.call(context, "create", new JSONObject().put("code", "")).getString("id");
        HouseholdCloud.connect(context, id, "household-password");
        HouseholdCloud.write(context, HouseholdCloud.read(context), new JSONArray().put(new JSONObject()
                .put("id", "1").put("payee", "Milk vendor").put("paise", 4500).put("person", "Owner")
                .put("date", "2025-01-05").put("category", "Groceries").put("note", "")));
        String code = HouseholdCloud.call(context, "invite", new JSONObject().put("id", id)).getString("code");
        AuthSession.signOut(context);
        AuthSession.emailLogin(context, "member" + System.nanoTime() + "@example.in", "right-password", true);
        HouseholdCloud.call(context, "join", new JSONObject().put("code", code));

        InboxActivity app = start();
        tap(app, "Account and backup");
        reconnect(app, id, "wrong-household-password");
        toast(app, "Household password is incorrect");
        reconnect(app, id, "household-password");
        toast(app, "Household reconnected");
        toast(app, "Shared ledger updated");
        assertNotNull(find(app, "Milk vendor · " + InboxActivity.money(4500)));
        tap(app, "Disconnect on this phone");
        tap(app, "Disconnect");
        toast(app, "Disconnected");
        tap(app, "Shared household");
        tap(app, "Reconnect an existing household");
        toast(app, "Households found");
    }

    private static void reconnect(InboxActivity app, String id, String password) throws Exception {
        tap(app, "Shared household");
        tap(app, "Reconnect an existing household");
        toast(app, "Households found");
        tap(app, "Household " + id.substring(0, 6) + " · member");
        type(app, "Household recovery password", password);
        tap(app, "Reconnect");
    }

    @Test public void aStaleWriteIsRefused() throws Exception {
        AuthSession.emailLogin(context, "stale" + System.nanoTime() + "@example.in", "right-password", true);
        HouseholdCloud.connect(context, HouseholdCloud.call(context, "create", new JSONObject()).getString("id"), "household-password");
        JSONObject read = HouseholdCloud.read(context);
        HouseholdCloud.write(context, read, new JSONArray());
        try {
            HouseholdCloud.write(context, read, new JSONArray());
            fail("a write on an old version went through");
        } catch (IOException refused) {
            assertEquals("Someone updated this record. Refresh and try again", refused.getMessage());
        }
    }
}
