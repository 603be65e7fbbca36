/*
 * Stand-in for the Play Billing library's product details (obfuscated T.l_2): a() the one-time
 * offer, h the subscription offers, b the product's JSON.
 */
package T;

import java.util.ArrayList;

import org.json.JSONObject;

public final class l_2 {
    public ArrayList<k_2> h;
    public JSONObject b;
    g_2 oneTime;

    public g_2 a() {
        return oneTime;
    }
}
