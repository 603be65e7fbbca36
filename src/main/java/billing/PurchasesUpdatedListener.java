/*
 * Callback that receives purchase updates as a result object plus a raw list of purchases.
 */
package billing;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(UpdateResult client, List purchases);
}
