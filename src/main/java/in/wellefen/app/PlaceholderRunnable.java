package in.wellefen.app;

/**
 * An action that does nothing, like the empty button actions of MembershipScreens.
 */
public final class PlaceholderRunnable implements Runnable {
    @Override public void run() {
    }
}
