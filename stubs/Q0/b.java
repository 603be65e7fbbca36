/*
 * Stand-in for the sign-in library's list helper (obfuscated Q0.b.l): an unchangeable copy.
 */
package Q0;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class b {
    public static List l(List list) {
        return Collections.unmodifiableList(new ArrayList<>(list));
    }
}
