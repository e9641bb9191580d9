// Stand-in for com.google.android.ump.ConsentRequestParameters (Google User Messaging Platform 2.1+): the request's
// debug settings change nothing here (see ConsentDebugSettings).
package com.google.android.ump;

public class ConsentRequestParameters {
    private ConsentRequestParameters() {
    }

    public static final class Builder {
        public Builder() {
        }

        public Builder setConsentDebugSettings(ConsentDebugSettings consentDebugSettings) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
