/*
 * Builds an expense export from ledger payments, either as CSV or as a paged PDF, and writes it to
 * a content URI. A Spec holds the filter (mode, person, project, date range) and round-trips
 * through JSON. select applies that filter to FeatureStore.rows. write then pairs each chosen row
 * with its net amount from Finance.net and its tax metadata from FeatureStore.metadata before
 * emitting either format. Payment times become calendar dates in the device's default time zone
 * throughout.
 */
package in.wellefen.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** Export writer */
final class ExpenseReport {
    public ExpenseReport() {}

    /**
     * The defaults cover the first of the current month through today, for the Household person
     * (which select treats as everyone), in Reimbursable mode, with no project filter.
     */
    static final class Spec {
        String mode = "Reimbursable", person = "Household", project = "";
        LocalDate from = YearMonth.now().atDay(1), until = LocalDate.now();

        public Spec() {}

        /**
         * Dates are written in LocalDate's ISO text form so that decode can parse them back; any
         * failure from JSONObject is rethrown unchecked as IllegalStateException.
         */
        public final String encode() {
            try {
                return new JSONObject().put("mode", mode).put("person", person)
                        .put("project", project).put("from", from.toString())
                        .put("until", until.toString()).toString();
            } catch (Exception error) { throw new IllegalStateException(error); }
        }

        /**
         * This is the inverse of encode. A missing key, a non-string value or an unparsable date
         * returns null instead of throwing, so callers must check for null.
         */
        public static Spec decode(String value) {
            try {
                JSONObject object = new JSONObject(value);
                Spec spec = new Spec();
                spec.mode = object.getString("mode"); spec.person = object.getString("person");
                spec.project = object.getString("project");
                spec.from = LocalDate.parse(object.getString("from"));
                spec.until = LocalDate.parse(object.getString("until"));
                return spec;
            } catch (Exception ignored) { return null; }
        }
    }

    /**
     * Converts the epoch-millisecond time to a local date in the system zone, in yyyy-MM-dd form.
     */
    private static String date(PaymentRow row) {
        return Instant.ofEpochMilli(row.time).atZone(ZoneId.systemDefault()).toLocalDate().toString();
    }

    private static String csv(String value) {
        // A cell whose first non-whitespace character is =, +, @ or - gets a leading apostrophe so
        // spreadsheets show it as text rather than evaluating it; for example -500 becomes '-500.
        // The (?s) flag lets a multi-line value match too.
        String safe = value.matches("(?s)^[\\s]*[=+@-].*") ? "'" + value : value;
        // Every cell is quoted and inner quotes are doubled, so commas, quotes and line breaks
        // stay inside one field; for example a"b becomes "a""b".
        return "\"" + safe.replace("\"", "\"\"") + "\"";
    }

    /**
     * Keeps only expense rows whose local date lies between from and until, both inclusive. It
     * then narrows by person (Household passes every owner), by project compared after
     * Ledger.normalize when a project is set, and by mode. Reimbursable needs the reimbursable
     * flag, Tax tagged needs a tax category other than None, and any other mode adds no further
     * filter.
     */
    public static List<PaymentRow> select(Ledger ledger, Spec spec) {
        List<PaymentRow> output = new ArrayList<>();
        for (PaymentRow row : FeatureStore.rows(ledger)) {
            LocalDate date = Instant.ofEpochMilli(row.time).atZone(ZoneId.systemDefault()).toLocalDate();
            String[] meta = FeatureStore.metadata(ledger, row.id);
            if (!row.expense() || date.isBefore(spec.from) || date.isAfter(spec.until)) continue;
            if (!(spec.person.equals("Household") || row.owner().equals(spec.person))) continue;
            if (!spec.project.isEmpty() && !Ledger.normalize(row.project).equals(Ledger.normalize(spec.project))) continue;
            if (spec.mode.equals("Reimbursable") && !row.reimbursable) continue;
            if (spec.mode.equals("Tax tagged") && meta[0].equals("None")) continue;
            output.add(row);
        }
        return output;
    }

    public static void write(Context context, Uri uri, Ledger ledger, Spec spec, boolean pdf) throws IOException {
        List<PaymentRow> rows = select(ledger, spec);
        // Nets are computed over every ledger row, not just the selected ones, so a refund dated
        // outside the range still lowers the net of a selected expense.
        Map<Long, Long> nets = Finance.net(FeatureStore.rows(ledger));
        // Mode "wt" truncates the destination, so a shorter report leaves no bytes of an older
        // file behind. The stream is closed on every exit path, including the CSV return.
        try (OutputStream output = context.getContentResolver().openOutputStream(uri, "wt")) {
            // A content provider may hand back no stream; that case surfaces as an IOException
            // with a user-facing message.
            if (output == null) throw new IOException("Choose a destination");
            if (!pdf) {
                // The CSV uses UTF-8 with CRLF line endings. Gross is the recorded amount and Net
                // is the amount after refunds; both are formatted by InboxActivity.plain.
                output.write("Date,Payee,Gross INR,Net INR,Category,Person,Project,Tax tag,GSTIN,Reimbursable\r\n".getBytes(StandardCharsets.UTF_8));
                for (PaymentRow row : rows) {
                    String[] meta = FeatureStore.metadata(ledger, row.id);
                    String[] cells = {
                            date(row), row.payee, InboxActivity.plain(row.paise),
                            InboxActivity.plain(nets.getOrDefault(row.id, 0L)),
                            row.category, row.owner(), row.project, meta[0], meta[1],
                            row.reimbursable ? "Yes" : "No"
                    };
                    List<String> escaped = new ArrayList<>();
                    for (String cell : cells) escaped.add(csv(cell));
                    output.write((String.join(",", escaped) + "\r\n").getBytes(StandardCharsets.UTF_8));
                }
                return;
            }

            List<String> lines = new ArrayList<>();
            lines.add("WelleFen · " + spec.mode);
            lines.add(spec.from + " to " + spec.until + " · " + spec.person);
            if (!spec.project.isEmpty()) lines.add("Project · " + spec.project);
            long total = 0;
            for (PaymentRow row : rows) {
                // addExact throws ArithmeticException rather than silently wrapping if the running
                // total overflows a long.
                long net = nets.getOrDefault(row.id, 0L); total = Math.addExact(total, net);
                String[] meta = FeatureStore.metadata(ledger, row.id);
                lines.add(date(row) + "   " + row.payee + "   " + InboxActivity.money(net));
                lines.add("  " + row.category + " · " + row.owner() + " · Project " + row.project + " · Tax " + meta[0]);
                if (!meta[1].isEmpty()) lines.add("  GSTIN " + meta[1]);
            }
            lines.add(rows.size() + " items · Net total " + InboxActivity.money(total));
            lines.add("User-entered tags support record keeping. Verify each item against its receipt.");
            PdfDocument document = new PdfDocument();
            try {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setTextSize(11); paint.setColor(Color.BLACK);
                // Pages are 595 by 842 points. Text starts at y 45 with 19-point spacing and 39
                // lines per page, so the last line lands at 45 + 38 × 19 = 767, clear of the
                // footer at 815.
                int y = 45, page = 0; Canvas canvas = null; PdfDocument.Page pageView = null; List<String> wrapped = new ArrayList<>();
                for (String line : lines) {
                    while (line.length() > 0) {
                        // breakText counts how many characters fit in 515 points, which is the
                        // page width minus 40-point margins on each side. Each line is chopped
                        // into successive pieces until nothing remains, and forcing a count of 1
                        // stops an endless loop when not even one character fits.
                        int count = paint.breakText(line, true, 515, null);
                        if (count <= 0) count = 1;
                        wrapped.add(line.substring(0, count));
                        line = line.substring(count);
                    }
                }
                lines = wrapped;
                for (int index = 0; index < lines.size(); index++) {
                    // A page starts at index 0, 39, 78 and so on. Before every page after the
                    // first, the previous page gets its footer and is finished.
                    if (index % 39 == 0) {
                        if (canvas != null) {
                            canvas.drawText("WelleFen · page " + page, 40, 815, paint);
                            document.finishPage(pageView);
                        }
                        pageView = document.startPage(new PdfDocument.PageInfo.Builder(595, 842, ++page).create());
                        canvas = pageView.getCanvas();
                        y = 45;
                    }
                    canvas.drawText(lines.get(index), 40, y, paint); y += 19;
                }
                // The loop leaves the last page open, so it gets its footer and is finished here
                // before the document is written.
                if (canvas != null) {
                    canvas.drawText("WelleFen · page " + page, 40, 815, paint);
                    document.finishPage(pageView);
                }
                document.writeTo(output);
            } finally {
                // close releases the document even when drawing or writing throws.
                document.close();
            }
        }
    }
}
