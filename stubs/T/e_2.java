/*
 * Stand-in for the Play Billing library's connection listener (obfuscated T.e_2).
 */
package T;

import billing.UpdateResult;

public interface e_2 {
    void onBillingServiceDisconnected();

    void onBillingSetupFinished(UpdateResult result);
}
