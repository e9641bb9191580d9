// Stand-in for com.google.android.gms.auth.api.identity.AuthorizationRequest (Google Identity Services): the OAuth
// scopes an app asks the user to grant.
package com.google.android.gms.auth.api.identity;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

public final class AuthorizationRequest {
    private final List<Scope> requestedScopes;

    private AuthorizationRequest(List<Scope> requestedScopes) {
        this.requestedScopes = requestedScopes;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private List<Scope> requestedScopes;

        private Builder() {
        }

        public Builder setRequestedScopes(List<Scope> requestedScopes) {
            this.requestedScopes = new ArrayList<>(requestedScopes);
            return this;
        }

        public AuthorizationRequest build() {
            return new AuthorizationRequest(requestedScopes);
        }
    }
}
