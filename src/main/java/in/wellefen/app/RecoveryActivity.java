/*
 * Screen shown when the encrypted ledger cannot be opened. It offers a retry, a restore from a
 * password-protected backup and a support email. The restore runs in order: the password dialog
 * stores the password, a document picker returns the file, and onActivityResult captures the
 * active database name and queues work on one background thread. restoreBackup then fills a new
 * database and, under a process-wide lock, points the ledger_location preferences at it. Results
 * return to the UI thread through RecoveryRunnable.
 */
package in.wellefen.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Offers recovery paths that do not require silently erasing an encrypted ledger.
 */
public final class RecoveryActivity extends Activity {
    /**
     * The lock is static so every instance of this activity in the process shares it. This makes
     * checking and switching the active database one step with respect to other restores.
     */
    private static final Object ACTIVATION_LOCK = new Object();
    /**
     * A single thread runs restores queued from this screen one after another. It is shut down in
     * onDestroy.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private TextView status;
    private Button restore;
    /**
     * Holds the typed password only between launching the picker and the next onActivityResult,
     * which clears it.
     */
    private String password;

    @Override
    public final void onCreate(Bundle saved) {
        super.onCreate(saved);
        // FLAG_SECURE blocks screenshots and hides the window contents from the recents preview
        // and from non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 24 dp is converted to pixels; the top padding is doubled.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad * 2, pad, pad);

        TextView title = new TextView(this);
        title.setText("WelleFen · Ledger recovery");
        title.setTextSize(28);
        layout.addView(title);

        status = new TextView(this);
        status.setTextSize(17);
        status.setText("WelleFen could not open the encrypted ledger. Unlock the phone and retry. If its device key is unavailable, restore a password-protected WelleFen backup. Your current database is preserved during recovery.");
        // A reason extra of "key" selects the message for a missing device key. Any other value,
        // or none, keeps the general text.
        if ("key".equals(getIntent().getStringExtra("reason"))) {
            status.setText("The device encryption key is unavailable. Unlock the phone and retry, or restore a password-protected WelleFen backup. Recovery preserves the current encrypted database. Preserved recovery databases are removed when you choose Clear ledger.");
        }
        layout.addView(status);

        Button retry = new Button(this);
        retry.setText("Retry opening WelleFen");
        // The three buttons share RecoveryClickListener and differ only by kind, 0, 1 or 2.
        retry.setOnClickListener(new RecoveryClickListener(this, 0));
        layout.addView(retry);

        restore = new Button(this);
        restore.setText("Restore encrypted backup");
        restore.setOnClickListener(new RecoveryClickListener(this, 1));
        layout.addView(restore);

        Button support = new Button(this);
        support.setText("Contact support");
        support.setOnClickListener(new RecoveryClickListener(this, 2));
        layout.addView(support);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        setContentView(scroll);
    }

    /**
     * finish removes this screen, so back navigation does not return to it.
     */
    void openInbox(View ignored) {
        startActivity(new Intent(this, InboxActivity.class));
        finish();
    }

    void showPasswordDialog(View ignored) {
        final EditText input = new EditText(this);
        input.setHint("Backup password");
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Backup password")
                .setView(input)
                .setMessage("The backup is validated in a separate encrypted ledger. Activation happens only after a successful restore.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Choose backup", new ActivityChoiceClickListener(this, input, 5)).show();
        // The dialog draws in its own window, so it gets FLAG_SECURE separately.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    void handlePasswordEntry(EditText input, DialogInterface dialog, int which) {
        String candidate = input.getText().toString();
        // A password under 12 characters only sets a status message. The dialog has already
        // closed, so the user must open it again.
        if (candidate.length() < 12) {
            status.setText("Enter the backup password, at least 12 characters.");
            return;
        }
        password = candidate;
        // Any openable document typed as application/octet-stream can be picked. Request code 1 is
        // checked in onActivityResult.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/octet-stream");
        startActivityForResult(intent, 1);
    }

    @Override
    public final void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The password is moved out of the field before any check, so a cancelled or failed pick
        // never leaves it stored.
        String secret = password;
        password = null;
        // Only request 1 with RESULT_OK, a non-null URI and a stored password goes on; anything
        // else returns silently.
        if (request != 1 || result != RESULT_OK || data == null || data.getData() == null || secret == null) return;
        Uri backup = data.getData();
        // The restore button stays disabled until the failure path enables it again.
        restore.setEnabled(false);
        status.setText("Checking and restoring the backup…");
        // Records which database was active when the restore was requested; payments-secure.db is
        // the default when no location was ever saved. restoreBackup refuses to activate if this
        // name has changed.
        final String preparedDatabase = getSharedPreferences("ledger_location", MODE_PRIVATE)
                .getString("database", "payments-secure.db");
        // DeferredAction2 with kind 4 carries the URI, the password and the captured name to the
        // worker thread.
        worker.execute(new DeferredAction2(this, backup, secret, preparedDatabase, 4));
    }

    void restoreBackup(Uri backup, String secret, String expectedDatabase) {
        // The backup is restored into a separate, freshly named database. The active ledger is
        // switched to it only after the restore has finished and only if no other recovery
        // activated a ledger meanwhile; on failure the new database and its vault are removed.
        String id = UUID.randomUUID().toString();
        // A random UUID suffix gives each attempt its own database and vault names, so a failed
        // attempt cleans up only its own files. The wellefen-recovered- prefix is what
        // deleteInactiveLedgers looks for.
        String recoveredDatabase = "wellefen-recovered-" + id + ".db";
        String recoveredVault = "vault-recovered-" + id;
        try {
            String key = SecureStore.databaseKey(this, recoveredDatabase, recoveredVault);
            try (Ledger recovered = new Ledger(this, recoveredDatabase, key)) {
                BackupFiles.restore(this, backup, recovered, secret);
                // A full WAL checkpoint writes the restored pages into the main database file
                // before the ledger is closed and made active.
                recovered.getWritableDatabase().rawExecSQL("PRAGMA wal_checkpoint(FULL)");
            }
            synchronized (ACTIVATION_LOCK) {
                // Compare-and-set under the lock: if another restore changed the active database
                // since the request, this one throws and cleans up instead of replacing it.
                if (!expectedDatabase.equals(getSharedPreferences("ledger_location", MODE_PRIVATE)
                        .getString("database", "payments-secure.db"))) {
                    throw new IllegalStateException("Another recovery already activated a ledger");
                }
                // commit rather than apply, so the write has finished and its result is known
                // before the switch counts as done. The database and vault names change in one
                // edit.
                if (!getSharedPreferences("ledger_location", MODE_PRIVATE).edit()
                        .putString("database", recoveredDatabase).putString("vault", recoveredVault).commit()) {
                    throw new IllegalStateException("Could not activate restored ledger");
                }
            }
            // These keys are removed only after activation succeeded; an earlier failure jumps to
            // the catch block and leaves them as they were.
            getSharedPreferences("settings", MODE_PRIVATE).edit().remove("sms_id_v20")
                    .remove("sms_completed_v20").remove("sms_full_scan").apply();
            runOnUiThread(new RecoveryRunnable(this, 0));
        } catch (Exception ignored) {
            // Any exception, including the lock checks, ends here: the new database is deleted,
            // its vault preferences are cleared and the failure UI is posted.
            deleteDatabase(recoveredDatabase);
            getSharedPreferences(recoveredVault, MODE_PRIVATE).edit().clear().commit();
            runOnUiThread(new RecoveryRunnable(this, 1));
        }
    }

    void launchInboxAndFinish() {
        // The worker can finish after the activity is gone, so nothing is started once it has been
        // destroyed.
        if (!isDestroyed()) {
            startActivity(new Intent(this, InboxActivity.class));
            finish();
        }
    }

    void showRestoreFailureUi() {
        // The same guard as above: a late failure result does not touch the views of a destroyed
        // activity.
        if (!isDestroyed()) {
            restore.setEnabled(true);
            status.setText("Restore could not finish. Check the password, backup file and free storage, then retry. Your existing ledger is preserved.");
        }
    }

    /**
     * Deletes every database except the active one that is named payments-secure.db or
     * wellefen-recovered-*.db; any other database is kept. With wellefen-recovered-a.db active,
     * payments-secure.db and every other recovered copy are removed. A failed delete throws and
     * stops the loop.
     */
    public static void deleteInactiveLedgers(Context context) {
        String active = context.getSharedPreferences("ledger_location", MODE_PRIVATE)
                .getString("database", "payments-secure.db");
        for (String name : context.databaseList()) {
            if (name.equals(active)) continue;
            boolean recoveryLedger = name.equals("payments-secure.db")
                    || (name.startsWith("wellefen-recovered-") && name.endsWith(".db"));
            if (recoveryLedger && !context.deleteDatabase(name)) {
                throw new IllegalStateException("Could not remove a preserved recovery database");
            }
        }
    }

    void emailSupport(View ignored) {
        try {
            // ACTION_SENDTO with a mailto URI offers only mail apps. The subject is URL-encoded.
            startActivity(new Intent(Intent.ACTION_SENDTO,
                    Uri.parse("mailto:support@help-desk.example?subject=" + Uri.encode("WelleFen ledger recovery"))));
        } catch (ActivityNotFoundException missing) {
            // When no app handles mailto, the contact details are shown in the status text
            // instead.
            status.setText("Contact support@help-desk.example. Keep the existing app data and your encrypted backup.");
        }
    }

    @Override
    public final void onDestroy() {
        // shutdown lets a running or queued restore finish but accepts no new tasks. Any result
        // that arrives later meets the isDestroyed checks.
        worker.shutdown();
        super.onDestroy();
    }
}
