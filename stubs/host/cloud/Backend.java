/*
 * Stand-in for the app's own backend at service_url (POST, JSON, Bearer ID token of Identity).
 * The licence part always refuses: /entitlement answers no Premium and no admin, /coupons/redeem,
 * /purchases/verify and the Premium household operations (create, join, write) are refused, and
 * every /admin/* call is refused since nobody is an admin. /account/delete deletes the account and
 * the households it owns. /household/* keeps shared households in memory (members and the members'
 * ciphertext): list, read (at version 0) and invite (single-use codes valid 24 hours) answer.
 */
package host.cloud;

import com.sun.net.httpserver.HttpExchange;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Backend {
    private static final class Household {
        final String owner;
        final Set<String> members = ConcurrentHashMap.newKeySet();
        String data = "";
        Household(String owner) { this.owner = owner; members.add(owner); }
    }

    private static final Map<String, Household> HOUSEHOLDS = new ConcurrentHashMap<>();
    /** Invitation code → {household id, expiry in ms}. */
    private static final Map<String, String[]> INVITES = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private Backend() {}

    private static CloudServers.Refusal refuse(int code, String message) throws Exception {
        return new CloudServers.Refusal(code, new JSONObject().put("error", message));
    }

    /**
     * Puts a household that exists on the server, made earlier by its owner, into the store: its
     * id, owner, other members and the records sealed with the household password.
     */
    public static void household(String id, String owner, String data, String... members) {
        Household household = new Household(owner);
        household.members.addAll(Set.of(members));
        household.data = data;
        HOUSEHOLDS.put(id, household);
    }

    static Object answer(HttpExchange exchange, byte[] body) throws Exception {
        String uid = Identity.uid(CloudServers.bearer(exchange));
        if (uid == null) throw refuse(401, "Sign in again");
        JSONObject in = CloudServers.json(body);
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/admin/")) throw refuse(403, "Admin access required");
        switch (path) {
            case "/entitlement":
                return new JSONObject().put("expires", 0).put("lifetime", false).put("admin", false);
            case "/coupons/redeem":
            case "/purchases/verify":
            case "/household/create":
            case "/household/join":
            case "/household/write":
                throw refuse(403, Identity.verified(uid) ? "Premium is not available" : "Verify your email first");
            case "/account/delete":
                Identity.delete(uid);
                HOUSEHOLDS.values().removeIf(household -> household.owner.equals(uid));
                return new JSONObject();
            case "/household/list":
                JSONArray households = new JSONArray();
                for (Map.Entry<String, Household> entry : HOUSEHOLDS.entrySet())
                    if (entry.getValue().members.contains(uid))
                        households.put(new JSONObject().put("id", entry.getKey()).put("owner", entry.getValue().owner.equals(uid)));
                return new JSONObject().put("households", households);
            default:
                if (!path.startsWith("/household/")) throw refuse(404, "Not found");
        }
        Household household = HOUSEHOLDS.get(in.optString("id"));
        if (household == null || !household.members.contains(uid)) throw refuse(403, "Not a member of this household");
        switch (path) {
            case "/household/invite":
                String code = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36).toUpperCase();
                INVITES.put(code, new String[]{in.getString("id"), String.valueOf(System.currentTimeMillis() + 24L * 60 * 60 * 1000)});
                return new JSONObject().put("code", code);
            case "/household/read":
                return new JSONObject().put("data", household.data).put("version", 0);
            default:
                throw refuse(404, "Not found");
        }
    }
}
