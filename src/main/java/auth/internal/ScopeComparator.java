/*
 * Comparator that orders Scope objects by compareTo on their c fields; both kind branches compare
 * the same way, and SCOPE_ORDER is a shared kind-0 instance.
 */
package auth.internal;

import com.google.android.gms.common.api.Scope;

import java.util.Comparator;

public final class ScopeComparator implements Comparator {
    public static final ScopeComparator SCOPE_ORDER = new ScopeComparator(0);
    public final int kind;

    public ScopeComparator(int kind) {
        this.kind = kind;
    }

    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                return ((Scope) obj).c.compareTo(((Scope) obj2).c);
            default:
                return ((Scope) obj).c.compareTo(((Scope) obj2).c);
        }
    }
}
