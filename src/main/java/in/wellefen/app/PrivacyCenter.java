/*
 * Shows the privacy dialog, with text from the privacy-policy.txt asset, and handles the retention
 * choice for original message text. show adds the capture, retention, ledger and permission
 * buttons only when onClose is null. When onClose is given, both Done and cancel run it. The
 * retention dialog sets the keep_source preference. The erase choice then blanks stored originals
 * on activity.worker and reports back through activity.handler.
 */
package in.wellefen.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class PrivacyCenter {
  public PrivacyCenter() {}

  static void openAppSettings(InboxActivity activity) {
    activity.startActivity(new Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + activity.getPackageName())));
  }

  private static void openPolicyLink(InboxActivity activity) {
    try {
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("")));
    } catch (ActivityNotFoundException unavailable) {
      activity.toast("Open the privacy-policy address in your browser: ");
    }
  }

  static void openRetention(InboxActivity activity) {
    retention(activity);
  }

  /**
   * Enable and Disable and erase each write the preference. Cancel has no listener and changes
   * nothing.
   */
  private static void retention(InboxActivity activity) {
    SpendDialog presenter = new SpendDialog(activity, true);
    presenter.setTitle("Original text retention");
    presenter.setMessage(
        "Original alert-text retention is off by default. Enabling saves future originals in the encrypted ledger. "
            + "Disable and erase clears originals from the current ledger. "
            + "Preserved recovery databases are removed when you choose Clear ledger. "
            + "Exported files remain at the destination you chose.");
    presenter.setPositiveButton(
        "Enable", (dialog, which) -> keepSourceOn(activity, dialog, which));
    presenter.setNegativeButton(
        "Disable and erase",
        (dialog, which) -> disableAndErase(activity, dialog, which));
    presenter.setNeutralButton("Cancel", null);
    presenter.show();
  }

  /**
   * Only the preference is set here; rows already stored are not touched.
   */
  static void keepSourceOn(InboxActivity activity, DialogInterface dialog, int which) {
    activity.prefs.edit().putBoolean("keep_source", true).apply();
  }

  /**
   * The preference is written before the erase is queued on activity.worker, so the database
   * update does not run on the UI thread.
   */
  static void disableAndErase(InboxActivity activity, DialogInterface dialog, int which) {
    activity.prefs.edit().putBoolean("keep_source", false).apply();
    activity.worker.execute(() -> eraseOriginals(activity));
  }

  /**
   * Blanks the body column of every row in payments instead of deleting rows, so the records
   * themselves remain. The ledger is closed by try-with-resources, and only a RuntimeException
   * becomes the failure toast. Both toasts go through activity.handler because this method runs on
   * the worker.
   */
  static void eraseOriginals(InboxActivity activity) {
    try (Ledger ledger = new Ledger(activity)) {
      ledger.getWritableDatabase().execSQL("UPDATE payments SET body=''");
      activity.handler.post(() -> showErasedToast(activity));
    } catch (RuntimeException unavailable) {
      activity.handler.post(() -> showEraseFailedToast(activity));
    }
  }

  /**
   * The activity may be gone by the time the erase finishes, so the toast is skipped in that case.
   */
  static void showErasedToast(InboxActivity activity) {
    if (!activity.isDestroyed()) {
      activity.toast("Original text erased from the current ledger.");
    }
  }

  static void showEraseFailedToast(InboxActivity activity) {
    if (!activity.isDestroyed()) {
      activity.toast("Could not finish erasing originals. Retry this action.");
    }
  }

  /**
   * If the asset cannot be read, a fallback message is shown in place of the policy text. The
   * capture button's label reflects the capture state at the moment the dialog is built.
   */
  public static void show(InboxActivity activity, Runnable onClose) {
    LinearLayout content = activity.column();
    content.addView(activity.label("WelleFen privacy policy", 22, true));
    String text;
    try {
      text = text(activity);
    } catch (Exception unavailable) {
      text = "Privacy information could not be opened. Contact support@privacy.example before enabling SMS access.";
    }
    content.addView(activity.rawLabel(text, 15, false));
    if (onClose == null) {
      content.addView(activity.button(
              CaptureControl.enabled(activity) ? "Pause SMS capture" : "Resume SMS capture",
              () -> pauseCaptureAction(activity)));
      content.addView(activity.button("Original text retention", () -> openRetention(activity)));
      content.addView(activity.button("Clear ledger", () -> activity.clearLedgerDialog()));
        content.addView(
                activity.button("Android app permissions", () -> openAppSettings(activity)));
    }
    SpendDialog presenter = new SpendDialog(activity, false);
    presenter.setTitle("Privacy");
    presenter
            .setView(activity.scroll(content))
            .setPositiveButton("Done", (dialog, which) -> runClickAction(onClose,dialog, which))
            .setOnCancelListener((dialog) -> runDismissAction(onClose,dialog))
            .show();
  }
  /**
   * The button label was fixed when the dialog was built, so the state is read again here. If
   * capture is already off, the tap goes to scanChoices instead. A RuntimeException from pausing
   * becomes a toast.
   */
  static void pauseCaptureAction(InboxActivity activity) {
    if (!CaptureControl.enabled(activity)) {
      activity.scanChoices();
      return;
    }
    try {
      CaptureControl.pause(activity);
      activity.refreshAfterPrivacyChange();
      activity.toast("SMS capture paused. Saved records remain available.");
    } catch (RuntimeException unavailable) {
      activity.toast("Could not pause capture. Retry or revoke SMS permission in Android settings.");
    }
  }
  /**
   * Done and cancel both run onClose when it is present, so the caller handles either exit in the
   * same way.
   */
  static void runClickAction(Runnable onClose, DialogInterface dialog, int which) {
      if (onClose != null) {
          onClose.run();
      }
  }
  static void runDismissAction(Runnable onClose, DialogInterface dialog) {
      if (onClose != null) {
          onClose.run();
      }
  }
  /**
   * Reads the whole asset in 4096-byte chunks and decodes only after the last read, so a UTF-8
   * character split across two chunks still decodes correctly. Both streams are closed by
   * try-with-resources, and a missing asset throws IOException to the caller.
   */
  public static String text(Context context) throws IOException {
    try (InputStream input = context.getAssets().open("privacy-policy.txt");
        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096];
      int read;
      while ((read = input.read(buffer)) != -1) {
        output.write(buffer, 0, read);
      }
      return new String(output.toByteArray(), StandardCharsets.UTF_8)
          .replace("support@privacy.example", "support@privacy.example");
    }
  }

}
