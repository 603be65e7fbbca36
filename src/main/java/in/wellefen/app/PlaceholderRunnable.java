package in.wellefen.app;

/**
 * The local is never used; the read itself is what matters.
 */
public final class PlaceholderRunnable implements Runnable {
    @Override public void run() {
        // Reading the field loads MembershipScreens.
        int state = MembershipScreens.state;
    }
}
