// Stand-in for com.google.android.gms.auth.api.identity.AuthorizationResult (Google Identity Services): the answer
// to an authorization request: either access is granted, or the user must act first, through the PendingIntent
// (hasResolution).
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

public final class AuthorizationResult {
    private final PendingIntent pendingIntent;

    AuthorizationResult(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    public boolean hasResolution() {
        return pendingIntent != null;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }
}
