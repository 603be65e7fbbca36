/*
 * Constant BooleanSupplier that answers false on every call.
 */
package in.wellefen.app;

import java.util.function.BooleanSupplier;

public final class FalseSupplier implements BooleanSupplier {
    @Override
    public boolean getAsBoolean() {
        return false;
    }
}
