package in.wellefen.app;

import java.time.LocalDate;
import java.time.YearMonth;

import org.json.JSONObject;

final class ExpenseReport$Spec {
        /**
         * Defaults cover the reimbursable report for the whole household with no project filter,
         * from the first of this month to today.
         */
        String mode = "Reimbursable", person = "Household", project = "";
        LocalDate from = YearMonth.now().atDay(1), until = LocalDate.now();

        public ExpenseReport$Spec() {}

        /**
         * A JSON error is rethrown unchecked; dates are stored in ISO form.
         */
        public final String encode() {
            try {
                return new JSONObject().put("mode", mode).put("person", person)
                        .put("project", project).put("from", from.toString())
                        .put("until", until.toString()).toString();
            } catch (Exception error) { throw new IllegalStateException(error); }
        }

        /**
         * Returns null for malformed JSON, a missing key or an unparseable date, so callers must
         * handle null.
         */
        public static ExpenseReport$Spec decode(String value) {
            try {
                JSONObject object = new JSONObject(value);
                ExpenseReport$Spec spec = new ExpenseReport$Spec();
                spec.mode = object.getString("mode"); spec.person = object.getString("person");
                spec.project = object.getString("project");
                spec.from = LocalDate.parse(object.getString("from"));
                spec.until = LocalDate.parse(object.getString("until"));
                return spec;
            } catch (Exception ignored) { return null; }
        }
    }
