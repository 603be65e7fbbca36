/*
 * Builds the founder and administrator screens for complimentary memberships and single-use
 * coupons, plus the member-side coupon redemption dialog. Each action opens a dialog whose confirm
 * handler hands a task object to MembershipScreens.work, sometimes with a follow-up step. The
 * public static wrappers expose the same steps to other classes. The request helpers post to the
 * admin endpoints through call as authenticated JSON. The latest generated coupon batch lives in
 * SecretBox under admin_coupon_draft; it is written before its upload, so recover can show and
 * re-send the same codes.
 */
package in.wellefen.app;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.PersistableBundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.time.Instant;
import java.time.ZoneId;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MembershipAdmin {
    public MembershipAdmin() {
    }

    public static void show(final InboxActivity a) {
        // The admin flag comes from locally held membership details, and a missing key reads as
        // false, so the panel stays closed unless those details say admin; each request made from
        // it still carries the account token to the server.
        if (!PremiumAccess.details(a).optBoolean("admin")) {
            a.toast("Sign in with your verified founder or administrator account");
            return;
        }
        LinearLayout f = a.form(a.label("Membership administration", 22, true),
                a.label("Grant complimentary access by verified account email, inspect coupon inventory, or revoke a grant. Server authorization protects every change.", 14, false));
        // Each grant button passes a fixed months value: 0 is the lifetime family option, while 1,
        // 3 and 6 are Premium months.
        f.addView(a.button("Give lifetime family access",
                () -> grant(a, 0)));
        f.addView(a.button("Give 1 month Premium",
                () -> grant(a, 1)));
        f.addView(a.button("Give 3 months Premium",
                () -> grant(a, 3)));
        f.addView(a.button("Give 6 months Premium",
                () -> grant(a, 6)));
        f.addView(a.button("Create a coupon batch",
                () -> generate(a)));
        f.addView(a.button("Recover latest coupon batch",
                () -> recover(a)));
        f.addView(a.button("View grants and coupon inventory",
                () -> inventory(a)));
        f.addView(a.button("Revoke a complimentary grant",
                () -> revoke(a, false)));
        f.addView(a.button("Deactivate a coupon",
                () -> revoke(a, true)));
        SpendDialog dialog = new SpendDialog(a, true);
        dialog.setTitle("Founder controls");
        dialog.setView(a.scroll(f))
                .setPositiveButton("Done", null)
                .show();
    }

    /**
     * months is passed unchanged to GrantClick and, through grantAccess, becomes the months field
     * of the request; 0 means a lifetime family grant.
     */
    private static void grant(final InboxActivity a, final int months) {
        EditText e = a.input("Recipient account email", "");
        e.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // The title depends only on months: 0 gives the lifetime title, and any other value gives
        // the Premium one.
        a.validDialog(months == 0 ? "Lifetime family membership" : "Complimentary Premium",
                a.form(a.label("The recipient must sign in with this email and verify it. They can then refresh their membership.", 14, false), e),
                "Grant access", () -> {
                    MembershipScreens.work(
                            a,
                            "Granting membership",
                            new GrantClick(a, e, months),
                            null);
                });
    }

    /**
     * The code flag picks coupon deactivation (true) or revoking a direct email grant (false); the
     * same flag chooses the hint and dialog text here, and the endpoint and JSON key in
     * updateAccess.
     */
    private static void revoke(final InboxActivity a, final boolean code) {
        EditText e = a.input(code ? "Coupon code" : "Recipient email", "");
        a.validDialog(code ? "Deactivate coupon" : "Revoke direct membership grant",
                a.form(a.label(code ? "This disables the code and its Premium benefit at the next online refresh."
                        : "This removes the direct grant. Separate launch offers and redeemed coupons keep their own expiry dates.", 14, false), e),
                "Confirm", () -> {
                    MembershipScreens.work(
                            a,
                            "Updating access",
                            new MembershipEditTask(a, code, e, 2),
                            null);
                });
    }

    private static void generate(final InboxActivity a) {
        EditText m = a.input("Premium months: 1, 3 or 6", "1");
        EditText q = a.input("Number of coupons: 1 to 100", "1");
        m.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        q.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        LinearLayout f = a.form(m, q);
        a.validDialog("Create single-use coupons", f, "Create", () -> {
            // parseInt throws NumberFormatException, itself an IllegalArgumentException, for blank
            // or non-numeric text before the range check runs. Example: months 2, quantity 0 or
            // quantity 101 fail the check below, while months 3 with quantity 20 passes.
            int months = Integer.parseInt(m.getText().toString().trim());
            int quantity = Integer.parseInt(q.getText().toString().trim());
            if ((months != 1 && months != 3 && months != 6)
                    || quantity < 1 || quantity > 100) {
                throw new IllegalArgumentException("Choose 1, 3 or 6 months and 1 to 100 coupons");
            }
            // Validation finishes before anything is queued, so an invalid entry never starts the
            // registration task.
            MembershipScreens.work(
                    a,
                    "Registering coupons",
                    new CouponRegistrationTask(quantity, months, a),
                    new ScreenLauncher(a, 26));
        });
    }

    /**
     * Reads the batch saved by registerCoupons and shows it as a two-column CSV, one line per
     * coupon in stored order, such as "3,EAZY-3M-ABCD-EFGH-JKLM-NPQR". An empty saved value means
     * no batch. Any failure while reading or parsing, such as a missing coupons array or a coupon
     * without months or code, ends in the single toast in the catch.
     */
    private static void recover(final InboxActivity a) {
        try {
            String saved = SecretBox.get(a, "admin_coupon_draft");
            if (saved.isEmpty()) {
                a.toast("No coupon batch has been created on this phone");
                return;
            }
            JSONObject draft = new JSONObject(saved);
            StringBuilder csv = new StringBuilder("Premium months,Coupon\n");
            JSONArray coupons = draft.getJSONArray("coupons");
            for (int i = 0; i < coupons.length(); i++) {
                JSONObject c = coupons.getJSONObject(i);
                csv.append(c.getInt("months")).append(',')
                        .append(c.getString("code")).append('\n');
            }
            TextView t = a.label(csv.toString(), 14, false);
            t.setTextIsSelectable(true);
            LinearLayout f = a.form(
                    a.label("Latest coupon batch", 20, true),
                    a.label("Retry registration if an upload failed. Copy this CSV before making another batch or signing out. Retrying keeps the same codes.", 14, false),
                    t);
            // The retry sends the saved draft object itself, with its batch id and codes, so it
            // registers the same codes rather than new ones.
            f.addView(a.button("Register / retry this batch", () -> {
                        MembershipScreens.work(
                                a,
                                "Registering coupons",
                                new RegisterBatchTask(a, draft, 2),
                                null);
                    }));
            f.addView(a.button("Copy coupon CSV",
                    () -> copyCsvToClipboard(csv, a)));
            SpendDialog dialog = new SpendDialog(a, true);
            dialog.setTitle("Coupon batch");
            dialog.setView(a.scroll(f))
                    .setPositiveButton("Done", null)
                    .show();
        } catch (Exception e) {
            a.toast("The saved coupon batch could not be opened");
        }
    }

    /**
     * The one-element array is created here and passed to both the task and the follow-up.
     * InventoryTask in mode 1 fills slot 0 through fetchInventory, and the SyncRunnable receives
     * the same array.
     */
    private static void inventory(final InboxActivity a) {
        JSONObject[] inventory = new JSONObject[1];
        MembershipScreens.work(
                a,
                "Loading membership inventory",
                new InventoryTask(1, a, inventory),
                new SyncRunnable(2, a, inventory));
    }

    /**
     * Expects inventory[0] to hold the admin status reply; a reply without a coupons or grants
     * array leaves that section empty under its heading. A coupon line reads like "3 months · 20
     * issued · 4 redeemed", and optInt gives 0 for missing numbers.
     */
    private static void showInventory(InboxActivity a, JSONObject[] inventory) {
        LinearLayout f = a.form(a.label("Coupon inventory", 20, true));
        JSONArray coupons = inventory[0].optJSONArray("coupons");
        if (coupons != null) {
            for (int i = 0; i < coupons.length(); i++) {
                JSONObject c = coupons.optJSONObject(i);
                f.addView(a.label(c.optInt("months") + " months · "
                        + c.optInt("issued") + " issued · "
                        + c.optInt("redeemed") + " redeemed", 14, false));
            }
        }
        f.addView(a.label("Direct grants", 20, true));
        JSONArray grants = inventory[0].optJSONArray("grants");
        if (grants != null) {
            for (int i = 0; i < grants.length(); i++) {
                JSONObject g = grants.optJSONObject(i);
                // expires is in epoch milliseconds. Values at or above the fixed threshold print
                // as Lifetime, and others become the calendar date in the device time zone. A
                // missing expires reads as 0 and prints the date of epoch 0 in that zone.
                String until = g.optLong("expires") >= 253402300799000L
                        ? "Lifetime"
                        : Instant.ofEpochMilli(g.optLong("expires"))
                        .atZone(ZoneId.systemDefault()).toLocalDate().toString();
                f.addView(a.label(g.optString("email") + " · " + until, 14, false));
            }
        }
        SpendDialog dialog = new SpendDialog(a, true);
        dialog.setTitle("Membership inventory");
        dialog.setView(a.scroll(f))
                .setPositiveButton("Done", null)
                .show();
    }

    private static void copyCsvToClipboard(StringBuilder csv, InboxActivity a) {
        // Flagging the clip with EXTRA_IS_SENSITIVE asks Android to hide the coupon text in
        // clipboard previews; the extras are set on the description before the clip is handed to
        // the clipboard manager.
        ClipData clip = ClipData.newPlainText("WelleFen coupons", csv.toString());
        android.os.PersistableBundle extras = new android.os.PersistableBundle();
        extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
        clip.getDescription().setExtras(extras);
        ClipboardManager manager = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        manager.setPrimaryClip(clip);
        a.toast("Coupon CSV copied");
    }

    /**
     * Redeems the typed code exactly as entered, without trimming. Once that returns without
     * throwing, the membership description is read back as the task's result message.
     */
    public static String redeemPremiumCall(EditText e, final InboxActivity a) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            java.security.cert.CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        PremiumAccess.redeem(a, e.getText().toString());
        return PremiumAccess.description(a);
    }

    /**
     * A signed-out user is sent to the login screen instead of seeing the redemption dialog.
     */
    public static void redeem(final InboxActivity a) {
        if (!AuthSession.signedIn(a)) {
            MembershipScreens.login(a, false);
            return;
        }
        EditText e = a.input("Premium coupon code", "");
        e.setSingleLine(true);
        a.validDialog("Redeem Premium coupon", a.form(a.label("Each code can be redeemed once. Coupon months extend your active Premium time. Priority support is included.", 14, false), e), "Redeem", () -> {
            MembershipScreens.work(
                    a,
                    "Redeeming coupon",
                    new RedeemClick(a, e, 2),
                    new ScreenLauncher(a, 25));
        });
    }

    /**
     * This and the following public wrappers give other classes the private dialogs and work steps
     * without changing their behaviour.
     */
    public static void openBatch(InboxActivity a) {
        recover(a);
    }

    public static void grantLifetime(InboxActivity a) {
        grant(a, 0);
    }

    public static void grantOneMonth(InboxActivity a) {
        grant(a, 1);
    }

    public static void grantThreeMonths(InboxActivity a) {
        grant(a, 3);
    }

    public static void grantSixMonths(InboxActivity a) {
        grant(a, 6);
    }

    public static void revokeGrant(InboxActivity a) {
        revoke(a, false);
    }

    public static void deactivateCoupon(InboxActivity a) {
        revoke(a, true);
    }

    public static void loadInventory(InboxActivity a) {
        inventory(a);
    }

    public static void registerBatch(InboxActivity activity, JSONObject batch) {
        MembershipScreens.work(
                activity,
                "Registering coupons",
                new RegisterBatchTask(activity, batch, 2),
                null);
    }

    public static void recoverBatch(InboxActivity activity) {
        recover(activity);
    }

    /**
     * Posts an empty JSON body to /admin/status and stores the whole reply in slot 0, replacing
     * whatever was there.
     */
    public static void fetchInventory(InboxActivity activity, JSONObject[] inventory) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, java.security.cert.CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        inventory[0] = call(activity, "/admin/status", new JSONObject());
    }

    public static void showInventoryDialog(InboxActivity activity, JSONObject[] inventory) {
        showInventory(activity, inventory);
    }

    public static void copyCsv(StringBuilder csv, InboxActivity activity) {
        copyCsvToClipboard(csv, activity);
    }

    /**
     * Queues the same step as the redeem dialog's confirm handler, for callers that already hold
     * the input field.
     */
    public static void redeemCoupon(EditText e, InboxActivity activity) {
        MembershipScreens.work(
                activity,
                "Redeeming coupon",
                new RedeemClick(activity, e, 2),
                new ScreenLauncher(activity, 25));
    }

    public static void updateAccess(InboxActivity activity, boolean code, EditText v) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, java.security.cert.CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Example: code true sends {"code": "<trimmed text>"} to /admin/coupons/revoke, and code
        // false sends {"email": "<trimmed text>"} to /admin/revoke. The reply is discarded, so
        // only an exception reports failure.
        final String path = code ? "/admin/coupons/revoke" : "/admin/revoke";
        final String field = code ? "code" : "email";
        call(activity, path, new JSONObject().put(field, v.getText().toString().trim()));
    }

    public static void createBatch(EditText m, EditText q, InboxActivity activity) {
        createBatchAction(m, q, activity);
    }

    public static void startRevoke(InboxActivity activity, boolean code, EditText v) {
        MembershipScreens.work(
                activity,
                "Updating access",
                new MembershipEditTask(activity, code, v, 2),
                null);
    }

    public static void generateCoupons(InboxActivity activity) {
        generate(activity);
    }

    public static void grantAccess(InboxActivity activity, EditText e, int months) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, java.security.cert.CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // The email is trimmed, and months is sent as given, with 0 for the lifetime grant built
        // by grant.
        call(activity, "/admin/grant", new JSONObject()
                .put("email", e.getText().toString().trim())
                .put("months", months));
    }

    public static void startGrantWork(InboxActivity a, EditText e, int months) {
        MembershipScreens.work(
                a,
                "Granting membership",
                new GrantClick(a, e, months),
                null);
    }

    /**
     * Posts the draft as it stands, so every retry sends the same batch id and codes.
     */
    public static void importCoupons(InboxActivity activity, JSONObject draft) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, java.security.cert.CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        call(activity, "/admin/coupons/import", draft);
    }

    /**
     * Repeats the validation and task start of the confirm handler in generate; the limits in both
     * places must be changed together.
     */
    private static void createBatchAction(EditText m, EditText q, InboxActivity a) {
        int months = Integer.parseInt(m.getText().toString().trim());
        int quantity = Integer.parseInt(q.getText().toString().trim());
        if ((months != 1 && months != 3 && months != 6)
                || quantity < 1 || quantity > 100) {
            throw new IllegalArgumentException("Choose 1, 3 or 6 months and 1 to 100 coupons");
        }
        MembershipScreens.work(
                a,
                "Registering coupons",
                new CouponRegistrationTask(quantity, months, a),
                new ScreenLauncher(a, 26));
    }

    public static void registerCoupons(int quantity, int months, final InboxActivity a)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, java.security.cert.CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Each code is "EAZY-", the months and "M", followed by four dash-separated groups of four
        // characters, such as EAZY-6M-7KQ2-WXNP-3HTA-RZ9D. The 32-character alphabet has no I, O,
        // 0 or 1, and SecureRandom picks each of the 16 characters from it uniformly.
        SecureRandom random = new SecureRandom();
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        JSONArray coupons = new JSONArray();
        for (int i = 0; i < quantity; i++) {
            StringBuilder code = new StringBuilder("EAZY-" + months + "M");
            for (int part = 0; part < 4; part++) {
                code.append('-');
                for (int position = 0; position < 4; position++) {
                    code.append(alphabet.charAt(random.nextInt(alphabet.length())));
                }
            }
            coupons.put(new JSONObject()
                    .put("code", code.toString())
                    .put("months", months));
        }
        // A fresh random batch id is paired with the codes, and it stays the same across retries
        // of this draft.
        String batch = "app-" + UUID.randomUUID();
        JSONObject result = new JSONObject()
                .put("batch", batch)
                .put("coupons", coupons);
        // The draft is stored before the upload, so if the import call throws, the codes are still
        // on the phone for recover to show and retry. A new batch overwrites the previous draft
        // under the same key.
        SecretBox.put(a, "admin_coupon_draft", result.toString());
        call(a, "/admin/coupons/import", result);
    }

    /**
     * Shared request path for every admin call. The base endpoint comes from CloudConfig, and the
     * path is appended directly, which is why each path starts with "/". The body goes as a POST
     * with the token from AuthSession.token(a, true).
     */
    static JSONObject call(Context a, String path, JSONObject body)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, java.security.cert.CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        CloudConfig c = new CloudConfig(a);
        return CloudHttp.json("POST", c.endpoint + path,
                AuthSession.token(a, true), body);
    }
}
