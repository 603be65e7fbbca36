/*
 * Loads every payment row from the ledger and filters them for the screen being shown, returning
 * the visible rows with their net sum and per-category totals. read materializes all rows into a
 * list inside one Ledger. select applies month, person, section and filter rules to that list and
 * totals net amounts from Finance.net into a fresh Selection.
 */
package in.wellefen.app;

import android.content.Context;
import android.database.Cursor;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class LedgerSnapshot {
   /**
    * categories is a TreeMap, so it iterates in category name order. sum covers every visible
    * row's net amount, while categories collects only positive ones.
    */
   static final class Selection {
      final Map<String, Long> categories = new TreeMap<>();
      boolean recallActive;
      long sum;
      final List<PaymentRow> visible = new ArrayList<>();
   }

   public static List<PaymentRow> read(Context context) {
      ArrayList rows = new ArrayList();

      try (Ledger ledger = new Ledger(context)) {
         Cursor cursor = ledger.rows(false, "");

         try {
            while(cursor.moveToNext()) {
               rows.add(PaymentRow.from(cursor));
            }
         } catch (Throwable e) {
            // The cursor is closed and the error rethrown, keeping any close error as suppressed;
            // the Ledger itself is closed by the try-with-resources.
            if (cursor != null) {
               try {
                  cursor.close();
               } catch (Throwable closeError) {
                  e.addSuppressed(closeError);
               }
            }

            throw e;
         }

         cursor.close();
      }

      return rows;
   }

   public static Selection select(List<PaymentRow> rows, YearMonth month, String person, String section, String filter, String query, boolean recall, long smallLimit, long largeLimit) {
      Selection selection = new Selection();
      // Recall searches across all months, except on the budget and chart screens
      selection.recallActive = recall && !section.equals("Budgets") && !section.equals("Chart");

      // Built even when recall is off, but consulted only while recall is active.
      Recall matcher = new Recall(query, LocalDate.now());
      Map<Long, Long> net = Finance.net(rows);
      Iterator<PaymentRow> iterator = rows.iterator();

      PaymentRow row;
      while(iterator.hasNext()) {
         row = iterator.next();
         // A row passes when it is in the month, or matches the query while recall is active. It
         // must also not be marked "Not a payment", and must belong to person unless person is
         // "Household".
         if ((selection.recallActive || row.inMonth(month)) && !row.category.equals("Not a payment") && (person.equals("Household") || row.owner().equals(person)) && (!selection.recallActive || matcher.matches(row))) {
            if (section.equals("Inbox")) {
               if (filter.equals("Needs review") && !row.review) {
                  continue;
               }

               // "Imported / manual" drops rows whose source mentions SMS, except manually
               // reviewed SMS.
               if (filter.equals("Imported / manual") && row.source.contains("SMS") && !row.source.equals("Manually reviewed SMS")) {
                  continue;
               }
            } else if (section.equals("Spend sizes")) {
               boolean inSize;
               // Small is below smallLimit, Medium runs from smallLimit to largeLimit inclusive,
               // and any other filter means above largeLimit. With limits 10000 and 100000, a
               // 10000 row is Medium and a 100001 row is Large.
               if (filter.equals("Small")) {
                  if (row.paise < smallLimit) {
                     inSize = true;
                  } else {
                     inSize = false;
                  }
               } else if (filter.equals("Medium")) {
                  if (row.paise >= smallLimit && row.paise <= largeLimit) {
                     inSize = true;
                  } else {
                     inSize = false;
                  }
               } else if (row.paise > largeLimit) {
                  inSize = true;
               } else {
                  inSize = false;
               }

               // Non-expense rows drop out of every size band.
               if (!row.expense() || !inSize) {
                  continue;
               }
            } else if (section.equals("Payment sources") && !filter.equals(row.rail) && !filter.equals(row.funding)) {
               continue;
            }

            selection.visible.add(row);
            long amount = net.getOrDefault(row.id, 0L);
            // addExact throws ArithmeticException on overflow rather than wrapping.
            selection.sum = Math.addExact(selection.sum, amount);
            // Zero or negative net rows still count toward sum but stay out of the category
            // breakdown.
            if (amount > 0L) {
               selection.categories.merge(row.category, amount, new NumericSumFunction(0));
            }
         }
      }

      return selection;
   }
}
