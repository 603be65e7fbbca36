/*
 * Runs the shared-household screens: a sign-in and connection gate, connecting by reconnect,
 * create or join, a shared ledger dialog that polls for updates, adding expenses, inviting members
 * and disconnecting. Background steps go through MembershipScreens.work as a task lambda plus a
 * follow-up lambda, and results pass between them in one-element arrays, since lambdas cannot
 * reassign captured locals. The ledger object from HouseholdCloud.read flows into showLedger,
 * whose loaded slot is replaced on each poll and read when adding an expense. A new expense copies
 * the current "rows" array, appends one row and writes both back through HouseholdCloud.write,
 * then show reloads everything.
 */
package in.wellefen.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.time.LocalDate;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HouseholdScreens {
    public HouseholdScreens() {}

    /**
     * Checks in a fixed order: not signed in goes to login, an empty household id goes to the
     * connect menu, and only then is the ledger fetched and shown.
     */
    public static void show(InboxActivity activity) {
        if (!AuthSession.signedIn(activity)) {
            MembershipScreens.login(activity, false);
            return;
        }
        if (HouseholdCloud.id(activity).isEmpty()) {
            showConnectMenu(activity);
            return;
        }
        JSONObject[] loaded = new JSONObject[1];
        // The follow-up reads loaded[0], so it relies on running after the task lambda has filled
        // that slot.
        MembershipScreens.work(activity, "Refreshing shared household",
                () -> {
                    refreshLedger(activity, loaded);
                    return "Shared ledger updated";
                },
                () -> showLedger(activity, loaded[0]));
    }

    /**
     * Stores the decrypted ledger from HouseholdCloud.read in slot 0 for the caller's follow-up
     * step.
     */
    static void refreshLedger(InboxActivity activity, JSONObject[] loaded) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        loaded[0] = HouseholdCloud.read(activity);
    }

    /**
     * Item positions 0, 1 and 2 are the option values handleConnectChoice branches on.
     */
    private static void showConnectMenu(InboxActivity activity) {
        new SpendDialog(activity, true)
                .setTitle("Shared household")
                .setItems(
                        new String[] {"Reconnect an existing household", "Create a household", "Join with an invitation"},
                        (dialog, option) -> handleConnectChoice(activity, dialog, option))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Option 0 (reconnect) skips the Premium check; options 1 and 2 require PremiumAccess. mode is
     * option minus one, so option 1 gives mode 0 (create) and option 2 gives mode 1 (join), which
     * also adds the invitation field.
     */
    static void handleConnectChoice(InboxActivity activity, DialogInterface dialog, int option) {
        if (option == 0) {
            reconnectHousehold(activity);
            return;
        }
        if (!PremiumAccess.active(activity)) {
            MembershipScreens.premium(activity);
            return;
        }
        int mode = option - 1;
        EditText password = activity.input("Household password (12+ characters)", "");
        password.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Built for both modes but only added to the form for join; on create the code text stays
        // empty and is still sent as "code".
        EditText code = activity.input("Invitation code", "");
        android.widget.LinearLayout form = activity.form(activity.label(
                "Only shared-space entries upload, encrypted on your phone. Personal SMS and your "
                        + "personal ledger stay separate. Every member needs this password. The publisher "
                        + "cannot recover it.", 14, false), password);
        if (mode == 1) form.addView(code);
        activity.validDialog(mode == 0 ? "Create household" : "Join household", form,
                mode == 0 ? "Create" : "Join", () -> {
                    String secret = password.getText().toString();
                    String invite = code.getText().toString().trim();
                    // The field is cleared right after copying, before the length check, so a
                    // rejected password has to be typed again.
                    password.setText("");
                    if (secret.length() < 12) throw new IllegalArgumentException("Use at least 12 characters");
                    MembershipScreens.work(activity, "Connecting household", () -> {
                        // The server reply for create or join must contain "id"; getString throws
                        // JSONException if it does not.
                        JSONObject created = HouseholdCloud.call(activity,
                                mode == 0 ? "create" : "join", new JSONObject().put("code", invite));
                        HouseholdCloud.connect(activity, created.getString("id"), secret);
                        // A new household gets an initial write of the freshly read object with an
                        // empty rows array.
                        if (mode == 0) HouseholdCloud.write(activity, HouseholdCloud.read(activity), new JSONArray());
                        // A final read confirms the stored id and password work; on failure the
                        // phone is disconnected again and the error is rethrown to the work step.
                        try {
                            HouseholdCloud.read(activity);
                        } catch (Exception e) {
                            HouseholdCloud.disconnect(activity);
                            throw e;
                        }
                        return "Household connected";
                    }, () -> show(activity));
                });
    }

    /**
     * loaded is a fresh slot seeded with the given data; polling replaces its content so the
     * add-expense form starts from the newest rows seen.
     */
    static void showLedger(InboxActivity activity, JSONObject data) {
        JSONObject[] loaded = {data};
        LinearLayout rows = activity.form();
        TextView status = activity.label("Updated now · refreshes every 30 seconds while open", 12, false);
        android.widget.LinearLayout ledger = activity.form(activity.label("Household", 25, true),
                activity.label("A separate encrypted shared ledger", 14, false), status);
        ledger.addView(activity.button("+ Add shared expense", () -> openAddExpense(activity, loaded)));
        ledger.addView(activity.button("Invite a member", () -> inviteMember(activity)));
        AlertDialog[] open = new AlertDialog[1];
        // Dismissing fires the dismiss listener, which stops polling, before show fetches and
        // opens a new ledger dialog.
        ledger.addView(activity.button("Refresh now", () -> { open[0].dismiss(); show(activity); }));
        ledger.addView(rows);
        renderLedgerRows(activity, rows, loaded[0]);
        ledger.addView(activity.button("Disconnect on this phone", () -> confirmDisconnect(activity)));
        AlertDialog dialog = new SpendDialog(activity, true).setTitle("Shared ledger").setView(activity.scroll(ledger))
                .setPositiveButton("Done", null).create();
        open[0] = dialog;
        dialog.show();
        // Ticks are scheduled on the main thread; reads run on one worker thread, so at most one
        // read is in flight.
        Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService updater = Executors.newSingleThreadExecutor();
        // Re-reads the shared ledger every 30 seconds while the dialog stays open.
        Runnable refresh = new Runnable() {
            @Override public void run() {
                // Polling ends for good once the dialog is closed, the activity is destroyed or
                // the household id is empty.
                if (!dialog.isShowing() || activity.isDestroyed() || HouseholdCloud.id(activity).isEmpty()) {
                    updater.shutdown();
                    return;
                }
                // While the activity is locked no read happens, but the next tick is still
                // scheduled.
                if (activity.locked) {
                    handler.postDelayed(this, 30000);
                    return;
                }
                updater.execute(() -> {
                    try {
                        JSONObject latest = HouseholdCloud.read(activity);
                        activity.runOnUiThread(() -> {
                            // The dialog may have closed during the read, so stale results are
                            // dropped instead of redrawing hidden rows.
                            if (dialog.isShowing()) {
                                loaded[0] = latest;
                                renderLedgerRows(activity, rows, latest);
                                status.setText("Updated · " + java.time.LocalTime.now().withNano(0));
                            }
                        });
                    } catch (Exception ignored) {
                        // A failed read only changes the status text; polling keeps going.
                        activity.runOnUiThread(() -> showPausedStatus(status));
                    }
                    // The next tick is queued only after this read ends, so the 30-second gap
                    // counts from the end of each read and reads never overlap.
                    handler.postDelayed(this, 30000);
                });
            }
        };
        // The first poll comes 30 seconds after opening, because the initial data was loaded
        // before the dialog was built.
        handler.postDelayed(refresh, 30000);
        // Removes any pending tick and stops the worker. If a read is still running it may queue
        // one more tick, which then finds the dialog closed and returns.
        dialog.setOnDismissListener(closed -> {
            handler.removeCallbacks(refresh);
            updater.shutdown();
        });
    }

    /**
     * Only the status text changes; the shown rows keep the last successful data.
     */
    static void showPausedStatus(TextView status) {
        status.setText("Update paused. Refresh when connected");
    }

    /**
     * Rows are drawn from the end of the array backwards, so the most recently appended expense is
     * first. Entries that are not objects are skipped, a missing paise reads as 0, and
     * Math.addExact throws ArithmeticException if the sum overflows a long. Example: paise values
     * 15000 then 2550 show 2550 first, then 15000, with total 17550.
     */
    static void renderLedgerRows(InboxActivity activity, LinearLayout rows, JSONObject data) {
        rows.removeAllViews();
        JSONArray expenses = data.optJSONArray("rows");
        // A missing or empty "rows" array shows a prompt instead of a zero total.
        if (expenses == null || expenses.length() == 0) {
            rows.addView(activity.label("Add your first shared expense", 16, false));
            return;
        }
        long total = 0;
        for (int index = expenses.length() - 1; index >= 0; index--) {
            JSONObject row = expenses.optJSONObject(index);
            if (row == null) continue;
            total = Math.addExact(total, row.optLong("paise"));
            rows.addView(activity.label(row.optString("payee") + " · "
                    + InboxActivity.money(row.optLong("paise")), 17, true));
            rows.addView(activity.label(row.optString("date") + " · " + row.optString("category")
                    + " · paid by " + row.optString("person"), 13, false));
        }
        rows.addView(activity.label("Total shared expenses · " + InboxActivity.money(total), 20, true));
    }

    /**
     * Premium is checked again here, since the ledger stays visible without it. The snapshot is
     * taken when the form opens, so a poll arriving while the form is open does not change what
     * the new row is added to.
     */
    static void openAddExpense(InboxActivity activity, JSONObject[] loaded) {
        if (!PremiumAccess.active(activity)) {
            MembershipScreens.premium(activity);
            return;
        }
        JSONObject current = loaded[0];
        EditText payee = activity.input("Paid to", "");
        EditText amount = activity.input("Amount (₹)", "");
        // Prefilled with the signed-in email but editable.
        EditText person = activity.input("Paid by", AuthSession.email(activity));
        EditText note = activity.input("Purpose", "");
        Spinner category = activity.choices(AlertParser.CATEGORIES, "Other");
        android.widget.LinearLayout form = activity.form(payee, amount, person, category, note);
        activity.validDialog("Add shared expense", form, "Share encrypted expense", () ->
                addSharedExpense(amount, payee, person, category, note, current, activity));
    }

    static void addSharedExpense(EditText amount, EditText payee, EditText person,
            Spinner category, EditText note, JSONObject current, InboxActivity activity) throws JSONException {
        // Rejects zero or negative amounts and a blank payee; the exception leaves the form to
        // validDialog.
        long paise = InboxActivity.paise(amount);
        String paidTo = payee.getText().toString().trim();
        if (paise <= 0 || paidTo.isEmpty()) throw new IllegalArgumentException("Enter a payee and positive amount");
        // Each row gets a random UUID id and today's local date as ISO text; person and note are
        // stored untrimmed.
        JSONObject row = new JSONObject()
                .put("id", UUID.randomUUID().toString()).put("payee", paidTo).put("paise", paise)
                .put("person", person.getText().toString())
                .put("date", LocalDate.now().toString())
                .put("category", category.getSelectedItem().toString()).put("note", note.getText().toString());
        // Copies the array through its JSON text so the snapshot's own rows are not changed before
        // the write succeeds; getJSONArray throws if "rows" is missing.
        JSONArray rows = new JSONArray(current.getJSONArray("rows").toString());
        rows.put(row);
        // On success show reopens the ledger with a fresh read, so the new row appears as stored.
        MembershipScreens.work(activity, "Sharing encrypted expense",
                () -> writeSharedRows(activity, current, rows), () -> reopenAfterAdd(activity));
    }

    private static void reopenAfterAdd(InboxActivity activity) {
        show(activity);
    }

    /**
     * The returned text is the work step's success message.
     */
    static String writeSharedRows(InboxActivity activity, JSONObject current, JSONArray rows)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        HouseholdCloud.write(activity, current, rows);
        return "Shared expense saved";
    }

    static void inviteMember(InboxActivity activity) {
        // No follow-up is passed; the invitation dialog is opened from inside the task instead.
        MembershipScreens.work(activity, "Creating invitation", () -> requestInvitation(activity), null);
    }

    static String requestInvitation(InboxActivity activity) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Asks the server for an invitation for the currently stored household id.
        JSONObject invite = HouseholdCloud.call(activity, "invite", new JSONObject()
                .put("id", HouseholdCloud.id(activity)));
        // Posted to the UI thread so the dialog is built there whichever thread runs this task.
        activity.runOnUiThread(() -> showInvitation(activity, invite));
        return "Invitation ready";
    }

    /**
     * A reply without "code" shows an empty code, because optString falls back to "".
     */
    static void showInvitation(InboxActivity activity, JSONObject invite) {
        new SpendDialog(activity, true)
                .setTitle("Household invitation")
                .setMessage("Code · " + invite.optString("code") + "\nValid for one use within 24 hours. Share the household password separately through a trusted channel.")
                .setPositiveButton("Done", null).show();
    }

    static void confirmDisconnect(InboxActivity activity) {
        new SpendDialog(activity, true)
                .setTitle("Disconnect household?")
                .setMessage("This phone forgets the household password and cached shared records. Other members keep access.")
                .setPositiveButton("Disconnect", (dialog, option) -> disconnectHousehold(activity, dialog, option))
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * Calls HouseholdCloud.disconnect and shows a toast; any ledger dialog already open keeps
     * polling until its next tick sees the empty id.
     */
    static void disconnectHousehold(InboxActivity activity, DialogInterface dialog, int option) {
        HouseholdCloud.disconnect(activity);
        activity.toast("Disconnected");
    }

    /**
     * Reconnect runs list, then choose, then password prompt, then unlockRecords, then the
     * two-argument reconnectHousehold, then show.
     */
    private static void reconnectHousehold(InboxActivity activity) {
        JSONArray[] discovered = new JSONArray[1];
        MembershipScreens.work(activity, "Finding your households",
                () -> listHouseholds(activity, discovered),
                () -> chooseHousehold(activity, discovered));
    }

    static String listHouseholds(InboxActivity activity, JSONArray[] discovered) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // getJSONArray throws if the reply has no "households" array; the message returned differs
        // for an empty list.
        discovered[0] = HouseholdCloud.call(activity, "list", new JSONObject()).getJSONArray("households");
        if (discovered[0].length() == 0) return "No existing household memberships found";
        return "Households found";
    }

    static void chooseHousehold(InboxActivity activity, JSONArray[] discovered) {
        // With no memberships it returns without a dialog.
        if (discovered[0].length() == 0) return;
        String[] names = new String[discovered[0].length()];
        for (int index = 0; index < names.length; index++) {
            JSONObject option = discovered[0].optJSONObject(index);
            // Each label uses the first six characters of the id, so every id must be at least six
            // characters long, or substring throws. An entry flagged owner ends in "· owner", any
            // other in "· member".
            names[index] = "Household " + option.optString("id").substring(0, 6)
                    + (option.optBoolean("owner") ? " · owner" : " · member");
        }
        new SpendDialog(activity, true).setTitle("Choose a household")
                .setItems(names, (dialog, selected) ->
                        promptRecoveryPassword(discovered, activity, dialog, selected))
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * selected indexes the same array the labels were built from, so position maps straight to the
     * household id.
     */
    static void promptRecoveryPassword(JSONArray[] discovered, InboxActivity activity,
            DialogInterface source, int selected) {
        String identifier = discovered[0].optJSONObject(selected).optString("id");
        EditText password = activity.input("Household recovery password", "");
        password.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        activity.validDialog("Reconnect household", activity.form(activity.label(
                "Use the original household password. Existing shared records remain readable after Premium expires.",
                14, false), password), "Reconnect", () -> unlockRecords(password, activity, identifier));
    }

    /**
     * Copies the password, then clears the field before the background step starts.
     */
    static void unlockRecords(EditText password, InboxActivity activity, String identifier) {
        String secret = password.getText().toString();
        password.setText("");
        MembershipScreens.work(activity, "Unlocking shared records",
                () -> {
                    reconnectHousehold(activity, identifier, secret);
                    return "Household reconnected";
                }, () -> show(activity));
    }

    /**
     * Reads the encrypted payload for the chosen id and decrypts it with the typed password;
     * unlike create or join, nothing is stored until that succeeds, so a wrong password needs no
     * disconnect.
     */
    static void reconnectHousehold(InboxActivity activity, String identifier, String secret) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Decrypting first proves the password before this phone stores it.
        JSONObject data = HouseholdCloud.call(activity, "read", new JSONObject().put("id", identifier));
        HouseholdCloud.decrypt(identifier, secret, data.optString("data"));
        HouseholdCloud.connect(activity, identifier, secret);
    }

}
