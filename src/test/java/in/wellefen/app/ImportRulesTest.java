/*
 * Tests of the parsing rules behind search and import, run under Robolectric for Context,
 * preferences and Uri. They check how Recall reads dates, amounts and words from a phrase, how
 * StatementTemplates.detect maps header columns, and how StatementImport.map turns rows into
 * payments in four amount modes. They also cover the whole-file converter in PaytmStatement and
 * how ImportFiles reads spreadsheets, emails and pasted alerts. Helpers build PaymentRows, write
 * raw bytes to a cache file for ImportFiles.read, and flatten mapped rows to "date paise kind
 * description" strings.
 */
package in.wellefen.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.HostSetup;

/** Rules of search phrases and of statement, spreadsheet and email import. */
@RunWith(RobolectricTestRunner.class)
public class ImportRulesTest {
    private Context context;

    @Before public void host() { HostSetup.install(); context = RuntimeEnvironment.getApplication(); }

    private static PaymentRow row(String payee, String day, long paise) {
        PaymentRow p = new PaymentRow();
        // Fills every text field with an empty string, so only payee, category, rail, amount and
        // time matter to the checks.
        p.payee = payee; p.purpose = p.note = p.project = p.member = ""; p.category = "Bills"; p.rail = "UPI"; p.paise = paise;
        // Time is stored as epoch milliseconds at local midnight of the given day.
        p.time = LocalDate.parse(day).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        return p;
    }

    private String read(byte[] data) throws Exception {
        // The same cache file is overwritten on each call.
        File file = new File(context.getCacheDir(), "import.bin");
        Files.write(file.toPath(), data);
        return ImportFiles.read(context, Uri.fromFile(file));
    }

    private static List<String> rows(String text, int[] mapping, int mode) {
        List<String> out = new ArrayList<>();
        // The rail is appended only when the row's method was identified.
        for (ImportFiles.StatementRow r : StatementImport.map(text, mapping, mode)) out.add(r.date + " " + r.paise + " " + r.kind + " " + r.description + (r.methodIdentified ? " " + r.rail : ""));
        return out;
    }

    @Test public void searchPhrasesGiveDateRangeAmountAndWords() {
        LocalDate may = LocalDate.of(2024, 5, 10);
        // Against 10 May 2024, "last march" means March 2024. Against 10 Feb 2024, the next lines
        // show it means March 2023.
        assertTrue(new Recall("plumber last march", may).matches(row("Plumber Raju", "2024-03-15", 1)));
        assertFalse(new Recall("plumber last march", may).matches(row("Plumber Raju", "2023-03-15", 1)));
        assertTrue(new Recall("plumber last march", LocalDate.of(2024, 2, 10)).matches(row("Plumber Raju", "2023-03-15", 1)));
        assertFalse(new Recall("electrician last march", may).matches(row("Plumber Raju", "2024-03-15", 1)));
        // "rs 1,250.50" must equal 125050 paise exactly, and "yesterday" from 10 May is 9 May.
        assertTrue(new Recall("rs 1,250.50 yesterday", may).matches(row("x", "2024-05-09", 125050)));
        assertFalse(new Recall("rs 1,250.50 yesterday", may).matches(row("x", "2024-05-09", 125000)));
        // When the phrase also holds an explicit date, the row matches on that date (2 January
        // here).
        assertTrue(new Recall("today 2024-01-02", may).matches(row("x", "2024-01-02", 1)));
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("language_code", "hi").commit();
        // With Hindi selected, Words.query turns the Hindi words and digits into the English query
        // shown.
        assertEquals("last March plumber 450", Words.query(context, "पिछले मार्च plumber ४५०"));
    }

    @Test public void headersAreDetectedInEverySplitMode() {
        // In these cases the first element follows the separator: 1 for commas, 2 for tabs and 0
        // for runs of spaces, with 3 used below for pipes. The preamble line before the header is
        // skipped.
        assertArrayEquals(new int[]{1, 1, 2, 3, 4, 0, 0, 0, 0, 0}, StatementTemplates.detect("Bank statement\nTxn Date,Narration,Withdrawal Amt (INR),Deposit Amt (INR),Closing Balance"));
        assertArrayEquals(new int[]{2, 1, 2, 0, 0, 3, 4, 5, 6, 0}, StatementTemplates.detect("Date\tTransaction Details\tAmount\tType\tStatus\tUTR No"));
        assertArrayEquals(new int[]{0, 1, 2, 3, 4, 0, 0, 0, 0, 0}, StatementTemplates.detect("Date  Particulars  Debit  Credit  Balance"));
        // A header with only date, description and balance gives no mapping.
        assertNull(StatementTemplates.detect("Date,Description,Balance"));
        assertArrayEquals(new int[]{1, 1, 2, 0, 0, 3, 4, 0, 0, 0}, StatementTemplates.detect("तारीख,विवरण,राशि,प्रकार"));
    }

    @Test public void statementRowsFollowTheAmountConvention() {
        String csv = "Date,Description,Debit,Credit,Status,Mode\n05/03/24,Plumber,\"1,250.50\",,Success,UPI\n05/03/24,Plumber,\"1,250.50\",,Success,UPI\n"
                + "6-3-2024,Salary,,Rs 500 CR,,NEFT\n07/03/2024,Both,10,10,,\n08/03/2024,Bounced,10,,Failed,\nbad,Undated,5,,,\n09 Mar 2024, ,5,,,";
        int[] mapping = StatementTemplates.detect(csv);
        // Both identical Plumber rows are kept, and "Rs 500 CR" becomes 50000 income with NEFT
        // shown as Bank transfer. The rows with both debit and credit, a Failed status, an
        // unreadable date or a blank description are dropped.
        assertEquals(List.of("2024-03-05 125050 Expense Plumber UPI", "2024-03-05 125050 Expense Plumber UPI", "2024-03-06 50000 Income Salary Bank transfer"), rows(csv, mapping, 0));
        List<ImportFiles.StatementRow> same = StatementImport.map(csv, mapping, 0);
        // Identical rows still get distinct keys, so both can be saved.
        assertFalse(same.get(0).key.equals(same.get(1).key));
        String typed = "2024-03-05 10:00|A|Rs. 100|Dr.\n2024-03-06|B|200|Refund\n2024-03-07|C|300|maybe\n2024-03-08|D|0|Dr";
        // In mode 1 a type column decides the kind: "Dr." gives Expense and "Refund" gives Refund.
        // The row typed "maybe" and the zero-amount row are dropped, and "Rs. 100" becomes 10000
        // paise.
        assertEquals(List.of("2024-03-05 10000 Expense A", "2024-03-06 20000 Refund B"), rows(typed, new int[]{3, 1, 2, 0, 0, 3, 4, 0, 0}, 1));
        String signed = "05/03/24|A|(500)\n07/03/24|C|30";
        // In mode 2 a bracketed amount is an expense and a plain one is income; mode 3 on the next
        // line reverses this.
        assertEquals(List.of("2024-03-05 50000 Expense A", "2024-03-07 3000 Income C"), rows(signed, new int[]{3, 1, 2, 0, 0, 3, 0, 0, 0}, 2));
        assertEquals(List.of("2024-03-05 50000 Income A", "2024-03-07 3000 Expense C"), rows(signed, new int[]{3, 1, 2, 0, 0, 3, 0, 0, 0}, 3));
        // Mappings with 0 or 51 at the sixth position both make map throw
        // IllegalArgumentException.
        for (int[] bad : new int[][]{{3, 1, 2, 0, 0, 0, 0, 0, 0}, {3, 1, 2, 0, 0, 51, 0, 0, 0}}) {
            try { StatementImport.map(signed, bad, 2); fail(); } catch (IllegalArgumentException expected) { }
        }
    }

    @Test public void paytmStatementConvertsOrRejectsTheWholeFile() {
        String head = "Paytm Statement\n1 DEC'23 - 31 JAN'24\n2 Payments made\nPassbook Payments History\n";
        String first = "5 Jan 10:30 AM Plumber Raju  Tag: # Home\nUPI ID: raju@paytm\nUPI Ref No: 412345678901\n- Rs.1,250.50\n";
        String second = "28 Dec 09:00 PM Milk Dairy\nUPI Ref No: 412345678902\n+ Rs.300\n";
        // Years come from the stated period: 5 Jan falls in 2024 and 28 Dec in 2023. A minus sign
        // marks an expense and a plus sign income, and the tag text is left out of the payee.
        String table = PaytmStatement.convert(head + first + second);
        assertEquals(List.of("2024-01-05 125050 Expense Plumber Raju UPI", "2023-12-28 30000 Income Milk Dairy UPI"), rows(table, StatementTemplates.detect(table), 1));
        // Text without the statement header comes back unchanged.
        assertEquals("plain text", PaytmStatement.convert("plain text"));
        // The whole file is refused when it holds one entry though the header says 2, when an
        // entry lacks its UPI Ref No line, or when an entry's date falls outside the stated
        // period.
        for (String doubtful : new String[]{head + first, head + first.replace("UPI Ref No", "Ref") + second, head.replace("1 DEC'23", "1 JAN'24") + first + second}) {
            try { PaytmStatement.convert(doubtful); fail(doubtful); } catch (IllegalArgumentException expected) { }
        }
    }

    /**
     * Builds a minimal workbook zip holding styles with two formats, where index 1 uses numFmtId
     * 14. Its shared strings include one split across two runs, and it adds one sheet per
     * argument.
     */
    static byte[] xlsx(String... sheets) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            List<String> parts = new ArrayList<>(List.of("xl/workbook.xml", "<workbook/>", "xl/styles.xml", "<styleSheet><cellXfs><xf numFmtId=\"0\"/><xf numFmtId=\"14\"/></cellXfs></styleSheet>",
                    "xl/sharedStrings.xml", "<sst><si><t>Date</t></si><si><r><t>Desc</t></r><r><t>ription</t></r></si><si><t>Debit</t></si><si><t>Plumber</t></si></sst>"));
            for (int i = 0; i < sheets.length; i++) { parts.add("xl/worksheets/sheet" + (i + 1) + ".xml"); parts.add("<worksheet><sheetData>" + sheets[i] + "</sheetData></worksheet>"); }
            for (int i = 0; i < parts.size(); i += 2) { zip.putNextEntry(new ZipEntry(parts.get(i))); zip.write(parts.get(i + 1).getBytes(StandardCharsets.UTF_8)); }
        }
        return bytes.toByteArray();
    }

    @Test public void filesAreReadAsSpreadsheetEmailOrText() throws Exception {
        String header = "<row><c r=\"A1\" t=\"s\"><v>0</v></c><c r=\"B1\" t=\"s\"><v>1</v></c><c r=\"C1\" t=\"s\"><v>2</v></c></row>";
        // Row 2's cells are listed out of order and must be placed by their references. The cell
        // with style 1 is expected as 2024-03-05, and the output is tab-separated with a trailing
        // blank line.
        assertEquals("Date\tDescription\tDebit\n2024-03-05\tPlumber\t450.5\n\n",
                read(xlsx(header + "<row><c r=\"C2\"><v>450.5</v></c><c r=\"A2\" s=\"1\"><v>45356</v></c><c r=\"B2\" t=\"s\"><v>3</v></c></row>")));
        // Two inputs that read must refuse with IOException: a two-sheet workbook whose second
        // sheet has cells without references or skipping to column E, and a six-byte input.
        for (byte[] refused : new byte[][]{xlsx(header, "<row><c t=\"s\"><v>0</v></c><c t=\"s\"><v>1</v></c><c r=\"E1\" t=\"s\"><v>2</v></c></row>"),
                {(byte) 0xd0, (byte) 0xcf, 0x11, (byte) 0xe0, 0, 0}}) {
            try { read(refused); fail(); } catch (IOException expected) { }
        }
        String html = Base64.getEncoder().encodeToString("<p>HTML copy</p>".getBytes(StandardCharsets.UTF_8));
        // A multipart email with a Base64 HTML part and a quoted-printable plain part. The
        // expected result is the plain part decoded, with the soft line break joined.
        String eml = "From: alerts@bank.example\r\nContent-Type: multipart/alternative;\r\n boundary=\"b1\"\r\n\r\n--b1\r\nContent-Type: text/html; charset=utf-8\r\n"
                + "Content-Transfer-Encoding: base64\r\n\r\n" + html + "\r\n--b1\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Transfer-Encoding: quoted-printable\r\n\r\n"
                + "=E2=82=B9450.50 debited from A/c XX1234 to VPA plumber@upi=\r\n UPI Ref 412345678903\r\n--b1--\r\n";
        assertEquals("₹450.50 debited from A/c XX1234 to VPA plumber@upi UPI Ref 412345678903\n", read(eml.getBytes(StandardCharsets.UTF_8)));
        // With a single HTML part, email returns its text without the tags.
        assertEquals("HTML copy", ImportFiles.email("Content-Type: text/html\nContent-Transfer-Encoding: base64\n\n" + html, 0).trim());
        String pasted = "Rs 450.50 debited from A/c XX1234 to VPA plumber@upi\nRs 200 debited from A/c XX1234 to VPA milk@upi\n\n"
                + "Hi\nRs 300 spent on Credit Card XX5678 at SWIGGY\n\nRs 200 debited from A/c XX1234 to VPA milk@upi\n\nUse code X for Rs 50 off";
        // Plain text that is neither a workbook nor an email comes back unchanged.
        assertEquals(pasted, read(pasted.getBytes(StandardCharsets.UTF_8)));
        // The two alert lines of the first block become separate entries. The "Hi" block stays
        // whole, while the repeated milk alert and the "Use code X" line are left out.
        assertEquals(List.of("Rs 450.50 debited from A/c XX1234 to VPA plumber@upi", "Rs 200 debited from A/c XX1234 to VPA milk@upi",
                "Hi\nRs 300 spent on Credit Card XX5678 at SWIGGY"), ImportFiles.alerts(pasted));
    }
}
