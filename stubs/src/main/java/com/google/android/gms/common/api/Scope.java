// Stand-in for com.google.android.gms.common.api.Scope (Google Play services): an OAuth 2.0 scope, named by its URI
// (which must not be empty). The stand-in's authorization answers the same for any scopes (see Identity).
package com.google.android.gms.common.api;

public final class Scope {
    public Scope(String scopeUri) {
        if (scopeUri == null || scopeUri.trim().isEmpty()) {
            throw new IllegalArgumentException("scopeUri must not be null or empty");
        }
    }
}
