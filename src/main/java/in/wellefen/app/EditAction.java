/*
 * Wraps a dialog's save step as an InboxActivity.Action, with four constructors that each fix one
 * kind: saving a bill, saving tags for a payment, confirming a commitment, or saving alert
 * settings. The fields view, first and second carry different widgets or data per kind, and run()
 * casts them back in the order each target method takes.
 */
package in.wellefen.app;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

public final class EditAction implements InboxActivity.Action {
    public final int kind;
    public final TextView view;
    public final InboxActivity activity;
    /**
     * Declared as Object so the one field can hold an EditText or a PaymentRow, depending on kind.
     */
    public final Object first;
    public final Object second;

    public EditAction(EditText view, InboxActivity activity, EditText first, EditText second) {
        this.kind = 0;
        this.view = view;
        this.activity = activity;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                AccountsBills.saveBill((EditText) this.view, this.activity, (EditText) this.first, (EditText) this.second);
                return;
            case 1:
                FeatureScreens.saveTags(this.activity, (PaymentRow) this.first, (Spinner) this.second, (EditText) this.view);
                return;
            case 2:
                FeatureScreens.confirmCommitment((EditText) this.view, this.activity, (Commitments.Candidate) this.second, (EditText) this.first);
                return;
            default:
                TransactionAlerts.saveAlertSettings(this.activity, (CheckBox) this.view, (CheckBox) this.first, (CheckBox) this.second);
                return;
        }
    }

    /**
     * Stores the candidate in second and the detail field in first, the slots run() reads for kind
     * 2.
     */
    public EditAction(EditText view, InboxActivity activity, Commitments.Candidate candidate, EditText detail) {
        this.kind = 2;
        this.view = view;
        this.activity = activity;
        this.second = candidate;
        this.first = detail;
    }

    public EditAction(InboxActivity activity, PaymentRow row, Spinner categories, EditText text) {
        this.kind = 1;
        this.activity = activity;
        this.first = row;
        this.second = categories;
        this.view = text;
    }

    /**
     * The three boxes reach saveAlertSettings in this order: manual, bank, credit.
     */
    public EditAction(InboxActivity activity, CheckBox manual, CheckBox bank, CheckBox credit) {
        this.kind = 3;
        this.activity = activity;
        this.view = manual;
        this.first = bank;
        this.second = credit;
    }
}
