// Stand-in for androidx.credentials.exceptions.GetCredentialException (Jetpack Credential Manager): a get request
// failed; the subclass names why.
package androidx.credentials.exceptions;

public abstract class GetCredentialException extends Exception {
    protected GetCredentialException(CharSequence errorMessage) {
        super(errorMessage == null ? null : errorMessage.toString());
    }
}
