/*
 * Maps statement text onto `ImportFiles.StatementRow` objects using a column mapping. Each line is
 * split according to its layout and passed through an optional status filter. The code then reads
 * its date, description, amount and direction, which `amountMode` selects, plus an optional
 * payment method and reference. Lines that fail to parse, or that carry no direction or
 * description, are skipped quietly. Only exceeding the row limit stops the whole import.
 */
package in.wellefen.app;

import java.math.BigDecimal;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class StatementImport {
    /**
     * The position in this array is the value map receives as amountMode, which picks how amount
     * and direction are read.
     */
    static final String[] MODES = {"Separate debit and credit columns", "Amount and direction column", "Signed amount · negative is debit", "Signed amount · positive is debit"};
    public StatementImport() {
    }

    /**
     * Layout 0 splits on runs of two or more spaces after trimming, 1 uses CSV parsing, 2 splits
     * on tabs and any other value splits on pipes. The limit of -1 keeps trailing empty fields.
     */
    public static List<String> fields(String line, int layout) {
        if (layout == 1) return ImportFiles.csv(line);
        String source = layout == 0 ? line.trim() : line.replace("\r", "");
        String[] columns = source.split(layout == 0 ? " {2,}" : layout == 2 ? "\t" : "\\|", -1);
        return Arrays.asList(columns);
    }

    /**
     * In `mapping`, index 0 is the layout and every other index holds a 1-based column number,
     * with 0 meaning the column is unused. Index 9, when present, names the payment-method column.
     */
    public static List<ImportFiles.StatementRow> map(String content, int[] mapping, int amountMode) {
        int layout = mapping[0], dateColumn = mapping[1], descriptionColumn = mapping[2],
                debitColumn = mapping[3], creditColumn = mapping[4], amountColumn = mapping[5],
                directionColumn = mapping[6], statusColumn = mapping[7], referenceColumn = mapping[8];
        int requiredColumnCount = 0;
        // The loop starts at 1, so the layout itself is not range-checked. The largest column
        // number becomes the padding width, so lookups of short lines return an empty string
        // instead of going out of range.
        for (int requiredIndex = 1; requiredIndex < mapping.length; requiredIndex++) {
            int requiredColumn = mapping[requiredIndex];
            if (requiredColumn < 0 || requiredColumn > 50) throw new IllegalArgumentException("Check column numbers");
            requiredColumnCount = Math.max(requiredColumnCount, requiredColumn);
        }
        // The date and description columns are always required. Mode 0 needs a debit or a credit
        // column, modes 1 to 3 need an amount column, and mode 1 also needs a direction column.
        if (dateColumn < 1 || descriptionColumn < 1 || amountMode < 0 || amountMode > 3 || (amountMode == 0 && debitColumn == 0 && creditColumn == 0) || (amountMode != 0 && amountColumn == 0) || (amountMode == 1 && directionColumn == 0)) {
            throw new IllegalArgumentException("Choose the required amount and direction columns");
        }
        List<ImportFiles.StatementRow> rows = new ArrayList<>();
        Map<String, Integer> identicalRows = new HashMap<>();
        for (String line : content.split("\n")) {
            List<String> source = fields(line, layout);
            List<String> columns = new ArrayList<>(source);
            while (columns.size() < requiredColumnCount) columns.add("");
            try {
                // An empty status counts as success, so only statuses that are present but not on
                // the list drop a row.
                if (statusColumn > 0 && !isSuccessStatus(columns.get(statusColumn - 1))) continue;
                LocalDate date = ImportFiles.date(columns.get(dateColumn - 1));
                long paise;
                String kind = "Income";
                if (amountMode == 0) {
                    long debit = debitColumn == 0 ? 0 : ImportFiles.statementAmount(columns.get(debitColumn - 1));
                    long credit = creditColumn == 0 ? 0 : ImportFiles.statementAmount(columns.get(creditColumn - 1));
                    // A row is used only when exactly one side is positive. Rows with both sides
                    // positive, or with neither, are skipped.
                    if ((debit > 0) == (credit > 0)) continue;
                    paise = Math.max(debit, credit);
                    if (debit > 0) kind = "Expense";
                } else {
                    // Currency markers and commas are removed without regard to case, and
                    // parentheses then mean a negative amount. For example, `(Rs. 1,250.50)`
                    // becomes `-1250.50`.
                    String rawAmount = columns.get(amountColumn - 1).trim().replaceAll("(?i)(INR|Rs\\.?|₹|,)", "").trim();
                    if (rawAmount.startsWith("(") && rawAmount.endsWith(")")) rawAmount = "-" + rawAmount.substring(1, rawAmount.length() - 1);
                    BigDecimal value = new BigDecimal(rawAmount);
                    if (value.signum() == 0) continue;
                    // Only the absolute value is passed on; the sign is used below to decide the
                    // direction.
                    paise = InboxActivity.amount(value.abs().toPlainString());
                    if (amountMode == 1) {
                        // Dots are removed before matching, so `Dr.` matches `dr`. Any direction
                        // not on these lists skips the row.
                        String direction = columns.get(directionColumn - 1).trim().toLowerCase(Locale.ROOT).replaceAll("[.]", "");
                        if (Arrays.asList("debit", "dr", "paid", "sent", "payment", "money sent", "spent", "withdrawal", "debited", "डेबिट", "निकासी").contains(direction)) kind = "Expense";
                        else if (Arrays.asList("credit", "cr", "received", "deposit", "credited", "money received", "जमा", "क्रेडिट").contains(direction)) kind = "Income";
                        else if (Arrays.asList("refund", "reversal", "refunded").contains(direction)) kind = "Refund";
                        else continue;
                    }
                    else if (amountMode == 2) { if (value.signum() < 0) kind = "Expense"; }
                    else { if (value.signum() > 0) kind = "Expense"; }
                }
                String description = columns.get(descriptionColumn - 1).trim();
                if (description.isEmpty()) continue;
                ImportFiles.StatementRow row = new ImportFiles.StatementRow();
                row.date = date; row.paise = paise; row.description = description; row.kind = kind;
                // Optional payment method column (mapping[9]) sets the rail when it is recognised.
                if (mapping.length > 9 && mapping[9] > 0) {
                    // Everything except the letters a to z is stripped. For example, `Credit Card`
                    // becomes `creditcard`, while an unrecognised method leaves `rail` unset.
                    String method = columns.get(mapping[9] - 1).trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "");
                    if (method.equals("upi")) { row.rail = "UPI"; row.methodIdentified = true; }
                    else if (method.equals("creditcard")) { row.rail = "Credit card"; row.methodIdentified = true; }
                    else if (method.equals("debitcard")) { row.rail = "Debit card"; row.methodIdentified = true; }
                    else if (Arrays.asList("netbanking", "internetbanking").contains(method)) { row.rail = "Netbanking"; row.methodIdentified = true; }
                    else if (Arrays.asList("neft", "imps", "rtgs", "banktransfer").contains(method)) { row.rail = "Bank transfer"; row.methodIdentified = true; }
                }
                row.reference = referenceColumn == 0 ? "" : columns.get(referenceColumn - 1).trim();
                String base = date + "|" + paise + "|" + kind + "|" + description + (row.reference.isEmpty() ? "" : "|" + row.reference);
                // `merge` counts how often the same base text has occurred, so two identical lines
                // hash `...|1` and `...|2` and get distinct keys.
                row.key = Ledger.hash(base + "|" + identicalRows.merge(base, 1, (previous, increment) -> previous + increment));
                rows.add(row);
                // The check comes after adding, so the 10,001st kept row triggers it.
                if (rows.size() > 10000) throw new IllegalArgumentException("Split statements into at most 10000 rows");
            } catch (NumberFormatException | DateTimeException ignored) {
                // Rows that fail to parse are skipped.
            } catch (IllegalArgumentException ex) {
                // Only the row-limit error is thrown again; any other `IllegalArgumentException`
                // just skips the line.
                if (ex.getMessage() != null && ex.getMessage().startsWith("Split statements")) throw ex;
            }
        }
        return rows;
    }

    /**
     * Matches the trimmed, lower-cased status exactly against the success words. A blank value
     * counts as success.
     */
    private static boolean isSuccessStatus(String value) {
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return normalized.isEmpty() || Arrays.asList("success", "successful", "completed", "complete", "paid", "settled", "processed", "सफल", "पूर्ण").contains(normalized);
    }
}
