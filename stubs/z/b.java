/*
 * Stand-in for the Credential Manager library's failure to get a credential (obfuscated z.b).
 */
package z;

public class b extends Exception {
    public b(String message) {
        super(message);
    }
}
