/*
 * Stand-in for the task executors of the Play services libraries (obfuscated J0.f_2): a runs on
 * the main thread, b on the calling thread.
 */
package J0;

public final class f_2 {
    public static final l_2 a = new l_2();
    public static final k_2 b = new k_2();
}
