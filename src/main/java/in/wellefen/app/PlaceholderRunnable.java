package in.wellefen.app;

/**
 * The empty action MembershipScreens gives its buttons before their listeners are set.
 */
public final class PlaceholderRunnable implements Runnable {
    @Override public void run() {
    }
}
