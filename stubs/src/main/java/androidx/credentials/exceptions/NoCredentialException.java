// Stand-in for androidx.credentials.exceptions.NoCredentialException (Jetpack Credential Manager): a get request
// found no credential to return (no account on the device).
package androidx.credentials.exceptions;

public class NoCredentialException extends GetCredentialException {
    public static final String TYPE_FRAMEWORK_TYPE_NO_CREDENTIAL = "android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL";

    public NoCredentialException() {
        this(null);
    }

    public NoCredentialException(CharSequence errorMessage) {
        super(TYPE_FRAMEWORK_TYPE_NO_CREDENTIAL, errorMessage);
    }
}
