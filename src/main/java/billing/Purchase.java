/*
 * One purchase, kept as its raw JSON text, its signature and the parsed JSONObject; the
 * constructor throws JSONException if the text isn't valid JSON. getProductIds reads product ids
 * from whichever supported key the JSON has. On the products path it parses ProductItem entries
 * once and caches them in products. Equality compares the JSON and signature text, while hashing
 * uses the JSON alone, which stays consistent with equals.
 */
package billing;

import app.billing.BillingConstants;
import app.billing.StateHolder;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase {
    public final String signature;
    public final JSONObject jsonObject;
    public final String json;
    /**
     * Null until getProductIds fills it, after which later calls read ids from this list instead
     * of parsing the JSON again.
     */
    public ArrayList products;

    public Purchase(String json, String signature) throws JSONException {
        this.json = json;
        this.signature = signature;
        this.jsonObject = new JSONObject(json);
        // static reads kept for class initialisation
        int count = StateHolder.count;
        Object[] obj = BillingConstants.SHARED_OBJECTS;
    }
    public final ArrayList getProductIds() {
        ArrayList<String> list = new ArrayList<String>();
        // Keys are checked in the order productIds, productId, products, and the first one present
        // wins, so when productIds exists, products is ignored.
        if (this.jsonObject.has("productIds")) {
            JSONArray jsonarray = this.jsonObject.optJSONArray("productIds");
            // A productIds value that isn't an array gives an empty list.
            if (jsonarray == null) return list;
            for (int i = 0; i < jsonarray.length(); i++) {
                list.add(jsonarray.optString(i));
            }
        }
        else {
            if (this.jsonObject.has("productId")) {
                list.add(this.jsonObject.optString("productId"));
            }
            else if (this.products != null || this.jsonObject.has("products")) {
                if (this.products == null) {
                    ArrayList products = new ArrayList();
                    if (this.jsonObject.has("products")) {
                        JSONArray jsonarray = this.jsonObject.optJSONArray("products");
                        if (jsonarray != null) {
                            for (int i = 0; i < jsonarray.length(); i++) {
                                JSONObject jsonobject = jsonarray.optJSONObject(i);
                                // Array elements that aren't objects are skipped, so there can be
                                // fewer items than array entries.
                                if (jsonobject != null) {
                                    products.add(new ProductItem(jsonobject));
                                }
                            }
                        }
                    }
                    else {
                        ArrayList collection = this.getProductIds();
                        int unum = this.jsonObject.optInt("quantity", 1);
                        Boolean bool = this.jsonObject.has("autoRenewing") ? this.jsonObject.optBoolean("autoRenewing") : null;
                        for (int i = 0; i < collection.size(); i++) {
                            String str = (String)(collection.get(i));
                            int quantity = i == 0 ? unum : 1;
                            Boolean renewing = i == 0 ? bool : null;
                            products.add(new ProductItem(str, quantity, renewing));
                        }
                    }
                    this.products = products;
                }
                // Example: products [{productId:a,quantity:2},{productId:b}] caches two items and
                // returns ids [a, b].
                for (Object prod2 : this.products) {
                    list.add(((ProductItem)prod2).productId);
                }
            }
        }
        return list;
    }

    @Override
    public final boolean equals(Object oth) {
        if (this == oth) return true;
        if (!(oth instanceof Purchase)) return false;
        Purchase other = (Purchase) oth;
        // TextUtils.equals also counts two null values as equal.
        return TextUtils.equals(this.json, other.json) && TextUtils.equals(this.signature, other.signature);
    }

    @Override
    public final int hashCode() {
        return this.json.hashCode();
    }

    @Override
    public final String toString() {
        return "Purchase. Json: " + this.json;
    }
}
