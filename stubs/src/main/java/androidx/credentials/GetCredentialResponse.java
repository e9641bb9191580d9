// Stand-in for androidx.credentials.GetCredentialResponse (Jetpack Credential Manager): the credential a get request
// returned.
package androidx.credentials;

public class GetCredentialResponse {
    private final Credential credential;

    public GetCredentialResponse(Credential credential) {
        this.credential = credential;
    }

    public Credential getCredential() {
        return credential;
    }
}
