/*
 * Turns free-text search into a row filter. The constructor strips date phrases, ISO dates, month
 * names and the first number from the lowercased query and keeps what remains as keywords. matches
 * then tests a row's local date against the half-open range and its paise against the exact
 * amount, and requires every leftover word to appear in the joined row fields. Only the
 * constructor sets the parsed state.
 */
package in.wellefen.app;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Parses a search phrase into an optional date range, an optional amount in paise and the remaining keywords.
final class Recall {
    private String text;
    private LocalDate from, until;
    private Long amount;

    public Recall(String ask, LocalDate today) {
        // Lowercasing with Locale.ROOT keeps keyword matching independent of the device language.
        text = ask.toLowerCase(java.util.Locale.ROOT).trim();
        // Only the first phrase found in this chain is used, so "today last month" gives last
        // month's range and leaves "today" as a keyword. Each range has an exclusive end, so
        // yesterday is [today-1, today).
        if (text.contains("last month")) { period(YearMonth.from(today).minusMonths(1)); text = text.replace("last month", ""); }
        else if (text.contains("this month")) { period(YearMonth.from(today)); text = text.replace("this month", ""); }
        else if (text.contains("yesterday")) { from = today.minusDays(1); until = today; text = text.replace("yesterday", ""); }
        else if (text.contains("today")) { from = today; until = today.plusDays(1); text = text.replace("today", ""); }
        // This runs after relative phrases, so a valid ISO date replaces their range with that
        // single day.
        Matcher isoDate = Pattern.compile("\\b\\d{4}-\\d{2}-\\d{2}\\b").matcher(text);
        if (isoDate.find()) {
            try {
                from = LocalDate.parse(isoDate.group());
                until = from.plusDays(1);
                text = text.replace(isoDate.group(), "");
            } catch (java.time.DateTimeException ignored) {
                // Leave an invalid date as ordinary text rather than silently widening the query.
            }
        }
        String[] months = {"january","february","march","april","may","june","july","august","september","october","november","december"};
        for (int i = 0; i < months.length; i++) {
            // The pattern accepts the full name or its three-letter form, an optional "last" and
            // an optional year from 2000 to 2099. Months are tried in calendar order and the loop
            // stops at the first hit, so the query uses at most one month.
            Matcher m = Pattern.compile("\\b(last\\s+)?(" + months[i] + "|" + months[i].substring(0, 3) + ")(?:\\s+(20\\d{2}))?\\b").matcher(text);
            if (!m.find()) continue;
            YearMonth month = YearMonth.of(m.group(3) == null ? today.getYear() : Integer.parseInt(m.group(3)), i + 1);
            // A "last" month with no year steps back a year unless it is already before the
            // current month. In June, "last june" gives the previous year's June, "last may" gives
            // this year's May, and plain "june" gives this year's June.
            if (m.group(3) == null && m.group(1) != null && !month.isBefore(YearMonth.from(today))) month = month.minusYears(1);
            // The matched span is cut out together with its year, so the year digits cannot later
            // be read as an amount.
            period(month); text = text.substring(0, m.start()) + text.substring(m.end()); break;
        }
        // An optional ₹, rs, rs. or inr prefix, then digits with commas and up to two decimals.
        // The lookarounds skip numbers joined to letters, digits or hyphens.
        Matcher money = Pattern.compile("(?<![\\w-])(?:₹|rs\\.?|inr)?\\s*(\\d[\\d,]*(?:\\.\\d{1,2})?)(?![\\w-])").matcher(text);
        if (money.find()) {
            // For example "rs 1,250.5" gives 1250.5, which becomes 125050 paise. A value too large
            // for a long throws, and the number then stays in the text as a keyword.
            try { amount = new java.math.BigDecimal(money.group(1).replace(",", "")).movePointRight(2).longValueExact(); text = text.substring(0, money.start()) + text.substring(money.end()); }
            catch (ArithmeticException malformed) { /* Ignore a pathological amount rather than raising an exception. */ }
        }
        text = text.trim();
    }

    /**
     * The month runs from its first day up to, but not including, the first day of the next month.
     */
    private void period(YearMonth month) { from = month.atDay(1); until = month.plusMonths(1).atDay(1); }

    public final boolean matches(PaymentRow p) {
        // The epoch millis are read in the system default zone, so a row near midnight can fall on
        // different days when the zone setting changes.
        LocalDate d = java.time.Instant.ofEpochMilli(p.time).atZone(java.time.ZoneId.systemDefault()).toLocalDate();
        if (from != null && (d.isBefore(from) || !d.isBefore(until))) return false;
        if (amount != null && p.paise != amount) return false;
        // The row's ISO date is included, so leftover date text can still match as a keyword.
        String haystack = (p.payee + " " + p.purpose + " " + p.note + " " + p.project + " " + p.category + " " + p.rail + " " + p.owner() + " " + d).toLowerCase(java.util.Locale.ROOT);
        // When nothing is left, split returns one empty token and contains("") is true, so a query
        // with only a date or an amount matches on those alone.
        for (String token : text.split("\\s+")) if (!haystack.contains(token)) return false;
        return true;
    }
}
