package app.billing;

/**
 * Tests int values.
 */
public interface IntChecker {

  /**
   * Tests an int value.
   *
   * @param value the int value to be checked
   */
  boolean test(int value);
}
