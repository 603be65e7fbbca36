package in.wellefen.app;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class SpreadsheetReader {
    public SpreadsheetReader() {
    }

    /**
     * Missing attributes come back as an empty string, so callers never get null.
     */
    private static String attr(XmlPullParser parser, String name) {
        String v = parser.getAttributeValue(null, name);
        return v == null ? "" : v;
    }

    /**
     * Returns `fallback` for text that is not a plain integer, including an empty string.
     */
    private static int integer(String value, int fallback) {
        try { return Integer.parseInt(value); } catch (NumberFormatException ex) { return fallback; }
    }

    private static XmlPullParser parser(byte[] data) throws IOException, XmlPullParserException {
        String raw = new String(data, StandardCharsets.UTF_8);
        // The raw text is checked before any parsing, and a part containing a DOCTYPE or ENTITY
        // declaration is rejected as a whole.
        if (raw.contains("<!DOCTYPE") || raw.contains("<!ENTITY")) throw new IOException("Unsupported XML declarations");
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
        parser.setInput(new ByteArrayInputStream(data), null);
        return parser;
    }

    public static String read(byte[] input) throws IOException, XmlPullParserException {
        // Retain only the xl/*.xml package parts, bounded in count and total size.
        Map<String, byte[]> entries = new HashMap<>();
        // `parts` counts every zip entry, not only the kept ones, so both limits apply to the
        // whole archive.
        int parts = 0;
        int totalRead = 0;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(input))) {
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            if (++parts > 1000) throw new IOException("Spreadsheet has too many parts");
            // The read is capped at whatever is left of the 40,000,000-byte budget shared by all
            // entries.
            byte[] data = BackupFiles.readBounded(zip, 40_000_000 - totalRead);
            // Reaching the limit exactly also fails, because the test uses `>=`.
            totalRead += data.length; if (totalRead >= 40_000_000) throw new IOException("Spreadsheet expands beyond the size limit");
            if (entry.getName().startsWith("xl/") && entry.getName().endsWith(".xml")) {
                entries.put(entry.getName(), data);
            }
        }
        }
        // A workbook part is the only required part; without shared strings or styles, those
        // lookups simply stay empty.
        if (!entries.containsKey("xl/workbook.xml")) throw new IOException("Choose an XLSX workbook, CSV or PDF");
        List<String> shared = new ArrayList<>();
        if (entries.containsKey("xl/sharedStrings.xml")) {
            XmlPullParser p = parser(entries.get("xl/sharedStrings.xml"));
            StringBuilder current = null;
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                // Rich text can split one string over several `t` elements, so each one is
                // appended to the same builder until its `si` ends.
                if (e == XmlPullParser.START_TAG && p.getName().equals("si")) current = new StringBuilder();
                else if (e == XmlPullParser.START_TAG && p.getName().equals("t") && current != null) current.append(p.nextText());
                else if (e == XmlPullParser.END_TAG && p.getName().equals("si")) {
                    // The position in `shared` is the index that cells of type "s" store.
                    shared.add(current == null ? "" : current.toString());
                    current = null;
                    if (shared.size() > 100000) throw new IOException("Too many spreadsheet strings");
                }
            }
        }
        // This is the starting set of number-format ids treated as dates; custom formats found in
        // the styles part are added to it below.
        Set<Integer> dateStyles = new HashSet<>(Arrays.asList(14, 15, 16, 17, 22));
        List<Integer> styles = new ArrayList<>();
        if (entries.containsKey("xl/styles.xml")) {
            XmlPullParser p = parser(entries.get("xl/styles.xml")); boolean inXfs = false;
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e == XmlPullParser.START_TAG && p.getName().equals("numFmt")) {
                    String codeAttr = p.getAttributeValue(null, "formatCode");
                    if (codeAttr == null) codeAttr = "";
                    // Quoted literals and bracketed sections are removed before the letters are
                    // checked. For example, `[Red]dd/mm/yyyy` becomes `dd/mm/yyyy` and counts as a
                    // date, while `"Year" 0.00` becomes ` 0.00` and does not.
                    String code = codeAttr.replaceAll("\"[^\"]*\"|\\[[^]]*]", "").toLowerCase(Locale.ROOT);
                    if (code.contains("y") && (code.contains("d") || code.contains("m"))) {
                        String numFmtAttr=p.getAttributeValue(null,"numFmtId"); if(numFmtAttr==null) numFmtAttr="";
                        // A custom date format without a valid id is recorded as -1.
                        int fmtId = -1; try { fmtId = Integer.parseInt(numFmtAttr); } catch (NumberFormatException ignored) {}
                        dateStyles.add(fmtId);
                    }
                }
                // Only `xf` elements inside `cellXfs` are collected. Their order gives the list
                // that a cell's `s` attribute indexes into.
                if (e == XmlPullParser.START_TAG && p.getName().equals("cellXfs")) inXfs = true;
                else if (e == XmlPullParser.END_TAG && p.getName().equals("cellXfs")) inXfs = false;
                else if (e == XmlPullParser.START_TAG && p.getName().equals("xf") && inXfs) {
                    String numFmtAttr=p.getAttributeValue(null,"numFmtId"); if(numFmtAttr==null) numFmtAttr="";
                    // A missing or non-numeric `numFmtId` is stored as 0.
                    int id = 0; try { id = Integer.parseInt(numFmtAttr); } catch (NumberFormatException ignored) {}
                    styles.add(id);
                }
            }
        }
        String workbook = new String(entries.get("xl/workbook.xml"), StandardCharsets.UTF_8);
        // The regex runs over the raw workbook text, so a `date1904` attribute written with either
        // quote style is matched.
        boolean date1904 = workbook.matches("(?s).*date1904=[\"'](?:1|true)[\"'].*");
        List<String> sheets = new ArrayList<>();
        for (String name : entries.keySet()) {
            if (name.matches("xl/worksheets/sheet[0-9]+\\.xml")) sheets.add(name);
        }
        // The sort is by string, so `sheet10` comes before `sheet2`.
        Collections.sort(sheets);
        if (sheets.isEmpty()) throw new IOException("Workbook has no readable worksheet");
        StringBuilder out = new StringBuilder();
        int[] expectedColumns = null;
        String first = "";
        for (String name : sheets) {
            String tsv = sheet(entries.get(name), shared, styles, dateStyles, date1904);
            // `first` keeps the first worksheet that produced any text, and serves as the result
            // when no worksheet is recognised.
            if (first.isEmpty()) first = tsv;
            int[] found = StatementTemplates.detect(tsv);
            // Worksheets whose columns are not recognised are skipped. They are neither appended
            // nor compared.
            if (found == null) continue;
            if (expectedColumns == null) expectedColumns = found;
            if (!Arrays.equals(expectedColumns, found)) {
                throw new IOException("Worksheets use different columns. Export each sheet as CSV and import separately.");
            }
            out.append(tsv).append('\n');
            if (out.length() > 2_000_000) throw new IOException("Extracted spreadsheet text is too large");
        }
        // When no worksheet was appended, the result is the fallback `first`, which may be empty.
        return out.length() > 0 ? out.toString() : first;
    }

    /**
     * Replays the worksheet XML as events and outputs rows separated by newlines and cells
     * separated by tabs, padded to the widest row seen so far.
     */
    private static String sheet(byte[] data, List<String> shared, List<Integer> styles, Set<Integer> dateStyles, boolean date1904) throws IOException, XmlPullParserException {
        XmlPullParser p = parser(data); StringBuilder out = new StringBuilder();
        TreeMap<Integer,String> row = new TreeMap<>();
        // These variables carry one cell's state from its start tag to its end tag. `value` also
        // collects inline-string `t` text.
        String type = "", value = "", ref = ""; boolean inCell = false; int rows = 0, s = 0, maxColumn = 0;
        for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
            if (e == XmlPullParser.START_TAG && p.getName().equals("row")) row.clear();
            else if (e == XmlPullParser.START_TAG && p.getName().equals("c")) {
                type = p.getAttributeValue(null, "t"); if (type == null) type = ""; ref = p.getAttributeValue(null, "r"); if (ref == null) ref = ""; String sAttr=p.getAttributeValue(null,"s"); if(sAttr==null) sAttr=""; s=0; try { s=Integer.parseInt(sAttr); } catch(NumberFormatException ignored) {} value = ""; inCell = true;
            } else if (e == XmlPullParser.START_TAG && inCell && (p.getName().equals("v") || p.getName().equals("t"))) value += p.nextText();
            else if (e == XmlPullParser.END_TAG && p.getName().equals("c")) {
                if (type.equals("s")) {
                    int index = -1;
                    try { index = Integer.parseInt(value); } catch (NumberFormatException ignored) {}
                    // A shared-string index that is out of range or not a number becomes an empty
                    // cell.
                    value = index >= 0 && index < shared.size() ? shared.get(index) : "";
                } else if (!value.isEmpty() && s >= 0 && s < styles.size() && dateStyles.contains(styles.get(s))) {
                    try {
                        BigDecimal serial = new BigDecimal(value);
                        // `longValue` keeps whole days only. For example, serial 45000.75 gives
                        // 45000 days, so the time of day is dropped.
                        long days = serial.longValue();
                        LocalDate base = date1904 ? LocalDate.of(1904, 1, 1) : LocalDate.of(1899, 12, 30);
                        value = base.plusDays(days).toString();
                    } catch (NumberFormatException ignored) {}
                }
                // Column letters are read as base-26 digits from 1: A is 1, Z is 26 and AA is 27.
                // Reading stops at the first non-letter, such as the row number.
                int index = 0; for (char ch : ref.toUpperCase(Locale.ROOT).toCharArray()) { if (ch < 'A' || ch > 'Z') break; index = index * 26 + (ch - 'A' + 1); }
                // A cell with no reference goes right after the highest column filled so far. A
                // non-empty reference that does not start with a letter leaves index 0, and the
                // cell is not stored.
                if (index == 0 && ref.isEmpty()) index = row.isEmpty() ? 1 : Collections.max(row.keySet()) + 1;
                // Columns past 100 are dropped. Tabs and newlines inside a value become spaces so
                // they cannot break the row and column layout.
                if (index > 0 && index <= 100) row.put(index, value.replace('\t', ' ').replace('\n', ' '));
                inCell = false;
            } else if (e == XmlPullParser.END_TAG && p.getName().equals("row")) {
                if (++rows > 10000) throw new IOException("Split statements into at most 10000 rows");
                // `maxColumn` never shrinks, so each row is padded with empty cells to the widest
                // earlier row. Rows output earlier are not widened afterwards.
                maxColumn = Math.max(maxColumn, row.isEmpty() ? 0 : Collections.max(row.keySet()));
                for (int column = 1; column <= maxColumn; column++) {
                    if (column > 1) out.append('\t');
                    out.append(row.getOrDefault(column, ""));
                }
                out.append('\n');
                if (out.length() > 2_000_000) throw new IOException("Extracted spreadsheet text is too large");
            }
        }
        return out.toString();
    }
}
