/*
 * Runs one of three screen actions: kind 0 opens add-expense with all items, kind 1 shows the
 * ledger for the first item only and so needs a non-empty array, and any other kind shows the
 * inventory dialog.
 */
package in.wellefen.app;

import org.json.JSONObject;

/** Hands JSON items to the matching household or membership screen. */
public final class SyncRunnable implements Runnable {
    public final int kind;
    public final InboxActivity activity;
    public final JSONObject[] items;
    public SyncRunnable(int kind, InboxActivity activity, JSONObject[] items) {
        this.kind = kind;
        this.activity = activity;
        this.items = items;
    }
    @Override public void run() {
        switch (kind) {
            case 0:  HouseholdScreens.openAddExpense(activity, items); break;
            case 1:  HouseholdScreens.showLedger(activity, items[0]); break;
            default: MembershipAdmin.showInventoryDialog(activity, items); break;
        }
    }
}
