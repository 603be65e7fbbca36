package in.wellefen.app;

import android.widget.EditText;
import android.widget.Spinner;

// Form actions over three spinners and three text fields.
// kind 0: FeatureScreens.exportReport(...); kind 1: InboxActivity.saveManualPayment(...).
public final class SpinnerFormAction implements InboxActivity.Action {
    /**
     * Fields are named by position, not role: spinner holds the category spinner, input the
     * amount, editText the note and editText2 the payee.
     */
    public final Spinner direction;
    public final Spinner spinner;
    public final EditText input;
    public final EditText editText;
    public final EditText editText2;
    public final InboxActivity activity;
    public final Spinner currencySpinner;
    public final int kind;

    // kind 0.
    public SpinnerFormAction(
            Spinner direction,
            Spinner categorySpinner,
            EditText amountInput,
            EditText noteInput,
            EditText payeeInput,
            InboxActivity activity,
            Spinner currency) {
        this.kind = 0;
        this.direction = direction;
        this.spinner = categorySpinner;
        this.input = amountInput;
        this.editText = noteInput;
        this.editText2 = payeeInput;
        this.activity = activity;
        this.currencySpinner = currency;
    }

    // kind 1.
    public SpinnerFormAction(
            InboxActivity activity,
            EditText amountInput,
            EditText noteInput,
            EditText payeeInput,
            Spinner direction,
            Spinner categorySpinner,
            Spinner currencySpinner) {
        // Overload resolution decides the kind. Arguments in this order give kind 1, and the first
        // constructor's order gives kind 0, so reordering arguments changes the action.
        this.kind = 1;
        this.activity = activity;
        this.input = amountInput;
        this.editText = noteInput;
        this.editText2 = payeeInput;
        this.direction = direction;
        this.spinner = categorySpinner;
        this.currencySpinner = currencySpinner;
    }

    @Override
    public final void run() {
        // Both branches pass the fields in the same order, with direction first and activity
        // sixth, however the constructor received them.
        switch (kind) {
            case 0: {
                FeatureScreens.exportReport(direction, this.spinner, this.input, this.editText, this.editText2, this.activity, this.currencySpinner);
                return;
            }
            default: {
                InboxActivity.saveManualPayment(direction, this.spinner, this.input, this.editText, this.editText2, this.activity, this.currencySpinner);
                return;
            }
        }
    }
}
