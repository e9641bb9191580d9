// Stand-in for com.google.android.gms.auth.UserRecoverableAuthException (Google Play services auth): a token request
// needs the user to act first (consent); getIntent starts that screen. Named by the served Google API client's code.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String msg, Intent intent) {
        super(msg);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
