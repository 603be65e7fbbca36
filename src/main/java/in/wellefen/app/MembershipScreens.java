/*
 * Builds the welcome, sign-in, account, membership, backup and monthly-insights dialogs, and sends
 * every network or storage step through work(). work() shows a non-cancellable progress dialog and
 * runs a Task on a shared two-thread pool. It then turns the Task's return value or exception
 * message into a toast on the UI thread, and runs a follow-up only on success. Screens lead into
 * one another: a successful sign-in opens account(, a membership check reopens premium(), and a
 * restore redraws the ledger. Results pass from a worker to its follow-up through one-element
 * arrays. The open account screen's refresh is kept in activity.accountRefresh so a verification
 * check can rerun it.
 */
package in.wellefen.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MembershipScreens {
    /**
     * Shared by work() and the account refresh, so at most two background steps run at once and
     * any others wait in the pool's queue.
     */
    private static final ExecutorService IO_EXECUTOR = Executors.newFixedThreadPool(2);

    // Background step of work(); returns the message shown when it finishes.
    interface Task {
        /**
         * runTask catches whatever this throws, checked or unchecked, and shows its message as a
         * toast, so exception messages raised by a task are user-facing text.
         */
        String run() throws IOException, InterruptedException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException, ExecutionException, TimeoutException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException;
    }

    /**
     * Sets the flag that welcome() checks, so later calls return at once; apply() writes in the
     * background, but the new value is readable from the preferences object immediately.
     */
    static void finishWelcome(InboxActivity activity) {
        activity.getSharedPreferences("membership", Context.MODE_PRIVATE)
                .edit().putBoolean("welcomed", true).apply();
    }

    /**
     * Shows nothing once the welcomed flag is set, and every choice offered here sets it, so the
     * screen appears only until the user picks something.
     */
    public static void welcome(InboxActivity activity) {
        if (activity.getSharedPreferences("membership", Context.MODE_PRIVATE)
                .getBoolean("welcomed", false)) return;
        LinearLayout box = activity.form(
                activity.label("WelleFen", 32, true),
                activity.label("Track payments on this phone", 21, true),
                activity.label("Track your money privately on this phone. Add an account when you want connected recovery and Premium services.", 15, false));
        Button local = activity.button("Continue without an account", () -> { });
        m0.h_2 google = googleButton(activity, () -> { });
        Button email = activity.button("Sign in with email", () -> { });
        Button create = activity.button("Create an account", () -> { });
        box.addView(local);
        box.addView(google);
        box.addView(email);
        box.addView(create);
        box.addView(activity.label("Free includes SMS capture, budgets, imports, manual backup and security. Premium adds connected backup and advanced tools after service activation.", 13, false));
        // The "Explore Free" button closes the dialog as a standard AlertDialog button and only
        // records the welcome; unlike the other choices, it opens no further screen.
        AlertDialog dialog = new SpendDialog(activity, false)
                .setView(activity.scroll(box))
                .setNegativeButton("Explore Free", (dialogInterface, which) -> finishWelcome(activity)).create();
        // These listeners are attached after create() because each handler needs the dialog to
        // dismiss; they replace any click handler the views were built with.
        local.setOnClickListener(v -> continueWithoutAccount(dialog, activity, v));
        google.setOnClickListener(v -> welcomeGoogleSignIn(dialog, activity, v));
        email.setOnClickListener(v -> welcomeEmailSignIn(dialog, activity, v));
        create.setOnClickListener(v -> welcomeCreateAccount(dialog, activity, v));
        dialog.show();
    }

    // Builds the sign-in library's button from its styled attributes and runs the action on click.
    private static m0.h_2 googleButton(InboxActivity activity, final Runnable action) {
        m0.h_2 button = new m0.h_2(activity, null, 0);
        button.e = null;
        // The styled-attribute array is recycled in finally, so it is released even when reading
        // an attribute throws.
        TypedArray attributes = activity.getTheme().obtainStyledAttributes(null, l0.a.a, 0, 0);
        try {
            // When the theme supplies neither value, index 0 falls back to 0 and index 1 to 2.
            button.b = attributes.getInt(0, 0);
            button.c = attributes.getInt(1, 2);
        } finally {
            attributes.recycle();
        }
        button.a(button.b, button.c);
        button.a(1, button.c);
        button.a(button.b, 2);
        // Replaces any click handler with one that runs the given action; welcome() later replaces
        // this handler again with its own.
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * Each welcome path dismisses the dialog and sets the welcomed flag before its next step, so
     * abandoning the following screen never brings the welcome back.
     */
    static void continueWithoutAccount(AlertDialog dialog, InboxActivity activity, View v) {
        dialog.dismiss();
        finishWelcome(activity);
        activity.toast("Your free ledger is ready");
    }

    static void welcomeGoogleSignIn(AlertDialog dialog, InboxActivity activity, View v) {
        dialog.dismiss();
        finishWelcome(activity);
        signInWithGoogle(activity);
    }

    static void welcomeEmailSignIn(AlertDialog dialog, InboxActivity activity, View v) {
        dialog.dismiss();
        finishWelcome(activity);
        openSignIn(activity);
    }

    static void welcomeCreateAccount(AlertDialog dialog, InboxActivity activity, View v) {
        dialog.dismiss();
        finishWelcome(activity);
        login(activity, true);
    }

    /**
     * Shown in place of the sign-in form when CloudConfig reports accounts are not ready, and
     * still offers the manual backup that needs no account.
     */
    public static void setup(InboxActivity activity) {
        SpendDialog dialog = new SpendDialog(activity, true);
        dialog.setTitle("Connected services are being prepared");
        dialog.setMessage("This feature is awaiting its online-service configuration. Google sign-in needs the app's Google login client. Purchases and shared households have separate service setup. Your local ledger and manual encrypted backups are available.");
        dialog.setPositiveButton("Manual backup", (dialogInterface, which) -> activity.backupPrompt(false));
        dialog.setNegativeButton("Done", null);
        dialog.show();
    }

    /**
     * The create flag picks the wording, button titles and whether the submit creates a new
     * account or signs into an existing one. For example, create=false titles the dialog "Sign
     * in".
     */
    public static void login(InboxActivity activity, boolean create) {
        final InboxActivity a = activity;
        if (!new CloudConfig(a).accountsReady()) { setup(a); return; }
        final EditText e = a.input("Email", "");
        final EditText p = a.input("Password (8+ characters)", "");
        e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        p.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout b = a.form(a.label(create ? "Create your WelleFen account. Financial records upload only when you explicitly enable backup or share household entries." : "Sign in to your WelleFen account.", 14, false), e, p);
        b.addView(a.button("Forgot password?", () -> onForgotPassword(e, a)));
        // Opens a fresh login dialog in the opposite mode; it does not reuse this form's fields.
        b.addView(a.button(create ? "Already have an account? Sign in" : "New here? Create an account", () -> toggleLoginMode(a, create)));
        a.validDialog(create ? "Create account" : "Sign in", b, create ? "Create account" : "Sign in", () -> onCredentialsSubmit(e, p, a, create));
    }

    static void toggleLoginMode(InboxActivity activity, boolean create) {
        login(activity, !create);
    }

    static void onForgotPassword(EditText email, InboxActivity activity) {
        // The email field is read only when the task runs, so it uses whatever the field holds at
        // that moment. No follow-up runs, so the form is not reopened.
        work(activity, "Password reset", () -> requestPasswordReset(email, activity), null);
    }

    static String requestPasswordReset(EditText email, InboxActivity activity) throws IOException, JSONException {
        AuthSession.reset(activity, email.getText().toString().trim());
        // The same text is returned for every address, so the toast does not reveal whether the
        // account exists.
        return "If this account exists, a reset email has been sent";
    }

    /**
     * Both fields are read on the UI thread, and the password field is emptied before the task
     * starts, so the password survives only in the captured string. On success the account screen
     * opens; on failure only the error toast appears.
     */
    static void onCredentialsSubmit(EditText email, EditText password, InboxActivity activity, boolean create) {
        String e = email.getText().toString().trim();
        String p = password.getText().toString();
        password.setText("");
        work(activity, create ? "Creating account" : "Signing in", () -> createOrSignIn(activity, e, p, create), () -> account(activity));
    }

    /**
     * Any exception from emailLogin replaces this return value with its own message in the toast.
     * For example, with create=true a successful call tells the user to check their email.
     */
    static String createOrSignIn(InboxActivity activity, String email, String password, boolean create) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        AuthSession.emailLogin(activity, email, password, create);
        return create ? "Account created. Check your email, or use Verify email to resend the link"
                : "Signed in";
    }

    /**
     * Builds either the signed-out choices or the signed-in controls, plus shared links to other
     * screens. It then registers a refresh Runnable that stays valid only while this dialog is
     * open.
     */
    public static void account(InboxActivity activity) {
        TextView status = activity.label(AuthSession.signedIn(activity) ? AuthSession.email(activity) : "Your account", 20, true);
        TextView description = activity.label(PremiumAccess.description(activity), 15, true);
        LinearLayout box = activity.form(status, description);
        final TextView verificationStatus = activity.label(AuthSession.emailVerified(activity)
                ? "Email verified" : "Checking email verification…", 14, false);
        Button verifyButton = activity.button("Send verification email", () -> checkEmailVerification(activity));
        final Button premiumAdmin = activity.button("Membership administration", () -> MembershipAdmin.show(activity));
        final Button prioritySupport = activity.button("Priority support", () -> contactPrioritySupport(activity));
        // optBoolean gives false when the "admin" key is missing, so the administration button
        // stays hidden unless the details carry that key as true.
        premiumAdmin.setVisibility(PremiumAccess.details(activity).optBoolean("admin")
                ? View.VISIBLE : View.GONE);
        prioritySupport.setVisibility(PremiumAccess.active(activity) ? View.VISIBLE : View.GONE);
        // Signed-out screens keep this empty action, so the refresh.run() call at the end and the
        // stored accountRefresh are never null.
        Runnable refreshMembership = () -> { };
        if (!AuthSession.signedIn(activity)) {
            box.addView(activity.label("Use your free ledger, or sign in to activate eligible Premium access.", 14, false));
            box.addView(googleButton(activity, () -> signInWithGoogle(activity)));
            box.addView(activity.button("Sign in with email", () -> openSignIn(activity)));
            box.addView(activity.button("Create an account", () -> openCreateAccount(activity)));
        } else {
            box.addView(verificationStatus);
            box.addView(verifyButton);
            // This initial state uses the cached verification flag; showAccountState resets it
            // after the background refresh.
            verifyButton.setVisibility(AuthSession.emailVerified(activity) ? View.GONE : View.VISIBLE);
            box.addView(activity.label("Your financial ledger stays on this phone. Online membership and local data have separate controls.", 13, false));
            // One flag per opened screen, shared by every refresh of this dialog, so repeated taps
            // while a refresh is running start nothing new.
            final AtomicBoolean checking = new AtomicBoolean();
            // The signed-in user's id is captured when the screen is built; refresh results are
            // dropped if a different account is signed in by the time they arrive.
            final String userId = AuthSession.uid(activity);
            refreshMembership = () -> refreshAccountState(activity, userId, checking, verificationStatus, verifyButton, description, premiumAdmin, prioritySupport);
            box.addView(activity.button("Refresh account and membership", refreshMembership));
            box.addView(premiumAdmin);
            box.addView(prioritySupport);
            box.addView(activity.button("Sign out", () -> confirmSignOut(activity)));
            box.addView(activity.button("Delete online account", () -> deleteAccountPrompt(activity)));
        }
        box.addView(activity.button("Free and Premium", () -> premium(activity)));
        box.addView(activity.button("Backup and recovery", () -> backups(activity)));
        box.addView(activity.button("Smart rules", () -> AdvancedRules.show(activity)));
        box.addView(activity.button("Monthly insights", () -> insights(activity)));
        box.addView(activity.button("Shared household", () -> HouseholdScreens.show(activity)));
        box.addView(activity.button("Reports and planning", () -> FeatureScreens.menu(activity)));
        SpendDialog builder = new SpendDialog(activity, true);
        builder.setTitle("Account and backup");
        AlertDialog dialog = builder.setView(activity.scroll(box)).setPositiveButton("Done", null).create();
        final Runnable refresh = refreshMembership;
        // runAccountRefresh reads this field to rerun the open screen's refresh after a
        // verification check.
        activity.accountRefresh = refresh;
        // The dismiss handler receives this screen's own Runnable so it can tell whether a newer
        // account screen has since taken over the field.
        dialog.setOnDismissListener(dialogInterface -> onAccountDismissed(activity, dialog, refresh));
        dialog.show();
        // Runs right after show(), so a signed-in screen starts a background refresh as soon as it
        // opens and replaces the "Checking…" text when the refresh finishes.
        refresh.run();
    }

    static void checkEmailVerification(InboxActivity activity) {
        // The refresh follow-up runs only if verifyEmailStatus succeeds, and only affects an
        // account screen that is still open.
        work(activity, "Checking email", () -> verifyEmailStatus(activity), () -> runAccountRefresh(activity));
    }

    static void runAccountRefresh(InboxActivity activity) {
        // The field is null when no account screen is open, or after the last one has been
        // dismissed, and nothing runs in that case.
        Runnable accountRefresh = activity.accountRefresh;
        if (accountRefresh != null) {
            accountRefresh.run();
        }
    }

    static void contactPrioritySupport(InboxActivity activity) {
        // Opens the mail composer through a mailto URI with the subject pre-filled.
        activity.startActivity(new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:support@helpdesk.example?subject=WelleFen%20Premium%20priority%20support")));
    }

    // Starts one background refresh at a time, and only while the same account is signed in.
    static void refreshAccountState(InboxActivity activity, String userId, AtomicBoolean checking,
            TextView verificationStatus, Button verifyButton, TextView description, Button premiumAdmin,
            Button prioritySupport) {
        // All three conditions must hold: the app is unlocked, the same user id is still signed
        // in, and the flag flips from false to true. Otherwise the call does nothing and leaves
        // the flag untouched. showAccountState clears the flag again.
        if (!activity.locked && userId.equals(AuthSession.uid(activity)) && checking.compareAndSet(false, true)) {
            IO_EXECUTOR.execute(() -> loadAccountState(activity, checking, userId, verificationStatus, verifyButton,
                    description, premiumAdmin, prioritySupport));
        }
    }

    static void loadAccountState(InboxActivity activity, AtomicBoolean checking, String userId,
            TextView verificationStatus, Button verifyButton, TextView description, Button premiumAdmin,
            Button prioritySupport) {
        String error;
        try {
            // When premium services are configured, the premium refresh runs; otherwise only the
            // account profile is reloaded. Either way, the outcome is reported through the error
            // string alone.
            if (new CloudConfig(activity).premiumReady()) {
                PremiumAccess.refresh(activity);
            } else {
                AuthSession.refreshProfile(activity);
            }
            error = null;
        } catch (Exception e) {
            // An exception without a message gets a generic retry hint, because the error string
            // is shown directly in the verification label.
            error = e.getMessage() == null ? "Could not refresh. Check your connection and retry." : e.getMessage();
        }
        final String result = error;
        // The result is handed to the UI thread because the views below may only be changed there.
        activity.runOnUiThread(() -> showAccountState(checking, activity, userId, verificationStatus, result,
                verifyButton, description, premiumAdmin, prioritySupport));
    }

    private static void showAccountState(AtomicBoolean checking, InboxActivity activity, String userId,
            TextView verificationStatus, String error, Button verifyButton, TextView description,
            Button premiumAdmin, Button prioritySupport) {
        // Cleared before the guard, so a later refresh can start even when this result is
        // discarded.
        checking.set(false);
        // Results are dropped if the activity is gone, the app has locked, or the account changed
        // while the refresh ran.
        if (!activity.isDestroyed() && !activity.locked && userId.equals(AuthSession.uid(activity))) {
            String message = error;
            // Verified status wins over an error. If not verified, the error text is shown, and if
            // there was no error, "pending" is shown. For example, unverified with a timeout
            // message shows that message.
            if (AuthSession.emailVerified(activity)) {
                message = "Email verified";
            } else if (message == null) {
                message = "Email verification pending";
            }
            verificationStatus.setText(message);
            verifyButton.setVisibility(AuthSession.emailVerified(activity) ? View.GONE : View.VISIBLE);
            description.setText(PremiumAccess.description(activity));
            // Visibility is recomputed from the refreshed data, so the admin and support buttons
            // can appear or disappear without reopening the screen.
            premiumAdmin.setVisibility(PremiumAccess.details(activity).optBoolean("admin") ? View.VISIBLE : View.GONE);
            prioritySupport.setVisibility(PremiumAccess.active(activity) ? View.VISIBLE : View.GONE);
        }
    }

    static void confirmSignOut(InboxActivity activity) {
        SpendDialog dialog = new SpendDialog(activity, true);
        dialog.setTitle("Sign out?");
        dialog.setMessage("Automatic backup stops. Local payments remain available on this phone.");
        dialog.setPositiveButton("Sign out",
                (dialogInterface, which) -> signOutAccount(activity, dialogInterface, which));
        dialog.setNegativeButton("Cancel", null);
        dialog.show();
    }

    static void signOutAccount(InboxActivity activity, DialogInterface dialog, int which) {
        // No follow-up runs after sign-out, so any open account screen keeps its old contents
        // until it is reopened.
        work(activity, "Signing out", () -> signOut(activity), null);
    }

    static String signOut(InboxActivity activity) {
        AuthSession.signOut(activity);
        return "Signed out";
    }

    /**
     * Dismissal releases the dialog through forgetDialog and clears the shared refresh only if it
     * still belongs to this dialog. For example, if screen B opened after screen A, dismissing A
     * leaves B's refresh in place.
     */
    static void onAccountDismissed(InboxActivity activity, AlertDialog dialog, Runnable refresh) {
        activity.forgetDialog(dialog);
        if (activity.accountRefresh == refresh) {
            activity.accountRefresh = null;
        }
    }

    private static void signInWithGoogle(InboxActivity activity) {
        GoogleConnections.signIn(activity);
    }

    private static void openSignIn(InboxActivity activity) {
        login(activity, false);
    }

    private static void openCreateAccount(InboxActivity activity) {
        login(activity, true);
    }

    /**
     * Reads every displayed value from the "cloud" preferences when the dialog is built, so its
     * labels do not update while it stays open.
     */
    public static void backups(InboxActivity activity) {
        SharedPreferences cloud = activity.getSharedPreferences("cloud", Context.MODE_PRIVATE);
        // A stored 0, including a missing key, means no Drive backup has succeeded yet.
        long last = cloud.getLong("last_backup", 0);
        LinearLayout box = activity.form(activity.label("Keep your history recoverable", 23, true),
                activity.label(last == 0 ? "No successful Google Drive backup yet"
                        : "Last Drive backup · " + Instant.ofEpochMilli(last)
                        .atZone(ZoneId.systemDefault()).toLocalDateTime().withNano(0), 14, true),
                activity.label(cloud.getString("backup_error", ""), 13, false));
        box.addView(activity.button("Create a manual encrypted backup · Free", () -> activity.backupPrompt(false)));
        box.addView(activity.button("Restore a backup file · Free", () -> activity.backupPrompt(true)));
        box.addView(activity.label("GOOGLE DRIVE", 12, true));
        box.addView(activity.label("Backups are encrypted before upload. Keep your recovery password somewhere safe. Your login cannot replace a lost backup password.", 14, false));
        box.addView(activity.button(cloud.getBoolean("drive_connected", false)
                ? "Reconnect Google Drive" : "Connect Google Drive", () -> connectDrive(activity)));
        box.addView(activity.button("Set recovery password", () -> password(activity)));
        box.addView(activity.button("Back up now", () -> runBackup(activity)));
        box.addView(activity.button("Backup history and restore", () -> history(activity)));
        CheckBox automatic = check(activity, "Automatic daily backup and backup after changes",
                cloud.getBoolean("automatic", false));
        // Turning the option on without active Premium or a connected Drive unchecks the box and
        // opens the Premium screen. setChecked(false) calls this listener again with
        // checked=false, which stores false and reschedules.
        automatic.setOnCheckedChangeListener((button, checked) -> {
            if (checked && (!PremiumAccess.active(activity) || !cloud.getBoolean("drive_connected", false))) {
                automatic.setChecked(false);
                premium(activity);
                return;
            }
            // commit() finishes the write before schedule() is called, unlike the apply() calls
            // used for the other toggles.
            cloud.edit().putBoolean("automatic", checked).commit();
            CloudBackupJob.schedule(activity);
        });
        box.addView(automatic);
        CheckBox unmetered = check(activity, "Unmetered networks only",
                cloud.getBoolean("wifi_only", true));
        unmetered.setOnCheckedChangeListener((button, checked) -> {
            cloud.edit().putBoolean("wifi_only", checked).apply();
            CloudBackupJob.schedule(activity);
        });
        box.addView(unmetered);
        CheckBox receipts = check(activity, "Include receipt photos in Drive backups",
                cloud.getBoolean("include_receipts", true));
        // Only saves the preference; unlike the two toggles above, it does not reschedule the
        // backup job.
        receipts.setOnCheckedChangeListener((button, checked) -> setIncludeReceipts(cloud, button, checked));
        box.addView(receipts);
        box.addView(activity.label("Android may defer background work. Check the successful-backup timestamp after important changes.", 13, false));
        box.addView(activity.button("Disconnect Drive on this phone", () -> disconnectDrive(activity)));
        box.addView(activity.button("Delete my WelleFen Drive backups", () -> showDeleteBackupsDialog(activity)));
        SpendDialog dialog = new SpendDialog(activity, true);
        dialog.setTitle("Backup and recovery");
        dialog.setView(activity.scroll(box)).setPositiveButton("Done", null).show();
    }

    private static CheckBox check(InboxActivity activity, String text, boolean checked) {
        CheckBox box = new CheckBox(activity); box.setText(text); box.setTextColor(new SpendTheme(activity).ink); box.setChecked(checked); return box;
    }

    static void connectDrive(InboxActivity activity) {
        // A signed-out user gets the sign-in form, whose success opens the account screen, so
        // Drive must be connected again from here afterwards.
        if (!AuthSession.signedIn(activity)) login(activity, false);
        else GoogleConnections.connect(activity);
    }

    static void disconnectDrive(InboxActivity activity) {
        work(activity, "Disconnecting Drive", () -> startDriveDisconnect(activity), null);
    }

    static void runBackup(InboxActivity activity) {
        // On success the backup screen is opened again, so the new last-backup time is read from
        // the preferences.
        work(activity, "Backing up encrypted ledger", () -> backupNow(activity), () -> backups(activity));
    }

    /**
     * The hint and the check in saveRecoveryPassword both require 12 or more characters.
     */
    static void password(InboxActivity activity) {
        EditText first = activity.input("Recovery password (12+ characters)", "");
        EditText repeat = activity.input("Repeat recovery password", "");
        first.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        repeat.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        activity.validDialog("Protect your backup",
                activity.form(activity.label("Remember this password independently of your phone and Google login. Older versions keep their original password when you change it.", 14, false), first, repeat),
                "Save password", () -> saveRecoveryPassword(first, repeat, activity));
    }

    static void saveRecoveryPassword(EditText first, EditText repeat, InboxActivity activity) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String value = first.getText().toString();
        // Rejects a password shorter than 12 characters or one that differs from the repeat. For
        // example, two matching 11-character entries still fail, and nothing is stored.
        if (value.length() < 12 || !value.equals(repeat.getText().toString())) {
            throw new IllegalArgumentException("Use matching passwords of at least 12 characters");
        }
        // The value is stored under "backup_password" before the fields are cleared, so a failure
        // inside put() leaves the entries in place.
        SecretBox.put(activity, "backup_password", value);
        first.setText("");
        repeat.setText("");
        activity.toast("Recovery password saved securely on this phone");
    }

    static void history(InboxActivity activity) {
        // The worker fills this slot and the follow-up reads it; the follow-up runs only on
        // success, when the slot has been set.
        JSONArray[] holder = new JSONArray[1];
        work(activity, "Finding encrypted backups", () -> startBackupHistory(activity, holder),
                () -> showBackupChoices(holder, activity));
    }

    static String startDriveDisconnect(InboxActivity activity) {
        GoogleConnections.disconnect(activity);
        // Only the connection on this phone is removed; the returned text tells the user that
        // existing backups stay.
        return "Disconnected. Existing Drive backups remain";
    }

    static String deleteWelleFenDriveBackups(InboxActivity activity) throws IOException, InterruptedException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, ExecutionException, TimeoutException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        CloudBackups.deleteAll(activity); return "Drive backups deleted";
    }

    static void confirmDeleteBackups(InboxActivity activity, DialogInterface dialog, int which) {
        // No follow-up runs, so an open backup screen is not refreshed after deletion.
        work(activity, "Deleting backups", () -> deleteWelleFenDriveBackups(activity), null);
    }

    static void showDeleteBackupsDialog(InboxActivity activity) {
        SpendDialog dialog = new SpendDialog(activity, true);
        dialog.setTitle("Delete all Drive backup versions?");
        dialog.setMessage("This removes this account's WelleFen backups from the connected Drive. Local payments remain. This cannot be undone.");
        dialog.setPositiveButton("Delete backups",
                (dialogInterface, which) -> confirmDeleteBackups(activity, dialogInterface, which));
        dialog.setNegativeButton("Cancel", null);
        dialog.show();
    }

    static String activateMembership(InboxActivity activity) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Signed-out users get this message as the toast. Because the task fails,
        // checkMembership's follow-up does not reopen the Premium screen.
        if (!AuthSession.signedIn(activity)) throw new IllegalStateException("Sign in to activate your membership");
        PremiumAccess.refresh(activity);
        // The returned description becomes the toast text, so the user sees the refreshed
        // membership state.
        return PremiumAccess.description(activity);
    }

    static String backupNow(InboxActivity activity) throws IOException, InterruptedException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException, ExecutionException, TimeoutException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        CloudBackups.backup(activity, true);
        return "Encrypted backup saved to Google Drive";
    }

    static String restoreSelectedBackup(InboxActivity activity, String id, String password) throws IOException, InterruptedException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException, ExecutionException, TimeoutException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        CloudBackups.restore(activity, id, password); return "Backup restored";
    }

    /**
     * Builds the plan comparison from the cached access details. Purchase buttons appear only when
     * billing is configured; otherwise an explanatory label is shown.
     */
    public static void premium(InboxActivity activity) {
        LinearLayout box = activity.form(
                activity.label(PremiumAccess.active(activity) ? "Your Premium plan" : "Automatic backup and advanced tools", 24, true),
                activity.label("FREE", 12, true),
                activity.label("SMS capture, accurate totals, categories, cash, budgets, charts, imports, manual encrypted backup, CSV export, themes and security.", 14, false),
                activity.label("PREMIUM", 12, true),
                activity.label("Automatic encrypted Drive backup • seven backup versions • smart rules • monthly comparisons and forecasts • connected household ledger • optional feature previews.", 14, false),
                activity.label("Existing local tools remain available. Cancelling keeps your payments, manual exports and access to existing Drive backups.", 13, false));
        box.addView(activity.label(PremiumAccess.description(activity), 18, true));
        JSONObject access = PremiumAccess.details(activity);
        if (PremiumAccess.active(activity)) {
            // The access source has underscores replaced with spaces, so "launch_offer" reads
            // "launch offer". "Premium" is used when the key is absent.
            box.addView(activity.label("Priority support included · "
                    + access.optString("source", "Premium").replace('_', ' '), 14, false));
        }
        box.addView(activity.label("Launch offer: the first 1,000 verified registrations receive six calendar months of Premium and priority support at no charge. Your membership activates when you refresh after verifying your email.",
                14, false));
        // The count appears only when the details contain the key, and it reflects the value from
        // the last refresh.
        if (access.has("launch_remaining")) { box.addView(activity.label(
                access.optInt("launch_remaining") + " launch places remaining at the last refresh", 13, false)); }
        box.addView(activity.button("Activate offer / Refresh membership", () -> checkMembership(activity)));
        box.addView(activity.button("Redeem a Premium coupon", () -> MembershipAdmin.redeem(activity)));
        if (new CloudConfig(activity).billingReady()) {
            box.addView(activity.button("See paid plans", () -> showPlayPurchases(activity)));
            box.addView(activity.button("Restore purchases", () -> restorePlayPurchases(activity)));
        } else {
            box.addView(activity.label("Paid purchases open after Google Play registration is complete. Complimentary memberships and coupons are available now.", 14, true));
        }
        CheckBox previews = new CheckBox(activity);
        previews.setText("Opt in to feature previews");
        previews.setTextColor(new SpendTheme(activity).ink);
        // Feature previews default to off until onPreviewToggled stores a choice.
        previews.setChecked(activity.getSharedPreferences("membership", Context.MODE_PRIVATE)
                .getBoolean("previews", false));
        previews.setOnCheckedChangeListener((button, checked) -> onPreviewToggled(activity, button, checked));
        box.addView(previews);
        SpendDialog dialog = new SpendDialog(activity, true);
        dialog.setTitle("WelleFen Premium");
        dialog.setView(activity.scroll(box)).setPositiveButton("Done", null).show();
    }

    static void checkMembership(InboxActivity activity) {
        // A successful check reopens the Premium screen so it reflects the refreshed details.
        work(activity, "Checking membership", () -> activateMembership(activity), () -> premium(activity));
    }

    static void onPreviewToggled(InboxActivity activity, CompoundButton button, boolean checked) {
        activity.getSharedPreferences("membership", Context.MODE_PRIVATE).edit()
                .putBoolean("previews", checked).apply();
    }

    static void showPlayPurchases(InboxActivity activity) {
        new PlayPurchases(activity).open(false);
    }

    static void restorePlayPurchases(InboxActivity activity) {
        new PlayPurchases(activity).open(true);
    }

    static void setIncludeReceipts(SharedPreferences prefs, CompoundButton button, boolean checked) {
        prefs.edit().putBoolean("include_receipts", checked).apply();
    }

    /**
     * Labels follow the array order, so the index that setItems reports matches the same JSON
     * position in onBackupChosen.
     */
    private static CharSequence[] describeBackups(JSONArray backupArray) {
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < backupArray.length(); i++) {
            JSONObject backup = backupArray.optJSONObject(i);
            // Size uses integer division, so 5000 bytes shows as 4 KB. The record count is 0 when
            // appProperties is missing.
            labels.add(backup.optString("createdTime") + " · " + (backup.optLong("size") / 1024)
                    + " KB · " + (backup.optJSONObject("appProperties") == null ? 0 : backup.optJSONObject("appProperties").optInt("records")) + " records");
        }
        return labels.toArray(new String[0]);
    }

    /**
     * Requires a signed-in account and stores the listed backups in the holder for
     * showBackupChoices.
     */
    static String startBackupHistory(InboxActivity activity, JSONArray[] backupHolder) throws IOException, InterruptedException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, ExecutionException, TimeoutException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if (!AuthSession.signedIn(activity)) throw new IllegalStateException("Sign in to recover your backups");
        backupHolder[0] = CloudBackups.list(activity);
        // An empty list still counts as success, so the toast explains it and the follow-up
        // returns without showing a dialog.
        return backupHolder[0].length() == 0 ? "No backups found for this account" : "Backup history loaded";
    }

    static void onBackupChosen(JSONArray[] backups, InboxActivity activity, DialogInterface dialog, int index) {
        // The index comes from the item list built by describeBackups over this same array.
        JSONObject selectedBackup = backups[0].optJSONObject(index);
        String backupId = selectedBackup.optString("id");
        EditText password = activity.input("That backup's recovery password", "");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The restore runs only when the user submits a password for this particular backup, since
        // each version keeps its own password.
        activity.validDialog("Replace this phone's ledger?",
                activity.form(activity.label("Payments, budgets, rules and people will be replaced after the encrypted file is checked. Export your current ledger first if you need it.", 14, false), password),
                "Restore backup",
                () -> restoreWithPassword(password, activity, backupId));
    }

    static void restoreWithPassword(EditText password, InboxActivity activity, String backupId) {
        // The password is read and the field emptied on the UI thread before the task starts.
        String entered = password.getText().toString();
        password.setText("");
        work(activity, "Restoring encrypted backup", () -> restoreSelectedBackup(activity, backupId, entered),
                activity::render);
    }

    static void showBackupChoices(JSONArray[] backups, InboxActivity activity) {
        // Nothing is shown for an empty list, because startBackupHistory's toast has already said
        // no backups were found.
        if (backups[0].length() == 0) return;
        SpendDialog dialog = new SpendDialog(activity, true);
        dialog.setTitle("Choose a backup to restore");
        dialog.setItems(describeBackups(backups[0]),
                (dialogInterface, which) -> onBackupChosen(backups, activity, dialogInterface, which));
        dialog.setNegativeButton("Cancel", null);
        dialog.show();
    }

    public static void insights(InboxActivity activity) {
        // Users without active Premium get the Premium screen instead, and no work starts.
        if (!PremiumAccess.active(activity)) { premium(activity); return; }
        MonthlyInsight[] holder = new MonthlyInsight[1];
        work(activity, "Preparing monthly insights", () -> loadInsights(activity, holder), () -> showInsights(holder, activity));
    }

    static String loadInsights(InboxActivity activity, MonthlyInsight[] holder) {
        // try-with-resources closes the Ledger on the worker thread even if loading throws. The
        // month comes from the device's default time zone.
        try (Ledger ledger = new Ledger(activity)) { holder[0] = MonthlyInsight.load(ledger, LocalDate.now()); }
        return "Insights ready";
    }

    static void showInsights(MonthlyInsight[] holder, InboxActivity activity) {
        MonthlyInsight value = holder[0];
        // Change is total minus previous, so a total of 1200 against a previous 1000 shows 200; it
        // is negative when spending fell.
        LinearLayout box = activity.form(activity.label(value.month.toString(), 16, true),
                activity.label(InboxActivity.money(value.total), 30, true),
                activity.label("Net spending this month", 14, false),
                activity.label("Previous month · " + InboxActivity.money(value.previous), 16, true),
                activity.label("Change · " + InboxActivity.money(value.total - value.previous), 16, false),
                activity.label("At your current pace · " + InboxActivity.money(value.projection), 19, true),
                activity.label("Estimate from recorded month-to-date net spending. Missing payments affect this estimate.", 13, false),
                activity.label(value.billCount + " unpaid bills this month · " + InboxActivity.money(value.unpaid), 16, true));
        box.addView(activity.button("Recurring payments", () -> FeatureScreens.recurring(activity)));
        box.addView(activity.button("Custom reports", () -> FeatureScreens.report(activity)));
        SpendDialog dialog = new SpendDialog(activity, true);
        dialog.setTitle("Monthly insights");
        dialog.setView(activity.scroll(box)).setPositiveButton("Done", null).show();
    }

    static void deleteAccountPrompt(InboxActivity activity) {
        final InboxActivity a = activity;
        // The user must type the exact word; confirmDeleteAccount checks it before anything is
        // deleted.
        EditText c = a.input("Type DELETE", "");
        a.validDialog("Delete online account", a.form(a.label("This deletes your sign-in account, subscription link and server-held household records you own. Google Play cancellation is separate. Local payments and personal Drive backups remain until you delete them using their controls. You may need to sign in again first.", 14, false), c),
                "Delete account", () -> confirmDeleteAccount(c, a));
    }

    static String verifyEmailStatus(InboxActivity activity) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        AuthSession.verifyEmail(activity);
        // The message is chosen by checking the verified flag after the verifyEmail call.
        return AuthSession.emailVerified(activity) ? "Your email is already verified"
                : "Check your email for the verification link";
    }

    static String deleteOnlineAccount(InboxActivity activity) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        AuthSession.delete(activity); return "Online account deleted";
    }

    static void confirmDeleteAccount(EditText entry, InboxActivity activity) {
        // The comparison is exact and case-sensitive with no trimming, so "delete" or "DELETE "
        // fails and no work starts.
        if (!entry.getText().toString().equals("DELETE")) throw new IllegalArgumentException("Type DELETE to confirm");
        work(activity, "Deleting account", () -> deleteOnlineAccount(activity), null);
    }

    // Runs the task off the main thread behind a progress dialog, then shows its message and,
    // on success, runs the follow-up action.
    public static void work(InboxActivity activity, String title, Task task, Runnable after) {
        SpendDialog builder = new SpendDialog(activity, false);
        builder.setTitle(title);
        builder.setMessage("Please wait…");
        AlertDialog dialog = builder.setCancelable(false).create();
        // While the app is locked the dialog is created but not shown, and the task still runs.
        if (!activity.locked) {
            dialog.show();
        }
        IO_EXECUTOR.execute(() -> runTask(task, activity, dialog, after));
    }

    static void runTask(Task task, InboxActivity activity, AlertDialog dialog, Runnable after) {
        String message;
        boolean succeeded;
        try {
            // Runs on a pool thread, so the task must not touch views that need the UI thread.
            message = task.run();
            succeeded = true;
        } catch (Exception e) {
            // Any exception, including runtime ones, counts as failure. One without a message is
            // shown as a generic retry hint.
            message = e.getMessage() == null ? "Could not finish. Retry when connected" : e.getMessage();
            succeeded = false;
        }
        final String result = message;
        final boolean ok = succeeded;
        activity.runOnUiThread(() -> finishTask(activity, dialog, result, ok, after));
    }

    private static void finishTask(InboxActivity activity, AlertDialog dialog, String message, boolean succeeded,
            Runnable after) {
        // If the activity was destroyed, nothing happens: the dialog is not dismissed, no toast is
        // shown and the follow-up is skipped.
        if (!activity.isDestroyed()) {
            activity.forgetDialog(dialog);
            dialog.dismiss();
            // The result stays hidden while the app is locked.
            activity.toast(activity.locked ? "Unlock WelleFen to review the completed operation" : message);
            // The follow-up runs only after success, while unlocked, and when the activity is not
            // finishing. For example, a backup that finishes while locked shows the unlock hint
            // and does not reopen the backup screen.
            if (succeeded && after != null && !activity.locked && !activity.isFinishing()) {
                after.run();
            }
        }
    }
}
