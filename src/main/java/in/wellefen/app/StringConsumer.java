package in.wellefen.app;

import java.util.function.Consumer;

/**
 * Discards every value it receives. Any object is accepted without a cast.
 */
public final class StringConsumer implements Consumer {
    @Override
    public final void accept(Object value) {
    }
}
