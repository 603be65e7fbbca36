/*
 * List adapter that shows payment rows as cards, each built by a PaymentListAdapterHolder and
 * reused through the view tag. submit replaces the rows with a copy and refreshes the list.
 * getView fills the name, amount, details and date lines through Words translations and attaches a
 * ClickDispatcher carrying the row, while editRow hands a row to the activity's edit.
 */
package in.wellefen.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

final class PaymentListAdapter extends BaseAdapter {
    final InboxActivity app;
    final SpendTheme theme;
    private List<PaymentRow> rows = new ArrayList<>();

    public PaymentListAdapter(InboxActivity app, SpendTheme theme) {
        this.app = app;
        this.theme = theme;
    }

    public void submit(List<PaymentRow> value) {
        // Copying means later changes to the caller's list do not alter what is shown until submit
        // is called again.
        rows = new ArrayList<>(value);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public PaymentRow getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // hasStableIds returning true relies on these row ids not changing for a given row.
        return getItem(position).id;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PaymentListAdapterHolder holder;
        View view;
        // A new card stores its holder as the tag and a recycled view reads it back, so tag and
        // view must stay paired.
        if (convertView == null) {
            holder = new PaymentListAdapterHolder(this);
            view = holder.container;
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (PaymentListAdapterHolder) view.getTag();
        }
        PaymentRow row = getItem(position);
        String when = java.time.Instant.ofEpochMilli(row.time)
                .atZone(java.time.ZoneId.systemDefault()).toLocalDate()
                .format(java.time.format.DateTimeFormatter.ofPattern("EEE, d MMM yyyy", Words.locale(app)));
        holder.name.setText(row.payee.isEmpty() ? Words.t(app, "Payee unavailable") : row.payee);
        holder.amount.setText(InboxActivity.money(row.paise));
        String owner = row.owner();
        if (owner.equals("Me") || owner.equals("Household")) owner = Words.t(app, owner);
        holder.details.setText((row.purpose.isEmpty() ? Words.t(app, row.category) : row.purpose)
                + " · " + Words.t(app, row.rail) + " · " + owner);
        // The review flag wins, expenses show no state and other rows show their kind; an
        // unconfirmed SMS sender overrides all of these below.
        String state = row.review ? Words.t(app, "Needs review") : row.expense() ? "" : Words.t(app, row.kind);
        if (row.source.equals("SMS · unconfirmed sender")) {
            state = Words.t(app, "Check SMS sender");
        }
        holder.date.setText(when + (state.isEmpty() ? "" : " · " + state));
        // The card is announced as one item, so its description joins all four lines.
        holder.container.setContentDescription(holder.name.getText() + ", "
                + holder.amount.getText() + ", " + holder.details.getText() + ", "
                + holder.date.getText());
        holder.container.setOnClickListener(new ClickDispatcher(0, this, row));
        return view;
    }

    public static void editRow(PaymentListAdapter adapter, PaymentRow row, View view) {
        adapter.app.edit(row);
    }

}
