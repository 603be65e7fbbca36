/*
 * Declares an empty final class with no fields or methods.
 */
package in.wellefen.app;

public final class Placeholder {}
