/*
 * Stand-in for a task's success listener (obfuscated J0.d_2).
 */
package J0;

public interface d_2 {
    void d(Object result);
}
