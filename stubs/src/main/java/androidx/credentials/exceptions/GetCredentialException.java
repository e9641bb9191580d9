// Stand-in for androidx.credentials.exceptions.GetCredentialException (Jetpack Credential Manager): a get request
// failed; its type names why.
package androidx.credentials.exceptions;

public abstract class GetCredentialException extends Exception {
    private final String type;

    protected GetCredentialException(String type, CharSequence errorMessage) {
        super(errorMessage == null ? null : errorMessage.toString());
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
