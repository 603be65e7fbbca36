package in.wellefen.app;

import java.util.function.BiFunction;

// Adds two boxed numbers. kind 0: longs (throws ArithmeticException on
// overflow); other kinds: ints.
public final class NumericSumFunction implements BiFunction {
    public final int kind;

    public NumericSumFunction(int i) {
        kind = i;
    }

    @Override
    public final Object apply(Object left, Object right) {
        switch (kind) {
            case 0:
                // For example, Long.MAX_VALUE plus 1 throws here instead of wrapping.
                return Long.valueOf(Math.addExact(((Long) left).longValue(), ((Long) right).longValue()));
            default:
                // Integer.sum wraps: Integer.MAX_VALUE plus 1 gives Integer.MIN_VALUE.
                return Integer.valueOf(Integer.sum(((Integer) left).intValue(), ((Integer) right).intValue()));
        }
    }
}
