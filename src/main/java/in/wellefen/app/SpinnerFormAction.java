package in.wellefen.app;

import android.widget.EditText;
import android.widget.Spinner;

// Form actions over three spinners and three text fields.
// kind 0: FeatureScreens.exportReport(...); kind 1: InboxActivity.saveManualPayment(...).
public final class SpinnerFormAction implements InboxActivity.Action {
    /**
     * Fields are named by position, not role. Kind 0 keeps the report's mode, person, project,
     * from, until and format in them; kind 1 the payment's category, method, amount, date, purpose
     * and payer.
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
            Spinner mode,
            Spinner person,
            EditText project,
            EditText from,
            EditText until,
            InboxActivity activity,
            Spinner format) {
        this.kind = 0;
        this.direction = mode;
        this.spinner = person;
        this.input = project;
        this.editText = from;
        this.editText2 = until;
        this.activity = activity;
        this.currencySpinner = format;
    }

    // kind 1.
    public SpinnerFormAction(
            InboxActivity activity,
            EditText amount,
            EditText date,
            EditText purpose,
            Spinner category,
            Spinner method,
            Spinner payer) {
        // Overload resolution decides the kind. Arguments in this order give kind 1, and the first
        // constructor's order gives kind 0, so reordering arguments changes the action.
        this.kind = 1;
        this.activity = activity;
        this.input = amount;
        this.editText = date;
        this.editText2 = purpose;
        this.direction = category;
        this.spinner = method;
        this.currencySpinner = payer;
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
