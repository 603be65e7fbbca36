/*
 * Stand-in for the sign-in library's styleable of its button (obfuscated l0.a.a): the attributes
 * read at index 0 (size) and 1 (colour scheme). This stand-in defines no such attributes, so no
 * theme sets them and the button takes the defaults.
 */
package l0;

public final class a {
    public static final int[] a = new int[2];
}
