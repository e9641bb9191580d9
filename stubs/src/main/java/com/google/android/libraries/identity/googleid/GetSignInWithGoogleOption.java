// Stand-in for com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption (Sign in with Google for
// Credential Manager): asks Credential Manager for a Google ID token through the "Sign in with Google" flow.
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

public class GetSignInWithGoogleOption extends CredentialOption {
    private GetSignInWithGoogleOption() {
    }

    public static final class Builder {
        // The stand-in has no server to give the server client id to.
        public Builder(String serverClientId) {
        }

        public GetSignInWithGoogleOption build() {
            return new GetSignInWithGoogleOption();
        }
    }
}
