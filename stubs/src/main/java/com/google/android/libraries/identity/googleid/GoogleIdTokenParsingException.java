// Stand-in for com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException (Sign in with Google for
// Credential Manager): GoogleIdTokenCredential.createFrom was given data that holds no Google ID token credential.
// The library (Kotlin) throws it undeclared; here it is unchecked, so Java callers compile the same way.
package com.google.android.libraries.identity.googleid;

public class GoogleIdTokenParsingException extends RuntimeException {
    public GoogleIdTokenParsingException(Throwable cause) {
        super(cause);
    }
}
