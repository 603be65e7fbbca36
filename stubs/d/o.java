/*
 * Stand-in for the Credential Manager library's credential (obfuscated d.o): a is its type, b_2 its
 * data.
 */
package d;

import android.os.Bundle;

public class o {
    public String a;
    public Bundle b_2;
}
