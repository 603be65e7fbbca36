/*
 * Builds the app's alert dialogs, running every title, message, button label and item list through
 * Words before display, except text passed to setRawMessage. Titled dialogs get a custom title row
 * with a help button. Each dialog it creates is registered with the activity by weak reference
 * and, unless the screenshot preference is off, marked secure. Dialogs shown through it also have
 * their window callback wrapped, so user input re-arms the activity's idle tracking.
 */
package in.wellefen.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/** Dialog builder that translates its texts, adds a help button to titled dialogs and tracks shown dialogs. */
final class SpendDialog extends AlertDialog.Builder {
    private final InboxActivity app;
    private final boolean help;
    /**
     * The untitled default is empty; it holds the untranslated title, used for the custom title
     * row and for looking up the help page.
     */
    private String dialogTitle = "";

    public SpendDialog(InboxActivity activity) {
        this(activity, true);
    }

    /**
     * Passing false for showHelp suppresses the help title row even when a title is set.
     */
    public SpendDialog(InboxActivity activity, boolean showHelp) {
        super(activity);
        app = activity;
        help = showHelp;
    }

    @Override public SpendDialog setTitle(CharSequence title) {
        dialogTitle = title == null ? "" : title.toString();
        super.setTitle(Words.t(app, title));
        return this;
    }

    @Override public SpendDialog setMessage(CharSequence message) {
        super.setMessage(Words.t(app, message));
        return this;
    }

    public SpendDialog setRawMessage(CharSequence message) {
        super.setMessage(message);
        return this;
    }

    @Override public SpendDialog setPositiveButton(CharSequence text,
                                                   DialogInterface.OnClickListener listener) {
        super.setPositiveButton(Words.t(app, text), listener);
        return this;
    }

    @Override public SpendDialog setNegativeButton(CharSequence text,
                                                   DialogInterface.OnClickListener listener) {
        super.setNegativeButton(Words.t(app, text), listener);
        return this;
    }

    @Override public SpendDialog setNeutralButton(CharSequence text,
                                                  DialogInterface.OnClickListener listener) {
        super.setNeutralButton(Words.t(app, text), listener);
        return this;
    }

    @Override public SpendDialog setSingleChoiceItems(CharSequence[] items, int checked,
                                                      DialogInterface.OnClickListener listener) {
        super.setSingleChoiceItems(Words.items(app, items), checked, listener);
        return this;
    }

    @Override public SpendDialog setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        super.setItems(Words.items(app, items), listener);
        return this;
    }

    @Override
    public AlertDialog create() {
        // The custom title row takes the place of the standard title, showing dialogTitle in a
        // bold size-18 label that fills the width beside a 48dp help button.
        if (help && !dialogTitle.isEmpty()) {
            LinearLayout row = new LinearLayout(app);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(app.dp(18), app.dp(10), app.dp(10), 0);
            row.addView(app.label(dialogTitle, 18, true),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            View button = app.button("?", this::openHelp);
            button.setContentDescription(Words.t(app, "Help for this screen"));
            row.addView(button, new LinearLayout.LayoutParams(app.dp(48), app.dp(48)));
            setCustomTitle(row);
        }
        AlertDialog dialog = super.create();
        // Entries whose dialogs have been garbage-collected are pruned before the new one is
        // added; weak references let the activity track dialogs without keeping them alive.
        app.dialogs.removeIf(SpendDialog::isCleared);
        app.dialogs.add(new WeakReference<>(dialog));
        // FLAG_SECURE keeps the dialog's contents out of screenshots and non-secure displays; the
        // preference defaults to on.
        if (app.prefs.getBoolean("screenshot_protection", true)) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        return dialog;
    }

    @Override
    public AlertDialog show() {
        // The builder's show creates the dialog through create above, so a shown dialog is both
        // registered and given the callback wrapper.
        AlertDialog dialog = super.show();
        track(app, dialog);
        return dialog;
    }

    static boolean isCleared(WeakReference<AlertDialog> ref) {
        return ref.get() == null;
    }

    void openHelp() {
        // The help page is chosen from the untranslated title.
        HelpCenter.page(app, HelpCenter.resolve(app, dialogTitle), false);
    }

    public static void track(InboxActivity a, AlertDialog dialog) {
        Window w = dialog.getWindow();
        // A dialog without a window is left untracked.
        if (w == null) return;
        Window.Callback original = w.getCallback();
        // The window's existing callback is wrapped in a dynamic proxy, so the dialog keeps its
        // normal behaviour.
        w.setCallback((Window.Callback) Proxy.newProxyInstance(
                Window.Callback.class.getClassLoader(), new Class<?>[]{Window.Callback.class},
                (proxy, method, args) -> {
                    // Only touch and key dispatches count as user activity; every call, including
                    // these, is then forwarded to the previous callback.
                    if (method.getName().equals("dispatchTouchEvent")
                            || method.getName().equals("dispatchKeyEvent")) {
                        a.armIdle();
                    }
                    try {
                        return method.invoke(original, args);
                    } catch (InvocationTargetException e) {
                        // The reflection wrapper is removed, so callers see the callback's own
                        // exception.
                        throw e.getCause();
                    }
                }));
    }
}
