/*
 * Builds one payment card: a vertical, focusable layout holding name, amount, details and date
 * labels made by the activity's rawLabel, with a themed clickable background and an
 * accent-coloured amount. The adapter keeps each holder as its view's tag and refills the labels
 * when the view is reused.
 */
package in.wellefen.app;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

final class PaymentListAdapterHolder {
    final PaymentListAdapter adapter;
    final LinearLayout container;
    final TextView details;
    final TextView date;
    final TextView amount;
    final TextView name;

    public PaymentListAdapterHolder(PaymentListAdapter adapter) {
        this.adapter = adapter;
        container = new LinearLayout(adapter.app);
        name = adapter.app.rawLabel("", 16, true);
        amount = adapter.app.rawLabel("", 18, true);
        details = adapter.app.rawLabel("", 13, false);
        date = adapter.app.rawLabel("", 12, false);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(adapter.app.dp(20), adapter.app.dp(14), adapter.app.dp(20), adapter.app.dp(14));
        container.setBackground(adapter.theme.clickable(adapter.theme.surface, adapter.app.dp(14), 0));
        container.setMinimumHeight(adapter.app.dp(96));
        name.setMaxLines(3);
        details.setMaxLines(4);
        amount.setTextColor(adapter.theme.accent);
        container.addView(name);
        container.addView(amount);
        container.addView(details);
        container.addView(date);
        container.setFocusable(true);
        // Marked important for accessibility so the card and its joined description are read as a
        // single element.
        container.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }
}
