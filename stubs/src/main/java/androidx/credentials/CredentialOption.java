// Stand-in for androidx.credentials.CredentialOption (Jetpack Credential Manager): one kind of credential a get
// request asks for, named by its type.
package androidx.credentials;

public abstract class CredentialOption {
    private final String type;

    protected CredentialOption(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
