/*
 * Stand-in for Google Identity's authorization client options (obfuscated h0.m_2): none are set.
 */
package h0;

public final class m_2 {
}
