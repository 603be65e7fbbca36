/*
 * Stand-in for Google Identity's authorization request: the scopes asked for and the account
 * they are asked of (null: the user picks one). The other options are not used by this stand-in.
 */
package com.google.android.gms.auth.api.identity;

import android.accounts.Account;
import android.os.Bundle;

import com.google.android.gms.common.api.Scope;

import java.util.List;

public final class AuthorizationRequest {
    public final List<Scope> requestedScopes;
    public final Account account;

    public AuthorizationRequest(List<Scope> requestedScopes, String serverClientId, boolean offlineAccess,
            boolean forceCode, Account account, String hostedDomain, String sessionId, boolean includeGranted,
            Bundle options, boolean optional, int flags) {
        this.requestedScopes = requestedScopes;
        this.account = account;
    }
}
