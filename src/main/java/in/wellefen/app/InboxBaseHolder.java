/*
 * Empty abstract base type that declares no members or behaviour.
 */
package in.wellefen.app;

public abstract class InboxBaseHolder {
}
