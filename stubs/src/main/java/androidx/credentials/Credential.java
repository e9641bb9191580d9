// Stand-in for androidx.credentials.Credential (Jetpack Credential Manager): a credential returned by a get request,
// named by its type and carrying its data in a Bundle.
package androidx.credentials;

import android.os.Bundle;

public abstract class Credential {
    private final String type;
    private final Bundle data;

    Credential(String type, Bundle data) {
        this.type = type;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public Bundle getData() {
        return data;
    }
}
