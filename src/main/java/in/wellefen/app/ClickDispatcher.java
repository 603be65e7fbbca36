/*
 * Dispatches a view click by kind code. Kind 0 edits a payment row through its list adapter, and
 * any other kind opens the named section on the inbox activity. Owner and argument are cast per
 * kind, so they must match the kind passed in.
 */
package in.wellefen.app;

import android.view.View;

public final class ClickDispatcher implements View.OnClickListener {

    public final int kind;

    public final Object owner;

    public final Object argument;

    public ClickDispatcher(int kind, Object owner, Object argument) {
        this.kind = kind;
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                PaymentListAdapter.editRow((PaymentListAdapter) this.owner, (PaymentRow) this.argument, view);
                return;
            default:
                ((InboxActivity) this.owner).openSection((String) this.argument);
                return;
        }
    }
}
