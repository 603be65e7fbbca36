package in.wellefen.app;

import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One save action for two forms. The constructor chosen fixes kind, and so the runtime types of
 * extra and detail.
 */
public final class FormSaveAction implements InboxActivity.Action {

    public final int kind;

    public final EditText firstInput;

    public final EditText secondInput;

    public final EditText thirdInput;

    public final Spinner spinner;

    // EditText for the shared expense form, PaymentRow for the split form
    public final Object extra;

    // JSONObject for the shared expense form, Spinner for the split form
    public final Object detail;

    public final InboxActivity activity;

    /**
     * Shared expense form, kind 0.
     */
    public FormSaveAction(EditText editText, EditText editText2, EditText editText3, Spinner spinner, EditText editText4, JSONObject jSONObject, InboxActivity inboxActivity) {
        this.kind = 0;
        this.firstInput = editText;
        this.secondInput = editText2;
        this.thirdInput = editText3;
        this.spinner = spinner;
        this.extra = editText4;
        this.detail = jSONObject;
        this.activity = inboxActivity;
    }

    /**
     * Split form, kind 1. Parameter order differs from the other constructor, with the activity
     * first and the spinners last.
     */
    public FormSaveAction(InboxActivity inboxActivity, EditText editText, EditText editText2, EditText editText3, PaymentRow paymentRow, Spinner spinner, Spinner spinner2) {
        this.kind = 1;
        this.activity = inboxActivity;
        this.firstInput = editText;
        this.secondInput = editText2;
        this.thirdInput = editText3;
        this.extra = paymentRow;
        this.spinner = spinner;
        this.detail = spinner2;
    }

    @Override
    public final void run() throws JSONException {
        switch (this.kind) {
            case 0:
                HouseholdScreens.addSharedExpense(this.firstInput, this.secondInput, this.thirdInput, this.spinner, (EditText) this.extra, (JSONObject) this.detail, this.activity);
                return;
            default:
                // detail must be the second Spinner here, or the cast throws ClassCastException.
                InboxActivity.saveSplit(this.activity, this.firstInput, this.secondInput, this.thirdInput, (PaymentRow) this.extra, this.spinner, (Spinner) this.detail);
                return;
        }
    }
}
