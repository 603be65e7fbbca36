/*
 * Turns the text of a Paytm statement into tab-separated rows with Date, Description, Amount,
 * Type, Reference and Payment Method columns, and returns any other text unchanged. It reads the
 * statement period, splits the text into blocks at lines starting with a day and month, and takes
 * each block's signed amount, UPI reference and first plain line as the payee. An unreadable
 * period, amount or reference, an out-of-period date or a count mismatch throws
 * IllegalArgumentException pointing to the XLSX export.
 */
package in.wellefen.app;

final class PaytmStatement {
	public PaytmStatement() {}

	public static String convert(String text) {
		if (!text.contains("Paytm Statement") || !text.contains("Passbook Payments History")) return text;
		java.util.regex.Matcher period = java.util.regex.Pattern.compile("(?i)(\\d{1,2})\\s+([a-z]{3})['’](\\d{2})\\s*-\\s*(\\d{1,2})\\s+([a-z]{3})['’](\\d{2})").matcher(text);
		if (!period.find()) throw new IllegalArgumentException("Paytm statement period could not be read. Import its XLSX export.");
		java.time.format.DateTimeFormatter reader = new java.time.format.DateTimeFormatterBuilder().parseCaseInsensitive()
				.appendPattern("d MMM uuuu").toFormatter(java.util.Locale.ENGLISH);
		// The period uses two-digit years, so "01 Jan'24" parses as 1 January 2024.
		java.time.LocalDate start = java.time.LocalDate.parse(period.group(1) + " " + period.group(2) + " 20" + period.group(3), reader);
		java.time.LocalDate end = java.time.LocalDate.parse(period.group(4) + " " + period.group(5) + " 20" + period.group(6), reader);
		java.util.regex.Matcher startLine = java.util.regex.Pattern.compile("(?im)^\\h*(\\d{1,2})\\h+([A-Z]{3})(?=\\s)").matcher(text);
		java.util.ArrayList<Integer> starts = new java.util.ArrayList<>();
		java.util.ArrayList<Integer> ends = new java.util.ArrayList<>();
		java.util.ArrayList<String> dateLabels = new java.util.ArrayList<>();
		while (startLine.find()) {
			// Day-month lines before the end of the period text are header, not transactions.
			if (startLine.start() < period.end()) continue;
			starts.add(startLine.start()); ends.add(startLine.end());
			dateLabels.add(startLine.group(1) + " " + startLine.group(2));
		}

		StringBuilder rows = new StringBuilder("Date\tDescription\tAmount\tType\tReference\tPayment Method\n");
		int converted = 0; int declared = 0; java.time.LocalDate previous = end;
		for (int index = 0; index < starts.size(); index++) {
			int blockEnd = index+1 < starts.size() ? starts.get(index+1) : text.length();
			String block = text.substring(ends.get(index), blockEnd);
			java.util.regex.Matcher amount = java.util.regex.Pattern.compile("([+-])\\s*Rs\\.?\\s*([0-9][0-9,]*(?:\\.[0-9]{1,2})?)").matcher(block);
			java.util.regex.Matcher reference = java.util.regex.Pattern.compile("(?i)UPI\\s+Ref\\s+No\\s*:?\\s*([0-9]+)").matcher(block);
			if (!amount.find() || !reference.find()) {
				throw new IllegalArgumentException("A Paytm transaction has an unreadable amount or reference. Import its XLSX export.");
			}
			// Rows carry no year, so each date takes the previous row's year, starting from the
			// period end, and drops a year if it would be later; a period ending 5 Jan 2025
			// followed by a 30 Dec row gives 30 Dec 2024.
			java.time.LocalDate date = java.time.LocalDate.parse(dateLabels.get(index) + " " + previous.getYear(), reader);
			if (date.isAfter(previous)) date = java.time.LocalDate.parse(dateLabels.get(index) + " " + (previous.getYear() - 1), reader);
			if (date.isBefore(start) || date.isAfter(end)) {
				throw new IllegalArgumentException("Paytm dates fall outside the statement period");
			}
			previous = date;

			String payee = "";
			for (String part : block.substring(0, amount.start()).split("\\n")) {
				// Strips a leading time such as "10:15 PM" and skips UPI, Tag and # lines; the
				// first remaining text before a double space or "Tag:" becomes the payee.
				String name = part.trim().replaceFirst("^\\d{1,2}:\\d{2}\\s*[AP]M\\s*", "");
				if (!name.isEmpty() && !name.startsWith("UPI ") && !name.startsWith("Tag:") && !name.startsWith("#")) {
					payee = name.split("\\s{2,}|Tag:", 2)[0].trim();
					if (!payee.isEmpty()) break;
				}
			}
			if (payee.isEmpty()) payee = "Paytm payment";
			rows.append(date).append('\t').append(payee.replace('\t', ' ')).append('\t')
					.append(amount.group(2)).append('\t')
					.append(amount.group(1).equals("-") ? "Debit" : "Credit").append('\t')
					.append(reference.group(1)).append("\tUPI\n");
			converted++;
		}

		java.util.regex.Matcher counts = java.util.regex.Pattern.compile("(?i)(\\d+)\\s+Payments?\\s+(?:made|received)").matcher(text);
		while (counts.find()) declared += Integer.parseInt(counts.group(1));
		// Declared totals come from the "N Payments made/received" lines; when present they must
		// equal the rows read, and reading zero rows always fails.
		if (converted == 0 || declared > 0 && converted != declared) {
			throw new IllegalArgumentException("Paytm statement lists " + declared + " payments but " + converted + " could be read. Import its XLSX export to avoid missing rows.");
		}
		return rows.toString();
	}
}
