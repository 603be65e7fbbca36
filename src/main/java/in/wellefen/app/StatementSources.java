package in.wellefen.app;

import android.content.DialogInterface;

final class StatementSources {
    /**
     * The list position is what the chooser reports back, so NAMES[which] relies on this array
     * being the one passed to setItems.
     */
    static final String[] NAMES = {"Any Indian bank", "PhonePe", "BharatPe", "Paytm", "Kiwi", "CRED", "super.money", "Google Pay", "CheQ", "Other payment app"};

    public static void choose(final InboxActivity activity) {
        SpendDialog choice = new SpendDialog(activity, true);
        choice.setTitle("Choose statement source");
        choice.setItems(NAMES, (d,i)->showImportDialog(activity, d, i));
        choice.show();
    }

    static void showImportDialog(final InboxActivity activity, DialogInterface dialog, int which) {
        // Only the label text is stored, not the index, so renaming an entry changes the saved
        // value, while reordering the list does not.
        activity.statementSource = NAMES[which];
        SpendDialog importDialog = new SpendDialog(activity, true);
        importDialog.setTitle("Import a downloaded statement");
        importDialog.setMessage("Select a file saved on your phone. Supported formats include PDF, CSV, Excel XLSX, text, email and photos. Review extracted columns, dates, amounts and payment direction before saving. Source selection does not connect an account.");
        importDialog.setPositiveButton("Choose file", (d,ignored)-> pickStatementFile(activity, d, ignored));
        importDialog.setNeutralButton("Paste an alert", (d,ignored)-> pickFromImportChoices(activity, d, ignored));
        importDialog.setNegativeButton("Cancel", null);
        importDialog.show();
    }

    static void pickStatementFile(InboxActivity activity, DialogInterface dialog, int ignored) {
        // Any MIME type is allowed because the dialog lists PDF, CSV, XLSX, text, email and photos
        // as accepted formats.
        activity.pick(InboxActivity.FILE, false, "*/*", null);
    }

    private static void pickFromImportChoices(InboxActivity activity, DialogInterface dialog, int ignored) {
        activity.importChoices();
    }
}
