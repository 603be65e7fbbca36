/*
 * Stand-in for the Credential Manager library's result callback (obfuscated y.c_2).
 */
package y;

public interface c_2<R, E> {
    void onResult(R result);

    void onError(E error);
}
