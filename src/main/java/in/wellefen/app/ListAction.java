/*
 * Defers an import of the user's chosen items as an InboxActivity.Action: kind 0 imports statement
 * rows and any other kind imports alerts, each given the full list and the selected subset.
 */
package in.wellefen.app;

import java.util.ArrayList;

public final class ListAction implements InboxActivity.Action {
    public final int kind;
    public final InboxActivity activity;
    public final ArrayList first;
    public final ArrayList second;

    public ListAction(InboxActivity activity, ArrayList rows, ArrayList selected, int kind) {
        this.kind = kind;
        this.activity = activity;
        // first holds the candidate rows and second the selected ones, passed on in that order.
        this.first = rows;
        this.second = selected;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                InboxActivity.importSelectedStatementRows(this.activity, this.first, this.second);
                break;
            default:
                InboxActivity.importSelectedAlerts(this.activity, this.first, this.second);
                break;
        }
    }
}
