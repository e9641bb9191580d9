// Stand-in for androidx.credentials.exceptions.NoCredentialException (Jetpack Credential Manager): a get request
// found no credential to return (no account on the device).
package androidx.credentials.exceptions;

public class NoCredentialException extends GetCredentialException {
    public NoCredentialException(CharSequence errorMessage) {
        super(errorMessage);
    }
}
