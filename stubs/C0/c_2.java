/*
 * Stand-in for Google Identity's authorization client (obfuscated C0.c_2). It grants the requested
 * scopes for the Google account the request names, or for the device's first Google account when
 * it names none, at once (no consent screen), with an access token from the Drive stand-in; with no
 * such account on the device the task fails.
 */
package C0;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class c_2 {
    private final Context context;

    public c_2(Context context, h0.m_2 options) {
        this.context = context;
    }

    public J0.n_2 c(AuthorizationRequest request) {
        List<Account> onDevice = Arrays.asList(AccountManager.get(context).getAccountsByType("com.google"));
        Account account = request.account == null && !onDevice.isEmpty() ? onDevice.get(0) : request.account;
        List<String> scopes = new ArrayList<>();
        for (Scope scope : request.requestedScopes) scopes.add(scope.getScopeUri());
        J0.n_2 task = new J0.n_2();
        if (account == null || !onDevice.contains(account)) {
            task.h(null, new IllegalStateException("No such Google account on this device"));
        } else {
            task.h(grant(account.name, scopes), null);
        }
        return task;
    }

    /** Reads a consent screen's answer: the chosen account and the scopes granted ("scopes"). */
    public h0.a d(Intent data) {
        String account = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (account == null) throw new IllegalArgumentException("No account was chosen");
        return grant(account, data.getStringArrayListExtra("scopes"));
    }

    private static h0.a grant(String account, List<String> scopes) {
        return new h0.a(null, host.cloud.Drive.accessToken(account), scopes);
    }
}
