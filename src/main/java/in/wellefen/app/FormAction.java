/*
 * Wraps one of two form submissions as an InboxActivity.Action: kind 0 saves an account from
 * label, balance, date and type inputs, and kind 1 records a share for a payment row. The fields
 * are reused across kinds, and run() casts them back for each kind.
 */
package in.wellefen.app;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

public final class FormAction implements InboxActivity.Action {
    public final int kind;
    public final EditText input;
    /**
     * Typed as View because it holds the balance EditText for kind 0 and the source Spinner for
     * kind 1.
     */
    public final View view;
    public final InboxActivity activity;
    public final Object payload;
    public final Spinner spinner;

    public FormAction(EditText label, EditText balance, InboxActivity activity, EditText asOf, Spinner type) {
        this.kind = 0;
        this.input = label;
        this.view = balance;
        this.activity = activity;
        this.payload = asOf;
        this.spinner = type;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                AccountsBills.saveAccount(this.input, (EditText) this.view, this.activity, (EditText) this.payload, this.spinner);
                return;
            default:
                FeatureScreens.recordShare(this.spinner, (Spinner) this.view, this.input, this.activity, (PaymentRow) this.payload);
                return;
        }
    }

    public FormAction(Spinner kind, Spinner source, EditText amount, InboxActivity activity, PaymentRow row) {
        this.kind = 1;
        this.spinner = kind;
        this.view = source;
        this.input = amount;
        this.activity = activity;
        this.payload = row;
    }
}
