/*
 * Runnable that calls one of three static PlayPurchases methods with the stored purchases: kind 0
 * calls showUnavailableToast, 1 calls openPremiumScreen, and any other value calls
 * closeAndOpenPremium.
 */
package in.wellefen.app;

public final class PurchaseTask2 implements Runnable {
    public final int kind;
    public final PlayPurchases purchases;

    public PurchaseTask2(PlayPurchases purchases, int kind) {
        this.kind = kind;
        this.purchases = purchases;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: PlayPurchases.showUnavailableToast(purchases); break;
            case 1: PlayPurchases.openPremiumScreen(purchases); break;
            default: PlayPurchases.closeAndOpenPremium(purchases); break;
        }
    }
}
