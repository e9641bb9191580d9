// Stand-in for com.google.android.gms.auth.api.identity.AuthorizationRequest (Google Identity Services): the OAuth
// scopes an app asks the user to grant. The stand-in's answer does not depend on them (see Identity).
package com.google.android.gms.auth.api.identity;

import com.google.android.gms.common.api.Scope;

import java.util.List;

public final class AuthorizationRequest {
    private AuthorizationRequest() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {
        }

        public Builder setRequestedScopes(List<Scope> requestedScopes) {
            return this;
        }

        public AuthorizationRequest build() {
            return new AuthorizationRequest();
        }
    }
}
