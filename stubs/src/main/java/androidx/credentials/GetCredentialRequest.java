// Stand-in for androidx.credentials.GetCredentialRequest (Jetpack Credential Manager): the credential options a
// sign-in asks for.
package androidx.credentials;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GetCredentialRequest {
    private final List<CredentialOption> credentialOptions;

    private GetCredentialRequest(List<CredentialOption> credentialOptions) {
        this.credentialOptions = Collections.unmodifiableList(new ArrayList<>(credentialOptions));
    }

    public static final class Builder {
        private final List<CredentialOption> credentialOptions = new ArrayList<>();

        public Builder() {
        }

        public Builder addCredentialOption(CredentialOption credentialOption) {
            credentialOptions.add(credentialOption);
            return this;
        }

        // With no account on the device the stand-in answers NoCredentialException either way, as the library
        // does when immediately available credentials are preferred.
        public Builder setPreferImmediatelyAvailableCredentials(boolean preferImmediatelyAvailableCredentials) {
            return this;
        }

        public GetCredentialRequest build() {
            return new GetCredentialRequest(credentialOptions);
        }
    }
}
