/*
 * Bundles an activity with two untyped operands so that the same object can serve as a form action
 * through act() and as a background Task through run(). act() casts the operands according to kind
 * and hands them to a save or import helper. run() treats them as a JSON object and a JSON array
 * and writes shared rows. Because the operand types differ per use, an instance works only with
 * the entry point and kind it was built for.
 */
package in.wellefen.app;

import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SharedExpenseTask implements MembershipScreens.Task {
    public final int kind;
    public final InboxActivity activity;
    public final Object first;
    public final Object second;

    // act(): kind 0 saveAlerts(checkBox, checkBox), kind 2
    // readImport(uri, editText), other kinds saveBudget(spinner, editText).
    // run(): writeSharedRows(jsonObject, jsonArray).
    public SharedExpenseTask(InboxActivity activity, Object first, Object second, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.first = first;
        this.second = second;
    }

    /**
     * The casts happen only here, so a mismatched operand fails with a ClassCastException when
     * act() runs, not at construction.
     */
    public void act() {
        switch (kind) {
            case 0:
                FeatureScreens.saveAlerts(this.activity, (CheckBox) this.first, (CheckBox) this.second);
                return;
            case 2:
                // Kind 2 reads the text field's contents at the moment act() runs and passes them
                // on as a string.
                this.activity.readImport((Uri) this.first, ((EditText) this.second).getText().toString());
                return;
            // Kind 1 and every kind other than 0 and 2 save a budget.
            default:
                InboxActivity.saveBudget(this.activity, (Spinner) this.first, (EditText) this.second);
                return;
        }
    }

    /**
     * run() ignores kind and always expects a JSONObject in first and a JSONArray in second.
     * Instances used as a Task must be built that way.
     */
    @Override
    public String run() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        HouseholdScreens.writeSharedRows(this.activity, (JSONObject) this.first, (JSONArray) this.second);
        return "Shared expense saved";
    }
}
