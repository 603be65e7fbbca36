/*
 * Turns a free-text Indian payment alert into a Payment record: the amount in paise, reference,
 * payee, rail, funding source, masked account, kind and suggested category. parse first normalizes
 * the message and cuts off any trailing safety warning. It then rejects OTP, failure, promotional,
 * request and future-tense texts and classifies the message as debit, credit or refund from verbs
 * and Dr/Cr markers. The amount comes from firstSpendAmount, which passes over numbers labelled as
 * balances or limits. Payee, reference and account each come from an ordered chain of regex
 * fallbacks. The other public screens reuse the same static patterns, and the class holds no
 * mutable state.
 */
package in.wellefen.app;

import java.math.BigDecimal;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracts a deterministic payment record from an alert without inference.
 */
public final class AlertParser {
  /**
   * Every non-empty suggestion that parse sets is one of these labels, whether it comes from
   * categoryFor or from a non-expense kind.
   */
  public static final String[] CATEGORIES = {"Uncategorized", "Rent", "Groceries", "Dining",
      "Fuel", "Transport", "Shopping", "Bills", "EMI", "Education", "Fees", "Health",
      "Insurance", "Entertainment", "Investments", "Office supplies", "Personal", "Transfer",
      "Card repayment", "Wallet top-up", "Refund", "Income", "Cash", "Other", "Not a payment"};

  /**
   * purposeFor renames four categories to Dinner, Cab, School and Medicine, which appear in this
   * list.
   */
  public static final String[] PURPOSES = {"Rent", "Groceries", "Dinner", "Fuel", "Cab",
      "Shopping", "EMI", "Fees", "School", "Bill", "Medicine", "Insurance", "Reimbursable",
      "Personal", "Client"};

  /**
   * Accepts Indian digit grouping such as 1,23,456 or plain digits, with one or two decimals. The
   * trailing lookahead rejects a partial read of a longer number, so "Rs 1,234.567" yields no
   * match instead of 1,234.56.
   */
  private static final Pattern RUPEE = Pattern.compile(
      "(?i)(?<![A-Za-z])(?:₹|INR|Rs\\.?|Rupees?)\\s*:?\\s*"
      + "([0-9]{1,3}(?:,[0-9]{2,3})+|[0-9]+)(?:\\.([0-9]{1,2}))?"
      + "(?!\\d|,\\d|\\.\\d)");

  // Account-style alerts often omit the rupee symbol on the spend amount.
  private static final Pattern DEBITED_BY = Pattern.compile("(?i)\\b(?:debited|spent|charged"
      + "|withdrawn|paid)\\s+by\\s+([0-9]{1,3}(?:,[0-9]{2,3})+|[0-9]+)(?:\\.([0-9]{1,2}))?"
      + "(?![\\d])");

  /**
   * It is applied with matches() to at most 48 characters before a candidate, so the window must
   * end in a balance or limit word plus an optional "is/of" and ":" or "=". For example, "Avl Bal:
   * Rs 5,000" is skipped.
   */
  private static final Pattern BALANCE_BEFORE = java.util.regex.Pattern
          .compile("(?is).*(?:bal(?:ance)?|limit|outstanding|reward|cashback|avl)\\s*(?:is|of)?\\s*[:=]?\\s*$");

  private static int startOf(Candidate x) {
    return x.start;
  }

  /**
   * Holds the start and end offsets of one amount match in the message, plus its value in paise.
   */
  static final class Candidate {
    int start;
    int end;
    long paise;
  }

  /**
   * The value after a payee label is taken lazily and ends at ; | a newline, a period, end of
   * text, or a following token such as "on 12", Ref, UTR, UPI, Avl, Bal or VPA.
   */
  private static final Pattern NAMED = java.util.regex.Pattern.compile("(?i)\\b"
      + "(?:merchant(?: name)?|payee(?: name)?|beneficiary(?: name)?"
      + "|recipient(?: name)?|paid to)\\s*[:=–-]\\s*(.+?)(?=\\s*(?:[;|\\n]|\\.|"
      + "\\s+(?:on\\s+\\d|ref(?:no)?\\b|utr\\b|rrn\\b|upi\\b|avl\\b|bal\\b|vpa\\b))|$)");

  /**
   * Same stopping rule as NAMED, but it is keyed on prepositions and also stops before via, thru,
   * through and using.
   */
  private static final Pattern INLINE = java.util.regex.Pattern.compile("(?i)\\b"
      + "(?:to|at|towards|trf to|paid to)\\s+(.+?)(?=\\s*(?:[;|\\n]|\\.|"
      + "\\s+(?:on\\s+\\d|ref(?:no)?\\b|utr\\b|rrn\\b|avl\\b|bal\\b|via\\b|thru\\b|through\\b|using\\b))|$)");
  private static final Pattern VPA = java.util.regex.Pattern.compile("(?i)(?<![\\w.+-])"
      + "([a-z0-9][a-z0-9._+-]{1,63}@[a-z][a-z0-9]{1,23})(?![\\w@]|\\.[a-z0-9])");
  /**
   * For "UPI/DR/123456789012/SHOP", group 1 is the 10 to 16 digit number and group 2 is the next
   * slash-free segment.
   */
  private static final Pattern UPI_PATH = java.util.regex.Pattern.compile("(?i)\\bUPI\\s*/\\s*"
      + "(?:(?:DR|CR|P2M|P2P)\\s*/\\s*)?(\\d{10,16})\\s*/\\s*([^/;|\\n]+)");
  /**
   * Group 1 is 6 to 35 letters or digits after a reference label. Matching ignores case, so parse
   * upper-cases the result. A bare "UPI" counts as a label only before a colon.
   */
  private static final Pattern REF = java.util.regex.Pattern.compile("(?i)\\b"
      + "(?:UPI\\s*(?:Ref(?:erence)?|RRN|Txn(?:\\s*ID)?)|Ref(?:erence)?"
      + "(?:\\s*(?:No|ID))?|Txn(?:\\s*(?:No|ID))?|Transaction\\s*(?:No|ID)|UTR|RRN"
      + "|UPI(?=\\s*:))\\s*[.:#\\- ]*([A-Z0-9]{6,35})\\b");

  /**
   * Group 1 is an optional x or * mask followed by 3 to 20 digits, as in "A/c XX1234" or "card
   * ending in 5678".
   */
  private static final Pattern ACCOUNT = java.util.regex.Pattern.compile("(?i)\\b"
      + "(?:a\\s*/\\s*c|ac(?:ct|count)?|card)\\s*(?:no\\.?|number)?\\s*"
      + "[:#.-]?\\s*(?:ending(?:\\s+(?:in|with))?\\s*)?(?:with\\s*)?([x*]{0,32}\\d{3,20})(?!\\d)");

  /**
   * In parse, any hit rejects the message whatever verbs it also contains.
   */
  private static final Pattern HARD_SKIP = java.util.regex.Pattern.compile(
      "(?i)\\b(?:otp|one[\\s-]?time password|declined|failed|unsuccessful)\\b");

  /**
   * In parse, these words reject a message only when no debit, credit or refund wording was found.
   */
  private static final Pattern SOFT_SKIP = java.util.regex.Pattern.compile(
      "(?i)\\b(?:due|scheduled|mandate|pending|attempted)\\b");

  /**
   * In parse, a hit rejects the message unless a past-tense movement verb not preceded by "be "
   * also appears.
   */
  private static final Pattern FUTURE = java.util.regex.Pattern.compile(
      "(?i)(?:(?:will|shall|would|may|to)\\s+be\\s+(?:debited|credited|refunded|charged)"
      + "|debit scheduled|debit due|refund initiated|refund requested)");

  private static final Pattern PROMO = java.util.regex.Pattern.compile(
      "(?i)\\b(?:promo(?:tional)? code|coupon|voucher|offer valid|shop now"
      + "|pre-approved|claim your reward|reward points)\\b");

  private static final Pattern REQUEST = java.util.regex.Pattern.compile(
      "(?i)\\b(?:payment reminder|please pay|pay now|request to pay|payment request"
      + "|kindly pay|approve (?:this|the) request)\\b");

  private AlertParser() {}

  /**
   * Expects lower-cased text. Explicit card wording wins over the rail, and bank rails or account
   * wording give "Bank account".
   */
  private static String funding(String l, String rail) {
    if (l.matches(".*\\bcredit\\s*card\\b.*")) {
      return "Credit card";
    }
    if (l.matches(".*\\bdebit\\s*card\\b.*")) {
      return "Debit card";
    }
    return rail.equals("Bank transfer") || rail.equals("Netbanking") || rail.equals("UPI")
        || l.matches(".*\\b(?:a/c|acct|account)\\b.*") ? "Bank account"
        : "Source unspecified";
  }

  /**
   * l must be non-null. The result is true when parse found an account or reference, or when the
   * text names a bank account or card.
   */
  public static boolean isFinancial(Payment p, String l) {
    if (p == null) {
      return false;
    }
    String lower = l.toLowerCase(Locale.ROOT);
    return !p.account.isEmpty() || !p.reference.isEmpty()
        || lower.matches("(?s).*\\b(?:bank account|credit\\s*card|debit\\s*card)\\b.*");
  }

  private static String account(String text) {
    java.util.regex.Matcher accountMatch = ACCOUNT.matcher(text);
    if (accountMatch.find()) {
      String a = accountMatch.group(1);
      // An unmasked number of five or more digits keeps only its last four, so "123456789" becomes
      // "XX6789". Masked values such as "XX1234" are returned unchanged.
      return a.matches("[0-9]{5,}") ? "XX" + a.substring(a.length() - 4) : a;
    }
    java.util.regex.Matcher m = java.util.regex.Pattern
        .compile("(?i)\\bEquitas\\s*[-–]\\s*([x*]*\\d{4})\\b").matcher(text);
    // This bank-specific hyphen form is tried only when ACCOUNT finds nothing, and the method
    // returns "" when neither matches.
    return m.find() ? m.group(1) : "";
  }

  /** Searches only explicit transaction-date labels, not balance/as-of timestamps. */
  public static LocalDate alertDate(String text) {
    // Normalizing first lets dates written in non-ASCII digits parse.
    String value = normalizeMessage(text);
    java.util.regex.Matcher iso = java.util.regex.Pattern
            .compile("(?i)\\b(?:dt|on(?: date)?|dated)\\s*[:.-]?\\s*(\\d{4}-\\d{2}-\\d{2})\\b")
            .matcher(value);
    // An ISO date after a label is tried first. If it is invalid, the method returns null without
    // trying the other forms.
    if (iso.find()) {
      try { return LocalDate.parse(iso.group(1)); }
      catch (DateTimeException ignored) { return null; }
    }
    // Also accepts "5/3/24", "05-03-2024", "5 Jan 24" and "05Jan2024". The numeric forms always
    // have two separators.
    java.util.regex.Matcher label = java.util.regex.Pattern
            .compile("(?i)\\b(?:dt|on(?: date)?|dated)\\s+(\\d{1,2}(?:[/-]\\d{1,2}[/-]|[ -]?[A-Za-z]{3}[ -]?)\\d{2}(?:\\d{2})?)\\b")
            .matcher(value);
    if (!label.find()) return null;
    String s = label.group(1);
    boolean hasMonthName = s.matches(".*[A-Za-z].*");
    String compact = s.replaceAll("[-/ ]", "");
    // For month names, a compact length of 7 or less means a two-digit year: "5Jan24" has 6
    // characters and "05Jan24" has 7, while "5Jan2024" has 8 and uses uuuu.
    String pattern = hasMonthName ? (compact.length() <= 7 ? "dMMMyy" : "dMMMuuuu")
            : (compact.length() == 6 ? "ddMMyy" : "ddMMuuuu");
    // Numeric parts are zero-padded so the fixed-width patterns apply. For example, "5/3/24"
    // becomes "050324" and is parsed with ddMMyy.
    if (!hasMonthName) {
      String[] unitParts = s.split("[/-]");
      compact = (unitParts[0].length() == 1 ? "0" : "") + unitParts[0]
              + (unitParts[1].length() == 1 ? "0" : "") + unitParts[1] + unitParts[2];
      pattern = unitParts[2].length() == 2 ? "ddMMyy" : "ddMMuuuu";
    }
    try {
      // Case-insensitive English parsing accepts "JAN" or "jan". An unparseable value such as
      // "32/01/24" gives null.
      return LocalDate.parse(compact, new DateTimeFormatterBuilder()
              .parseCaseInsensitive().appendPattern(pattern).toFormatter(Locale.ENGLISH));
    } catch (DateTimeException ignored) { return null; }
  }

  /** Offline merchant rules matched against the payee and message text. */
  public static String categoryFor(String payee, String message) {
    // Payee and message are searched together. Rules are tried in order and the first hit wins, so
    // "swiggy instamart groceries" is Dining, not Groceries.
    String s = ((payee == null ? "" : payee) + " " + message).toLowerCase(Locale.ROOT);
    // A message mentioning prime video never becomes Rent and can reach the Entertainment rule
    // instead.
    if (!s.contains("prime video") && s.matches(".*\\b(rent|house rent|landlord)\\b.*")) return "Rent";
    if (s.matches(".*\\b(stationery)\\b.*")) return "Office supplies";
    if (s.matches(".*\\b(petrol|diesel|fuel|hpcl|bpcl|iocl|indian oil|nayara)\\b.*")) return "Fuel";
    if (s.matches(".*\\b(zomato|swiggy|restaurant|cafe|starbucks|bakery)\\b.*")) return "Dining";
    if (s.matches(".*\\b(dmart|blinkit|zepto|bigbasket|grocer|groceries|groc|hypermarket|supermarket)\\b.*")) return "Groceries";
    if (s.matches(".*\\b(uber|ola|rapido|irctc|metro|redbus)\\b.*")) return "Transport";
    if (s.matches(".*\\b(emi|nach)\\b.*")) return "EMI";
    if (s.matches(".*\\b(school|college|university|tuition)\\b.*")) return "Education";
    if (s.matches(".*\\b(electricity|water bill|gas bill|recharge|airtel|jio|bsnl)\\b.*")) return "Bills";
    if (s.matches(".*\\b(pharmacy|hospital|apollo|medicine)\\b.*")) return "Health";
    if (s.matches(".*\\b(lic|insurance|policy bazaar|acko)\\b.*")) return "Insurance";
    if (s.matches(".*\\b(groww|zerodha|mutual fund|sip)\\b.*")) return "Investments";
    if (s.matches(".*\\b(amazon|flipkart|myntra|meesho)\\b.*")) return "Shopping";
    if (s.matches(".*\\b(netflix|prime video|hotstar|bookmyshow)\\b.*")) return "Entertainment";
    // An empty result means no rule matched.
    return "";
  }

  public static String clean(String raw) {
    if (raw == null) {
      return "";
    }
    // Strips a leading "VPA"/"UPI ID" label and stray leading or trailing punctuation.
    String value = raw.trim()
        .replaceFirst("(?i)^(?:VPA|UPI ID)\\s*[:=]?\\s+", "")
        .replaceAll("^[,.:* ]+|[., ]+$", "").trim();
    // Rejects values over 64 characters, links, and anything without a letter, such as a bare
    // number.
    if (value.length() > 64 || value.contains("://")
        || !value.matches("(?s).*\\p{L}.*")) {
      return "";
    }
    // Rejects account or card phrases like "your A/c XX1234" and bare rail or generic words like
    // "UPI" or "payment", which are not payees.
    if (value.matches("(?i)(?:your |the )?(?:a/c|acct|account|(?:(?:credit|debit) )?"
        + "card)\\b.*")
        || value.matches("(?i)(?:UPI|NEFT|IMPS|RTGS|bank|merchant|payment"
        + "|transaction|VPA)[ .:/-]*")) {
      return "";
    }
    return value;
  }

  private static void collect(String s, Pattern p, List<Candidate> out) {
    Matcher m = p.matcher(s);
    while (m.find()) {
      try {
        String whole = m.group(1).replace(",", "");
        // Both amount patterns have two groups, and a missing fraction counts as zero.
        String frac = m.groupCount() >= 2 && m.group(2) != null ? m.group(2) : "0";
        // A single decimal is tens of paise, so ".5" means 50 paise.
        if (frac.length() == 1) {
          frac += "0";
        }
        Candidate c = new Candidate();
        c.start = m.start();
        c.end = m.end();
        // For example, "1,234.5" becomes "1234.50", which gives 123450 paise. longValueExact
        // throws on overflow.
        c.paise = new BigDecimal(whole + "." + frac)
            .movePointRight(2).longValueExact();
        out.add(c);
      } catch (ArithmeticException | NumberFormatException ignored) {
        // Ignore an overflow instead of truncating an amount.
      }
    }
  }

  public static Long firstSpendAmount(String message) {
    List<Candidate> candidates = new ArrayList<>();
    collect(message, RUPEE, candidates);
    collect(message, DEBITED_BY, candidates);
    // The two patterns append their matches separately, so sorting by offset makes the earliest
    // qualifying amount win.
    candidates.sort(Comparator.comparingInt(AlertParser::startOf));
    for (Candidate candidate : candidates) {
      // The look-back window is clamped at zero for amounts near the start of the message.
      int window = Math.max(0, candidate.start - 48);
      if (BALANCE_BEFORE.matcher(message.substring(window, candidate.start)).matches()) {
        continue;
      }
      // Up to 40 following characters are checked, so "Rs 12,000 is available balance" or "INR 500
      // limit" is skipped.
      String after = message.substring(candidate.end, Math.min(message.length(), candidate.end + 40));
      if (after.matches("(?is)^\\s*(?:is\\s+)?(?:available\\s+|avl\\s+)?"
          + "(?:balance|limit)\\b.*")) {
        continue;
      }
      return candidate.paise;
    }
    // Null means every amount was a balance or limit, or none was found.
    return null;
  }

  /**
   * Fallback order: labelled payee, then "from" sender for credits, then card-mask colon form,
   * then inline preposition, then UPI path segment, then bare handle. When merchantIsPayee is
   * true, u must already hold a successful find.
   */
  private static String firstPayee(String m, Matcher u, boolean merchantIsPayee, boolean isCredit) {
    String named = named(NAMED, m);
    named = clean(named);
    if (named.isEmpty() && isCredit) {
      Matcher sender = Pattern
          .compile("(?i)\\bfrom\\s+(.+?)(?=\\s*(?:[;|\\n.]|$)|\\s+(?:on\\s+\\d|ref\\b|via\\b|bal\\b))")
          .matcher(m);
      if (sender.find()) {
        named = clean(sender.group(1));
      }
    }
    if (named.isEmpty()) {
      // "<card type> <mask>: <merchant> on dd-MMM-yy"
      Matcher cm = Pattern.compile("(?i)\\b(?:credit\\s*card|debit\\s*card|card)\\s+[x*\\d]+\\s*:"
          + "\\s*(.+?)(?=\\s+on\\s+\\d|[;|\\n]|$)").matcher(m);
      if (cm.find()) {
        named = clean(cm.group(1));
      }
    }
    if (named.isEmpty()) {
      named = clean(named(INLINE, m));
    }
    if (named.isEmpty() && merchantIsPayee) {
      named = clean(u.group(2));
    }
    if (named.isEmpty()) {
      Matcher bare = VPA.matcher(m);
      if (bare.find()) {
        // A bare handle is returned as matched, without clean.
        return bare.group(1);
      }
    }
    return named;
  }

  private static boolean matches(String s, String regex) {
    return s.matches(regex);
  }

  private static String named(Pattern pattern, String message) {
    Matcher matcher = pattern.matcher(message);
    // Keeps scanning so that a rejected first hit, such as "to your A/c", does not hide a later
    // valid one.
    while (matcher.find()) {
      String value = clean(matcher.group(1));
      if (!value.isEmpty()) {
        return value;
      }
    }
    return "";
  }

  /**
   * Maps decimal digits of any script to ASCII digits, regional rupee words before an amount to
   * the rupee sign, strips invisible format characters and collapses horizontal whitespace.
   */
  public static String normalizeMessage(String message) {
    if (message == null) return "";
    StringBuilder out = new StringBuilder(message.length());
    for (int i = 0; i < message.length(); i++) {
      char c = message.charAt(i);
      // Character.digit maps any Unicode decimal digit, so a Devanagari five becomes '5'.
      int digit = Character.digit(c, 10);
      out.append(digit >= 0 ? (char)('0' + digit) : c);
    }
    // Regional rupee words become ₹ only when digits follow, which lets RUPEE recognise the
    // amount.
    return out.toString()
            .replaceAll("(?:रुपये|रुपया|रु\\.?|টাকা|রু\\.?|ರೂಪಾಯಿ|ರೂ\\.?|ரூபாய்|ரூ\\.?"
                    + "|\u0c30\u0c42\u0c2a\u0c3e\u0c2f\u0c32\u0c41|రూ\\.?|રૂપિયા|રૂ\\.?|രൂപ|രൂ\\.?|ଟଙ୍କା|ରୁ\\.?|ਰੁਪਏ|ਰੁ\\.?)\\s*(?=[0-9])", "₹")
            .replaceAll("[\\u200B-\\u200F\\u202A-\\u202E\\u2066-\\u2069]", "")
            .replace('\r', '\n')
            .replaceAll("[\\p{Zs}\\t]+", " ").trim();
  }

  public static Payment parse(String message) {
    if (message == null) return null;
    String normalized = normalizeMessage(message);
    // body flattens newlines for the keyword checks on l, while extraction patterns later run on
    // normalized.
    String body = principalMessage(normalized).replaceAll("\\s+", " "), l = body.toLowerCase(Locale.ROOT);
    // The lookbehind stops "will be debited" from counting. A separate past-tense verb lets a
    // FUTURE phrase through.
    boolean strongDebitVerb = Pattern.compile("(?i)(?<!be )\\b(?:debited|credited|spent|charged|withdrawn|refunded)\\b").matcher(l).find();
    if (normalized.isEmpty() || l.matches(".*(?:converted to emi|emi conversion|statement (?:is )?(?:ready|generated)|bill generated).*")
            || l.matches(".*\\b(?:use (?:the )?code|credited to your cart|at checkout|place your refund request|loyalty points|offer valid)\\b.*")
            || HARD_SKIP.matcher(l).find() || PROMO.matcher(l).find()
            || REQUEST.matcher(l).find() || (FUTURE.matcher(l).find() && !strongDebitVerb)) return null;
    // && binds tighter than ||, so the ACCOUNT test only pairs with the "dr" marker.
    boolean debit = l.matches(".*\\b(debited|spent|paid|sent|withdrawn|purchased|charged|has a debit)\\b.*")
            || l.matches(".*\\b(?:a/c|acct|account)\\s+[x*\\d]+\\s+dr\\.?.*") || l.matches(".*(?:\\bcard\\b.*\\bused\\b|\\bused\\b.*\\bcard\\b).*")
            || l.matches(".*\\bupi\\s*/\\s*(?:dr|p2m)\\s*/.*") || ACCOUNT.matcher(normalized).find() && l.matches(".*\\bdr\\.?(?:\\s|$).*");
    boolean credit = l.matches(".*\\b(credited|received|deposited|has credit)\\b.*")
            || l.matches(".*\\b(?:a/c|acct|account)\\s+[x*\\d]+\\s+cr\\.?.*")
            || l.matches(".*\\bupi\\s*/\\s*cr\\s*/.*") || ACCOUNT.matcher(normalized).find() && l.matches(".*\\bcr\\.?(?:\\s|$).*");
    boolean refund = l.matches(".*\\b(refunded|reversed)\\b.*") || credit && l.matches(".*\\b(refund|reversal)\\b.*");
    // Pending messages are kept only when they are refunds.
    if (l.matches(".*\\bpending\\b.*") && !refund) return null;
    if (SOFT_SKIP.matcher(l).find() && !debit && !credit && !refund) return null;
    if (!(debit || credit || refund)) return null;
    // When "credited" appears, the message keeps a single direction: an earlier "debited" makes it
    // a debit, otherwise it is a credit. For example, "debited Rs 500 and credited to X" is an
    // expense.
    if (credit && !refund && l.matches(".*\\bcredited\\b.*")) { if (l.matches("(?:(?!\\bcredited\\b).)*\\bdebited\\b.*")) credit = false; else debit = false; }
    Long spend = firstSpendAmount(normalized);
    // Zero amounts are rejected like missing ones.
    if (spend == null || spend <= 0) return null;
    Payment out = new Payment();
    out.paise = spend;
    // u is advanced once here, and firstPayee later reads group 2 of this same find.
    Matcher r = REF.matcher(normalized), u = UPI_PATH.matcher(normalized);
    boolean hasUpiPath = u.find();
    // A labelled reference is preferred over the UPI path number.
    if (r.find()) out.reference = r.group(1).toUpperCase(Locale.ROOT);
    else if (hasUpiPath) out.reference = u.group(1);
    // Sender lookup applies only to one-directional credits.
    out.payee = firstPayee(normalized, u, hasUpiPath, credit && !debit);
    if (out.payee.isEmpty() && l.contains("has credit for by salary")) out.payee = "Salary";
    out.rail = rail(l);
    out.funding = funding(l, out.rail);
    out.account = account(normalized);
    // Refund takes precedence over Income, and Income over Expense.
    out.kind = refund ? "Refund" : credit ? "Income" : "Expense";
    if (out.kind.equals("Expense")) {
      if (l.matches(".*(?:credit card (?:bill|repayment)|(?:payment|paid) (?:towards|to) (?:your )?credit card).*")) out.kind = "Card repayment";
      else if (l.matches(".*(?:wallet|upi lite).*(?:top.?up|recharge|load).*|.*top.?up.*(?:wallet|upi lite).*")) out.kind = "Wallet top-up";
      else if (l.matches(".*(?:own account|self transfer|between your accounts).*")) out.kind = "Transfer";
    }
    // A credit on a credit card that mentions payment is the card bill being paid.
    if (out.kind.equals("Income") && out.funding.equals("Credit card") && l.matches(".*\\b(?:payment|bill paid)\\b.*")) out.kind = "Card repayment";
    if (!out.kind.equals("Expense")) { out.suggestion = out.kind; out.purpose = out.kind; } else { out.suggestion = categoryFor(out.payee, l); out.purpose = purposeFor(out.suggestion); }
    return out;
  }

  /**
   * Everything from the warning phrase to the end is dropped, so a trailing "never share OTP" or
   * "Not you?" does not trigger HARD_SKIP or supply a payee.
   */
  private static String principalMessage(String v) {
    return v.replaceFirst("(?is)\\b(?:never share|do not share|don't share)\\s+(?:your\\s+)?(?:otp|pin)\\b.*$", "")
            .replaceFirst("(?is)\\b(?:not (?:you|u)|if not (?:you|u))\\s*\\?.*$", "");
  }

  private static String purposeFor(String c) {
    if (c == null || c.isEmpty()) return "";
    return c.equals("Dining") ? "Dinner" : c.equals("Transport") ? "Cab" : c.equals("Education") ? "School" : c.equals("Health") ? "Medicine" : c;
  }
  /**
   * Checks are ordered, and "upi" anywhere in the text wins even inside a longer word.
   */
  private static String rail(String l) { return l.contains("upi") ? "UPI" : l.matches(".*\\b(?:netbanking|net banking|internet banking)\\b.*") ? "Netbanking" : l.contains("credit card")||l.contains("creditcard")?"Credit card":l.contains("debit card")||l.contains("debitcard")?"Debit card":l.matches(".*\\b(neft|imps|rtgs|ach|nach|ecs|debit by transfer)\\b.*") ? "Bank transfer" : l.contains("card") ? "Card" : "Payment"; }

  /**
   * Uses the same rejection set as parse, except that FUTURE rejects here even when a past-tense
   * verb is present.
   */
  public static boolean rejectedRequest(String m) { String l = normalizeMessage(m).toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    return PROMO.matcher(l).find() || REQUEST.matcher(l).find() || FUTURE.matcher(l).find() || l.matches(".*\\b(?:use (?:the )?code|credited to your cart|at checkout|place your refund request|loyalty points|offer valid)\\b.*"); }

  /**
   * Requires both a rupee amount and a movement verb after the rejection screens.
   */
  public static boolean looksLikeMovement(String m) { if (m == null || rejectedRequest(m) || HARD_SKIP.matcher(principalMessage(m)).find()) return false; String n = normalizeMessage(m); return RUPEE.matcher(n).find() && Pattern.compile("(?i)\\b(?:debited|credited|spent|withdrawn|refunded|has a debit)\\b").matcher(n).find(); }

  /** Sender-independent candidate screen; parse() still enforces balance/promotional rejection. */
  public static boolean isPotentialFinancial(String m) {
    String n = normalizeMessage(m);
    if (rejectedRequest(n) || HARD_SKIP.matcher(principalMessage(n)).find()) return false;
    return looksLikeMovement(n)
            || Pattern.compile("(?i)\\b(?:USD|EUR|GBP|AED|SGD|AUD|CAD|JPY|CHF|HKD)\\s*[0-9]").matcher(n).find()
            && ACCOUNT.matcher(n).find()
            || (RUPEE.matcher(n).find() && (ACCOUNT.matcher(n).find()
            || Pattern.compile("(?i)[x*]{2,}\\d{3,}").matcher(n).find()));
  }

  /**
   * Fields keep these defaults unless parse overwrites them. paise stays 0 until an amount is set.
   */
  public static final class Payment {
    public long paise; public String reference = ""; public String payee = ""; public String rail = "Payment";
    public String funding = "Source unspecified"; public String kind = "Expense"; public String suggestion = "";
    public String purpose = ""; public String account = "";
  }
}
