/*
 * Bundles the inputs of one of two forms into an InboxActivity.Action whose run hands them to the
 * matching save routine. The first constructor fixes kind 0 for the shared expense form and the
 * second fixes kind 1 for the split form. The untyped extra and detail fields hold different types
 * per form and are cast back in run, so a mismatched kind surfaces as a ClassCastException only
 * when the action runs.
 */
package in.wellefen.app;

import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONException;
import org.json.JSONObject;

public final class FormSaveAction implements InboxActivity.Action {

    public final int kind;

    /**
     * Amount input in kind 0, first input in kind 1.
     */
    public final EditText firstInput;

    /**
     * Payee input in kind 0, second input in kind 1.
     */
    public final EditText secondInput;

    /**
     * Person input in kind 0, the second amount in kind 1.
     */
    public final EditText thirdInput;

    /**
     * Category spinner in kind 0, first category spinner in kind 1.
     */
    public final Spinner spinner;

    // EditText for the shared expense form, PaymentRow for the split form
    public final Object extra;

    // JSONObject for the shared expense form, Spinner for the split form
    public final Object detail;

    public final InboxActivity activity;

    public FormSaveAction(EditText amount, EditText payee, EditText person, Spinner category, EditText note, JSONObject current, InboxActivity activity) {
        this.kind = 0;
        this.firstInput = amount;
        this.secondInput = payee;
        this.thirdInput = person;
        this.spinner = category;
        this.extra = note;
        this.detail = current;
        this.activity = activity;
    }

    public FormSaveAction(InboxActivity activity, EditText first, EditText second, EditText secondAmount, PaymentRow row, Spinner firstCategory, Spinner secondCategory) {
        this.kind = 1;
        this.activity = activity;
        this.firstInput = first;
        this.secondInput = second;
        this.thirdInput = secondAmount;
        this.extra = row;
        this.spinner = firstCategory;
        this.detail = secondCategory;
    }

    @Override
    public final void run() throws JSONException {
        switch (this.kind) {
            case 0:
                HouseholdScreens.addSharedExpense(this.firstInput, this.secondInput, this.thirdInput, this.spinner, (EditText) this.extra, (JSONObject) this.detail, this.activity);
                return;
            default:
                InboxActivity.saveSplit(this.activity, this.firstInput, this.secondInput, this.thirdInput, (PaymentRow) this.extra, this.spinner, (Spinner) this.detail);
                return;
        }
    }
}
