/*
 * Predicate over strings that asks PaymentReceiver.accepted, with the stored context, whether a
 * value is accepted.
 */
package in.wellefen.app;

import android.content.Context;

import java.util.function.Predicate;

public final class PaymentFilter implements Predicate {
    public final int kind;
    public final Context context;

    public PaymentFilter(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public boolean test(Object value) {
        // Kind 0 and every other kind make the same call, so kind does not change the result.
        switch (kind) {
            case 0:
                return PaymentReceiver.accepted(context, (String) value);
            default:
                break;
        }
        return PaymentReceiver.accepted(context, (String) value);
    }
}
