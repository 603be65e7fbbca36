/*
 * Stand-in for Google Play services' OAuth scope: uri names it.
 */
package com.google.android.gms.common.api;

public final class Scope {
    public final String uri;

    public Scope(int version, String uri) {
        this.uri = uri;
    }
}
