// Stand-in for androidx.credentials.exceptions.ClearCredentialException (Jetpack Credential Manager): clearing the
// sign-in state failed; its type names why.
package androidx.credentials.exceptions;

public abstract class ClearCredentialException extends Exception {
    private final String type;

    protected ClearCredentialException(String type, CharSequence errorMessage) {
        super(errorMessage == null ? null : errorMessage.toString());
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
