/*
 * An immutable product line of a purchase: an id, a quantity and an optional auto-renew flag,
 * built directly or from a JSON object. Equality and hashing cover all three fields.
 */
package billing;

import android.text.TextUtils;

import java.util.Objects;

import org.json.JSONObject;

public final class ProductItem {
    public final String productId;
    public final int quantity;
    public final Boolean autoRenewing;

    public ProductItem(String productId, int quantity, Boolean autoRenewing) {
        this.productId = productId;
        this.quantity = quantity;
        this.autoRenewing = autoRenewing;
    }

    public ProductItem(JSONObject json) {
        this.productId = json.optString("productId");
        // Without a quantity key, optInt gives 0; Purchase, by contrast, defaults a missing
        // quantity to 1.
        this.quantity = json.optInt("quantity");
        // Null records that the key was absent, so equals treats an absent flag and false as
        // different.
        this.autoRenewing = json.has("autoRenewing") ? json.optBoolean("autoRenewing") : null;
    }

    @Override
    public final boolean equals(Object oth) {
        if (this == oth) return true;
        if (!(oth instanceof ProductItem)) return false;
        ProductItem other = (ProductItem) oth;
        // TextUtils.equals also counts two null ids as equal.
        return this.quantity == other.quantity && TextUtils.equals(this.productId, other.productId) && Objects.equals(this.autoRenewing, other.autoRenewing);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.productId, this.quantity, this.autoRenewing);
    }

    @Override
    public final String toString() {
        return "Product: { productId: " + this.productId + ", quantity: " + this.quantity + ", autoRenewing: " + this.autoRenewing + " }";
    }
}
