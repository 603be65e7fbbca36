/*
 * Holds one ledger payment read from a cursor whose columns must come in the fixed order used by
 * from, with integer flags stored as 1 for true. Helpers classify the row, test its month in the
 * device time zone, name its owner and give the id of the split group it belongs to.
 */
package in.wellefen.app;

import android.database.Cursor;

import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.Arrays;

final class PaymentRow {
	long id; long paise; long time; String payee; String rail; String category;
	String suggestion; boolean review; String note; String project;
	boolean reimbursable; String reference; String funding; String kind; String purpose;
	String body; String account; long refundOf; long splitOf; String member; String source;
	boolean issuer;

	public PaymentRow() {}

	public PaymentRow(int unused) {}

	public static PaymentRow from(Cursor row) {
		PaymentRow value = new PaymentRow();
		value.id = row.getLong(0); value.paise = row.getLong(1); value.time = row.getLong(2);
		value.payee = row.getString(3); value.rail = row.getString(4); value.category = row.getString(5);
		value.suggestion = row.getString(6); value.review = row.getInt(7) == 1;
		value.note = row.getString(8); value.project = row.getString(9);
		value.reimbursable = row.getInt(10) == 1; value.reference = row.getString(11);
		value.funding = row.getString(12); value.kind = row.getString(13);
		value.purpose = row.getString(14); value.body = row.getString(15);
		value.account = row.getString(16); value.refundOf = row.getLong(17);
		value.splitOf = row.getLong(18); value.member = row.getString(19);
		value.issuer = row.getInt(20) == 1; value.source = row.getString(21);
		return value;
	}
	public boolean expense() {
		// Only kind Expense counts, and even then categories such as Income, Refund or Transfer
		// are excluded.
		return kind.equals("Expense") && !Arrays.asList("Not a payment",
				"Income", "Refund", "Transfer", "Card repayment", "Wallet top-up").contains(category);
	}
	public boolean inMonth(YearMonth month) {
		return YearMonth.from(Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault())).equals(month);
	}
	public String owner() {
		return member.isEmpty() ? "Me" : member;
	}
	/**
	 * Example: a split part with splitOf 42 returns 42, while an unsplit row with splitOf 0
	 * returns its own id.
	 */
	public long family() { return splitOf == 0 ? id : splitOf; }
}
