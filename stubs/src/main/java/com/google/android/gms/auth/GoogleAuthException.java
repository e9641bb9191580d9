// Stand-in for com.google.android.gms.auth.GoogleAuthException (Google Play services auth): a token request failed
// for good (for one, the account is unknown).
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String err) {
        super(err);
    }
}
