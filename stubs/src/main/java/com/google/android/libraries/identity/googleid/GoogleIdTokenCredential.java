// Stand-in for com.google.android.libraries.identity.googleid.GoogleIdTokenCredential (Sign in with Google for
// Credential Manager): a Google ID token credential (the account's email as id, and the token), kept in its data
// Bundle so createFrom can rebuild it from a CustomCredential. A test builds one with the Builder to give
// CredentialManagerImpl.setAvailableCredential.
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

import androidx.credentials.CustomCredential;

public final class GoogleIdTokenCredential extends CustomCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
    private static final String BUNDLE_KEY_ID = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID";
    private static final String BUNDLE_KEY_ID_TOKEN = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN";

    private final String id;

    private GoogleIdTokenCredential(String id, String idToken) {
        super(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, toBundle(id, idToken));
        this.id = id;
    }

    private static Bundle toBundle(String id, String idToken) {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_ID, id);
        bundle.putString(BUNDLE_KEY_ID_TOKEN, idToken);
        return bundle;
    }

    public static GoogleIdTokenCredential createFrom(Bundle data) {
        String id = data.getString(BUNDLE_KEY_ID);
        String idToken = data.getString(BUNDLE_KEY_ID_TOKEN);
        if (id == null || idToken == null) {
            throw new GoogleIdTokenParsingException(new IllegalArgumentException("The bundle holds no Google ID token credential"));
        }
        return new GoogleIdTokenCredential(id, idToken);
    }

    public String getId() {
        return id;
    }

    public static final class Builder {
        private String id;
        private String idToken;

        public Builder() {
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setIdToken(String idToken) {
            this.idToken = idToken;
            return this;
        }

        public GoogleIdTokenCredential build() {
            if (id == null || idToken == null) {
                throw new IllegalArgumentException("id and idToken must be set");
            }
            return new GoogleIdTokenCredential(id, idToken);
        }
    }
}
