/*
 * Stand-in for the Credential Manager library's credential request (obfuscated y.i_2): a is its
 * list of options.
 */
package y;

import java.util.List;

public final class i_2 {
    public final List a;

    public i_2(List a) {
        this.a = a;
    }
}
