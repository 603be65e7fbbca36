/*
 * Builds a monthly spending summary from the ledger: net payments this month and last month,
 * unpaid bills due this month, and a straight-line projection for the whole month. load does all
 * the work in one pass over the payment rows and one bills query. It fills a fresh object whose
 * package-private fields callers read directly, and bill amounts come from the paise column.
 */
package in.wellefen.app;

import android.database.Cursor;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

final class MonthlyInsight {
    YearMonth month;
    long total;
    long previous;
    long unpaid;
    int billCount;
    long projection;

    public MonthlyInsight() {
    }

    public MonthlyInsight(int i) {
    }

    public static MonthlyInsight load(Ledger db, LocalDate today) {
        MonthlyInsight i = new MonthlyInsight();
        i.month = YearMonth.from(today);
        List<PaymentRow> rows = FeatureStore.rows(db);
        // net maps a payment id to its net amount, and a row with no entry adds 0. addExact throws
        // ArithmeticException rather than wrapping if a sum overflows a long.
        Map<Long, Long> net = Finance.net(rows);
        for (PaymentRow row : rows) {
            if (row.inMonth(i.month)) {
                i.total = Math.addExact(i.total, net.getOrDefault(row.id, 0L));
            }
            if (row.inMonth(i.month.minusMonths(1))) {
                i.previous = Math.addExact(i.previous, net.getOrDefault(row.id, 0L));
            }
        }
        // The month bounds are local midnights used as a half-open range, so a bill due exactly at
        // next month's first midnight is left out.
        long start = i.month.atDay(1).atStartOfDay(ZoneId.systemDefault())
                .toInstant().toEpochMilli();
        long end = i.month.plusMonths(1).atDay(1).atStartOfDay(ZoneId.systemDefault())
                .toInstant().toEpochMilli();
        try (Cursor c = db.getReadableDatabase().rawQuery(
                "SELECT paise FROM bills WHERE paid=0 AND due>=? AND due<?",
                new String[]{String.valueOf(start), String.valueOf(end)})) {
            while (c.moveToNext()) {
                i.unpaid = Math.addExact(i.unpaid, c.getLong(0));
                i.billCount++;
            }
        }
        // A negative net total counts as 0. Example: on day 10 of a 30-day month with 5000 spent,
        // the projection is 5000 / 10 * 30 = 15000.
        long monthToDate = Math.max(0L, i.total);
        i.projection = Math.round((double) monthToDate / today.getDayOfMonth()
                * i.month.lengthOfMonth());
        return i;
    }
}
