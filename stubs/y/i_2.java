/*
 * Stand-in for the Credential Manager library's credential request (obfuscated y.i_2) with its
 * list of options; the provider stand-in offers no credential, so it reads none.
 */
package y;

import java.util.List;

public final class i_2 {
    public i_2(List options) {}
}
