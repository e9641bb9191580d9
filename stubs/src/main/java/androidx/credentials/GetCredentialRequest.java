// Stand-in for androidx.credentials.GetCredentialRequest (Jetpack Credential Manager): the credential options a
// sign-in asks for. The stand-in's answer does not depend on them (see CredentialManagerImpl).
package androidx.credentials;

public class GetCredentialRequest {
    private GetCredentialRequest() {
    }

    public static final class Builder {
        public Builder() {
        }

        public Builder addCredentialOption(CredentialOption credentialOption) {
            return this;
        }

        // With no account on the device the stand-in answers NoCredentialException either way, as the library
        // does when immediately available credentials are preferred.
        public Builder setPreferImmediatelyAvailableCredentials(boolean preferImmediatelyAvailableCredentials) {
            return this;
        }

        public GetCredentialRequest build() {
            return new GetCredentialRequest();
        }
    }
}
