package billing;

/**
 * The result of a billing call: a is its response code, 0 when the call succeeded.
 */
public final class UpdateResult {
    public final int a;

    public UpdateResult(int a) {
        this.a = a;
    }
}
