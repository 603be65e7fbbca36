/*
 * Runs the subscription purchase and restore flows against the billing client kept in client, and
 * acts as that client's purchase listener. open checks the billing setup and sign-in, connects,
 * and then takes one of two paths. The purchase path runs products, handleProductDetails,
 * showPlanChooser and then onPlanChosen, which launches the billing flow. The restore path runs
 * restore and then handleRestoreResult, which forwards any owned purchases to onPurchasesUpdated.
 * onPurchasesUpdated hands purchaseStatusMessage and closeAndOpenPremium to
 * MembershipScreens.work. Failures go through unavailable, which shows a toast and calls close.
 */
package in.wellefen.app;

import J0.n_2;

import T.D_2;
import T.e_2;
import T.j_2;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import billing.ProductList;
import billing.Purchase;
import billing.PurchasesUpdatedListener;
import billing.UpdateResult;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

final class PlayPurchases implements PurchasesUpdatedListener {
  private final InboxActivity app;

  private final T.b client;

  public PlayPurchases(InboxActivity app) {
    this.app = app;
    // Builds the Play Billing client with pending purchases enabled.
    T.a builder = new T.a(app);
    builder.c = this;
    builder.a = new E.a(4);
    builder.d = 2;
    if (app == null) {
      throw new IllegalArgumentException("Please provide a valid Context.");
    }
    if (builder.c == null) {
      throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
    }
    if (builder.a == null) {
      throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
    }
    // builder.a() decides which of the two client classes is built. Both are held as T.d_2, and
    // restore depends on that when it casts client back.
    T.d_2 billingClient;
    if (builder.c != null) {
      billingClient = builder.a()
          ? new T.B_2(builder.a, app, builder.c, builder)
          : new T.d_2(builder.a, app, builder.c, builder);
    } else {
      billingClient = builder.a()
          ? new T.B_2(builder.a, app, builder)
          : new T.d_2(builder.a, app, builder);
    }
    client = billingClient;
  }

  /**
   * Called from the plan list with the tapped index which. That index selects the entry of
   * chosenPlan, the same list the labels were built from, so label i always matches offer i. The
   * offer's token must not be empty, and it is written to paramsBuilder.c last.
   */
  private static void onPlanChosen(
      PlayPurchases plan,
      T.l_2 offerList,
      List chosenPlan,
      DialogInterface dialog,
      int which) {
      C0.b paramsBuilder = new C0.b(7, false);
      paramsBuilder.b = offerList;
      if (offerList.a() != null) {
        String oneTimeToken = offerList.a().a;
        if (oneTimeToken != null) {
          paramsBuilder.c = oneTimeToken;
        }
      }
      String offerToken = ((T.k_2) chosenPlan.get(which)).b;
      if (TextUtils.isEmpty(offerToken)) {
        throw new IllegalArgumentException("offerToken can not be empty");
      }
      paramsBuilder.c = offerToken;
      if (paramsBuilder.b == null) {
        throw new NullPointerException("ProductDetails is required for constructing ProductDetailsParams.");
      }
      T.f_2 productDetailsParams = new T.f_2(paramsBuilder);
      T.b client = plan.client;
      InboxActivity app = plan.app;
      // The account id given to the flow is Ledger.hash of the user id, not the raw id.
      String accountId = Ledger.hash(AuthSession.uid(app));
      ArrayList<T.f_2> paramsList = new ArrayList<>(Collections.singletonList(productDetailsParams));
      boolean empty = paramsList.isEmpty();
      if (empty) {
        throw new IllegalArgumentException("Details of the products must be provided.");
      }
      for (T.f_2 params : paramsList) {
        if (params == null) {
          throw new IllegalArgumentException("ProductDetailsParams cannot be null.");
        }
      }
      n_2 flowParams = new n_2();
      // True only when the first product's JSON has a non-empty packageName.
      flowParams.a_2 = !empty && !paramsList.get(0).a.b.optString("packageName").isEmpty();
      flowParams.b = accountId;
      boolean hasOldPurchase = !(TextUtils.isEmpty(null) && TextUtils.isEmpty(null));
      boolean noExternalTransaction = TextUtils.isEmpty(null);
      if (hasOldPurchase && !noExternalTransaction) {
        throw new IllegalArgumentException("Please provide old purchase information(token/id) or original external transaction id, not both.");
      }
      flowParams.c = new E.a(3);
      flowParams.e = new ArrayList<>();
      flowParams.d = S.J0_2.j(paramsList.toArray());
      // A nonzero a in the launch result is handled as billing being unavailable, which also
      // closes the client.
      if (client.b(app, flowParams).a != 0) plan.unavailable();
  }

   private static void onCancel(PlayPurchases plan, DialogInterface dialog) {
    plan.close();
  }

  static void openPremiumScreen(PlayPurchases plan)
  {
    MembershipScreens.premium(plan.app);
  }
  static void closeAndOpenPremium(PlayPurchases plan)
{   plan.close();
    MembershipScreens.premium(plan.app);
}
  static void showUnavailableToast(PlayPurchases plan)
{
    plan.app.toast("Google Play billing is unavailable. Install the Play test release and retry");
}
/**
 * Skips purchases for any other product id. A purchase in state 4 only sets the pending flag, and
 * a missing purchaseState defaults to 1, so it counts as complete. Each remaining purchase is sent
 * to the server through PremiumAccess.purchase, using the token field first and purchaseToken as
 * the fallback. An exception there stops the loop and propagates. The message then reads the saved
 * entitlement, so active outranks pending: one pending purchase and no saved entitlement yields
 * the pending message.
 */
static String purchaseStatusMessage(
    PlayPurchases plan,
    List purchases)
    throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
        KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
        UnrecoverableKeyException, CertificateException, BadPaddingException,
        IllegalBlockSizeException, NoSuchPaddingException, JSONException {
      boolean pending = false;
      for (Purchase purchase : (List<Purchase>) purchases) {
        if (!purchase.getProductIds().contains(new CloudConfig(plan.app).product)) {
          continue;
        }
        JSONObject json = purchase.jsonObject;
        // Purchase state 4 marks a payment that has not completed yet.
        if (json.optInt("purchaseState", 1) == 4) {
          pending = true;
          continue;
        }
        PremiumAccess.purchase(plan.app, json.optString("token", json.optString("purchaseToken")));
      }
      if (PremiumAccess.active(plan.app)) {
        return "Premium is active";
      }
      if (pending) {
        return "Payment is pending. Premium activates after payment completes";
      }
      return "No active Premium subscription found";
    }
   /**
    * Runs on the UI thread, posted from handleProductDetails. A destroyed activity gets no dialog,
    * only close. Labels and subscriptions share indexes, so which picks the matching offer. Cancel
    * closes the client.
    */
   static void showPlanChooser(PlayPurchases plan, List<String> labels, T.l_2 offerList, List subscriptions) {
    if (plan.app.isDestroyed()) {
      plan.close();
      return;
    }
    SpendDialog presenter = new SpendDialog(plan.app, true);
    presenter.setTitle("Premium · auto-renewing plans");

    presenter.setItems(
        labels.toArray(new String[0]),
        (dialog, which) -> onPlanChosen(plan, offerList, subscriptions, dialog, which));
    presenter.setNegativeButton("Cancel", (dialog, which) -> onCancel(plan, dialog));
    presenter.show();
  }
/**
 * Turns the two ISO 8601 periods used here into words and returns any other value unchanged. P1M
 * gives month, P1Y gives year, and P3M stays P3M.
 */
public static String period(String period) {
    if ("P1M".equals(period)) {
        return "month";
    }
    return "P1Y".equals(period) ? "year" : period;
}
/**
 * Refreshes the entitlement from the server first, so the message reflects the account's current
 * state rather than the last saved record.
 */
static String restoreStatusMessage(PlayPurchases plan)
    throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
        KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
        UnrecoverableKeyException, CertificateException, BadPaddingException,
        IllegalBlockSizeException, NoSuchPaddingException, JSONException {
      PremiumAccess.refresh(plan.app);
      if (PremiumAccess.active(plan.app)) {
        return "Premium restored";
      }
      return "No active Premium subscription found";
}
/**
 * Only the first returned product is used, matching the single product that products asks for. A
 * nonzero result, an empty product list, or no subscription offers each end in unavailable.
 */
static void handleProductDetails(PlayPurchases plan, UpdateResult result, ProductList productDetails) {
        if (result.a != 0
                || ((List<T.l_2>) productDetails.items).isEmpty()) {
            plan.unavailable();
            return;
        }
        T.l_2 offerList = ((List<T.l_2>) productDetails.items).get(0);
        ArrayList<T.k_2> subscriptions =  offerList.h;
        if (subscriptions == null || subscriptions.isEmpty()) {
            plan.unavailable();
            return;
        }
        // Each label is the offer's a, a dot, and then every price phase as price / period, joined
        // by then. For example, offer basic with phases ($1, P1M) and ($10, P1Y) gives basic · $1
        // / month then $10 / year.
        ArrayList<String> labels = new ArrayList<>();
        for (T.k_2 subscription : subscriptions) {
            ArrayList<String> parts = new ArrayList<>();
            for (j_2 price : (List<j_2>) subscription.c.b_2) {
                parts.add(price.a + " / " + period(price.b));
            }
            labels.add(subscription.a + " · " + String.join(" then ", parts));
        }
        // Posts to the UI thread so the dialog is built there, whichever thread delivered this
        // result.
        plan.app.runOnUiThread(() -> showPlanChooser(plan, labels, offerList, subscriptions));
    }

    /**
     * A nonzero result ends in unavailable. With no owned purchases, the client is closed and the
     * server is asked for the entitlement instead, and the premium screen opens afterwards.
     * Otherwise the purchases take the same verification path as a new purchase.
     */
    public static void handleRestoreResult(PlayPurchases plan, UpdateResult billingResult, List purchases) {
        if (billingResult.a != 0) {
            plan.unavailable();
            return;
        }
        if (purchases.isEmpty()) {
            MembershipScreens.work(
                    plan.app,
                    "Checking plan",
                    () -> restoreStatusMessage(plan),
                    () -> openPremiumScreen(plan));
            plan.close();
            return;
        }
                plan.onPurchasesUpdated(billingResult, purchases);
    }

  /**
   * Requests details for the single subscription product named in CloudConfig, with type subs, and
   * passes the answer to handleProductDetails.
   */
  final void products() {
    C0.b productBuilder = new C0.b(8, false);
    String productId = (String) (productBuilder.b = new CloudConfig(app).product);
    productBuilder.c = "subs";
    if (productId == null) {
      throw new IllegalArgumentException("Product id must be provided.");
    }
    T.q_2 product = new T.q_2(productBuilder);
    T.b client = this.client;
    j0.i_2 paramsBuilder = new j0.i_2();
    List<T.q_2> productList = Collections.singletonList(product);
    if (productList == null || productList.isEmpty()) {
      throw new IllegalArgumentException("Product list cannot be empty.");
    }
    // Product types other than play_pass_subs must all match. With one product this check cannot
    // fail.
    HashSet<String> productTypes = new HashSet<>();
    for (T.q_2 item : productList) {
      if (!"play_pass_subs".equals(item.b)) {
        productTypes.add(item.b);
      }
    }
    if (productTypes.size() > 1) {
      throw new IllegalArgumentException("All products should be of the same product type.");
    }
    // The list is converted to an S.l0_2 before it goes into the request. A plain list such as the
    // singleton above takes the S.J0_2.j branch.
    S.l0_2 immutableProducts;
    if (productList instanceof S.l0_2) {
      immutableProducts = ((S.l0_2) productList).c();
      if (immutableProducts.g()) {
        Object[] items = immutableProducts.toArray(S.l0_2.b);
        immutableProducts = S.J0_2.h(items.length, items);
      }
    } else {
      immutableProducts = S.J0_2.j(productList.toArray());
    }
    paramsBuilder.a = immutableProducts;
    if (immutableProducts == null) {
      throw new IllegalArgumentException("Product list must be set to a non empty list.");
    }
    client.c(new m0.g_2(paramsBuilder), (x0, y0) -> handleProductDetails(this, x0, y0));
  }

  /**
   * Queries owned purchases and hands the outcome to a PurchaseTask built on this object.
   */
  final void restore() {
    T.b client = this.client;
    PurchaseTask callbacks = new PurchaseTask(this);
    // This cast holds because the constructor assigns client only once, always with a T.d_2 or a
    // T.B_2, which is assignable to T.d_2.
    T.d_2 billingClient = (T.d_2) client;
    // Queries owned subscriptions; reports an error result when the query cannot be scheduled.
    if (billingClient.i(new D_2(billingClient, callbacks), 30000L, new S.y_2(6, billingClient, callbacks),
        Looper.myLooper() == null ? billingClient.e : new Handler(Looper.myLooper())) == null) {
      // When the query cannot be scheduled, the callbacks are still called once, with the result
      // from billingClient.B().
      UpdateResult result = billingClient.B();
      billingClient.k(25, 9, result);
      callbacks.restorePurchases(result, S.N_2.f);
    }
  }

  /**
   * The toast is posted to the UI thread, but close runs at once on the calling thread.
   */
  final void unavailable() {
    app.runOnUiThread(() -> showUnavailableToast(this));
    close();
  }

  public final void close() {
    client.a();
  }

  /**
   * When a is 1, the client is only closed and no toast is shown. Any other nonzero a, or a null
   * list, counts as unavailable. Otherwise verification goes to MembershipScreens.work, with
   * closeAndOpenPremium as the follow-up.
   */
  @Override
  public final void onPurchasesUpdated(UpdateResult result, List purchases) {
    if (result.a == 1) {
      close();
      return;
    }
    if (result.a != 0 || purchases == null) {
      unavailable();
      return;
    }
    MembershipScreens.work(
        app,
        "Verifying purchase",
        () -> purchaseStatusMessage(this, purchases),
        () -> closeAndOpenPremium(this));
  }

  /**
   * The checks run in order: billing setup first, then sign-in. Each failed check sends the user
   * to its own screen and stops there, so the client connects only after both pass. Once setup
   * succeeds, restore chooses between the restore path and the product query. A failed setup ends
   * in unavailable.
   */
  public final void open(final boolean restore) {
    if (!new CloudConfig(app).billingReady()) {
      MembershipScreens.setup(app);
      return;
    }
    if (!AuthSession.signedIn(app)) {
      MembershipScreens.login(app, false);
      return;
    }
    app.toast("Connecting to Google Play");
    client.d(new e_2() {
      @Override
      public final void onBillingServiceDisconnected() {}

      @Override
      public final void onBillingSetupFinished(UpdateResult result) {
        if (result.a != 0) {
          unavailable();
          return;
        }
        if (restore) {
          PlayPurchases.this.restore();
        } else {
          products();
        }
      }
    });
  }
}
