/*
 * Stand-in for a task's failure listener (obfuscated J0.c_2).
 */
package J0;

public interface c_2 {
    void a(Exception failure);
}
