// Stand-in for com.google.android.gms.auth.GoogleAuthUtil (Google Play services auth): OAuth2 access tokens for the
// Google accounts signed in to Play services. The served Google API client (GoogleAccountCredential) calls it for the
// People API. There is no Play services account here, so getToken fails as Play services does for an account it
// doesn't have ("BadUsername"; an empty name fails first, as android.accounts.Account does), and no request of the
// API client ever reaches Google's servers.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        new Account(accountName, GOOGLE_ACCOUNT_TYPE); // throws IllegalArgumentException for an empty name
        throw new GoogleAuthException("BadUsername");
    }

    // No token was ever handed out, so there is none to clear.
    public static void clearToken(Context context, String token)
            throws GooglePlayServicesAvailabilityException, GoogleAuthException, IOException {
    }
}
