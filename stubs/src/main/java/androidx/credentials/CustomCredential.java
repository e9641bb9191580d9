// Stand-in for androidx.credentials.CustomCredential (Jetpack Credential Manager): a credential of a type defined
// outside the library (a Google ID token, for one).
package androidx.credentials;

import android.os.Bundle;

public class CustomCredential extends Credential {
    public CustomCredential(String type, Bundle data) {
        super(type, data);
    }
}
