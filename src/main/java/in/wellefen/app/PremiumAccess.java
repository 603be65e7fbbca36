/*
 * Keeps the Premium entitlement returned by the server, saved in SecretBox under entitlement and
 * tied to the signed-in user. purchase, redeem and refresh each post to a server path through
 * update, which stamps the response with the user id and the check time before saving it. active,
 * description, details and require only read that saved record. A record saved for another user
 * counts as absent.
 */
package in.wellefen.app;

import android.content.Context;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.time.Instant;
import java.time.ZoneId;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

final class PremiumAccess {
  public PremiumAccess() {}

  /**
   * All four conditions must hold: the record's uid matches the current user, that user id is not
   * empty, expires is in the future, and checked is less than 259200000 ms (72 hours) old. So a
   * record checked at noon stops counting 72 hours later, even if expires is a year away, until
   * another update saves it again. Any failure to read or parse the record gives false.
   */
  public static boolean active(Context context) {
    try {
      JSONObject values = new JSONObject(SecretBox.get(context, "entitlement"));
      return values.optString("uid").equals(AuthSession.uid(context))
          && !AuthSession.uid(context).isEmpty()
          && values.optLong("expires") > System.currentTimeMillis()
          && values.optLong("checked") + 259200000L
              > System.currentTimeMillis();
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * details is read only after active holds, so the record belongs to the current user. The
   * lifetime flag wins over the expiry date, and the date is shown in the device's default time
   * zone.
   */
  public static String description(Context context) {
    if (!active(context)) {
      return "WelleFen Free";
    }
    JSONObject values = details(context);
    if (values.optBoolean("lifetime")) {
      return "Lifetime Premium";
    }
    return "Premium until "
        + Instant.ofEpochMilli(values.optLong("expires"))
            .atZone(ZoneId.systemDefault())
            .toLocalDate();
  }

  /**
   * Never returns null. An unreadable record, or one saved for another user, gives an empty
   * object, so callers can use the opt getters without checks. Unlike active, this ignores expiry
   * and the age of the check.
   */
  public static JSONObject details(Context context) {
    try {
      JSONObject values = new JSONObject(SecretBox.get(context, "entitlement"));
      if (!values.optString("uid").equals(AuthSession.uid(context))) {
        return new JSONObject();
      }
      return values;
    } catch (Exception ignored) {
      return new JSONObject();
    }
  }

  public static void purchase(Context context, String token)
      throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
          KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
          UnrecoverableKeyException, CertificateException, BadPaddingException,
          IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    update(context, "/purchases/verify", new JSONObject().put("purchaseToken", token));
  }

  /**
   * The profile is refreshed first, and the code is trimmed so spaces around a typed code are not
   * sent.
   */
  public static void redeem(Context context, String code)
      throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
          KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
          UnrecoverableKeyException, CertificateException, BadPaddingException,
          IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    AuthSession.refreshProfile(context);
    update(context, "/coupons/redeem", new JSONObject().put("code", code.trim()));
  }

  /**
   * Without a verified email, the saved entitlement is removed, so active turns false, and the
   * server is not contacted.
   */
  public static void refresh(Context context)
      throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
          KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
          UnrecoverableKeyException, CertificateException, BadPaddingException,
          IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    AuthSession.refreshProfile(context);
    if (!AuthSession.emailVerified(context)) {
      SecretBox.remove(context, "entitlement");
      return;
    }
    update(context, "/entitlement", new JSONObject());
  }

  public static void require(Context context) {
    if (!active(context)) {
      throw new IllegalStateException("An active Premium plan is required");
    }
  }

  /**
   * Fails early unless premium is set up. The user id is read before the request and compared
   * after it, so a response that arrives after the account changed is discarded rather than saved
   * under the new user. Saving comes last, so any exception from the request leaves the old record
   * in place.
   */
  private static void update(
      Context context,
      String path,
      JSONObject body)
      throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
          KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
          UnrecoverableKeyException, CertificateException, BadPaddingException,
          IllegalBlockSizeException, NoSuchPaddingException, JSONException {
    CloudConfig service = new CloudConfig(context);
    if (!service.premiumReady()) {
      throw new IllegalStateException("Subscriptions will open after publisher setup");
    }
    String uid = AuthSession.uid(context);
    JSONObject response = CloudHttp.json(
        "POST",
        service.endpoint + path,
        AuthSession.token(context, true),
        body);
    if (!uid.equals(AuthSession.uid(context))) {
      throw new IllegalStateException("Account changed. Retry");
    }
    // These uid and checked fields are the ones that active and details test.
    response.put("uid", uid).put("checked", System.currentTimeMillis());
    SecretBox.put(context, "entitlement", response.toString());
  }
}
