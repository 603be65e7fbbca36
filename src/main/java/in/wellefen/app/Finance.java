/*
 * Computes each expense's net amount in paise after refunds. Expenses are grouped into families
 * keyed by PaymentRow.family(). Each refund is matched to exactly one family, either by its
 * refundOf id or by reference, rail and a compatible account against the family's first row. A
 * family's refunds are summed, capped at the family total and spread over its members in
 * proportion to their amounts.
 */
package in.wellefen.app;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Pure functions */
final class Finance {
    public Finance() {}

    public static Map<Long,Long> net(List<PaymentRow> rows) {
        Map<Long,Long> nets = new HashMap<>();
        Map<Long,List<PaymentRow>> families = new LinkedHashMap<>();
        Map<Long,Long> refunds = new HashMap<>();
        for (PaymentRow row : rows)
            if (row.expense()) {
                nets.put(row.id, row.paise);
                families.computeIfAbsent(row.family(), ignored -> new ArrayList<>()).add(row);
            }
        for (PaymentRow refund : rows) {
            // Refunds categorized as Not a payment never reduce any expense.
            if (!refund.kind.equals("Refund") || refund.category.equals("Not a payment")) continue;
            Long target = null;
            for (Map.Entry<Long,List<PaymentRow>> family : families.entrySet()) {
                PaymentRow first = family.getValue().get(0);
                boolean referenceMatch = !refund.reference.isEmpty()
                        && refund.reference.equals(first.reference)
                        && refund.rail.equals(first.rail)
                        && (refund.account.isEmpty() || first.account.isEmpty()
                        || refund.account.equals(first.account));
                if (refund.refundOf == family.getKey().longValue() || referenceMatch) {
                    // A refund matching more than one family is ambiguous and is not applied.
                    if (target != null && !target.equals(family.getKey())) { target = null; break; }
                    target = family.getKey();
                }
            }
            // Several refunds for one family accumulate; addExact throws rather than wrap on
            // overflow.
            if (target != null) refunds.merge(target, refund.paise, Math::addExact);
        }
        for (Map.Entry<Long,Long> entry : refunds.entrySet()) {
            List<PaymentRow> original = families.get(entry.getKey());
            long total = 0, remainingRefund = entry.getValue();
            for (PaymentRow debit : original) total = Math.addExact(total, debit.paise);
            // Refunds beyond the family total are capped, so no net drops below zero; for example,
            // 300 refunded against a family totalling 250 nets every member to 0.
            long appliedRemaining = Math.min(total, remainingRefund);
            for (PaymentRow debit : original) {
                // Each share is rounded down, using BigInteger so the product cannot overflow.
                // When the remaining total equals this debit, as for the last member, it takes
                // everything left, so the shares sum exactly. For example, a refund of 100 over
                // debits of 100 and 200 gives 100 × 100 / 300 = 33, then 67, leaving nets of 67
                // and 133.
                long applied = total == debit.paise ? appliedRemaining :
                        BigInteger.valueOf(appliedRemaining).multiply(BigInteger.valueOf(debit.paise))
                                .divide(BigInteger.valueOf(total)).longValueExact();
                nets.put(debit.id, debit.paise - applied);
                appliedRemaining -= applied;
                total -= debit.paise;
            }
        }
        return nets;
    }
}
