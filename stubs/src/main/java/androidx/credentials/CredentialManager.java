// Stand-in for androidx.credentials.CredentialManager (Jetpack Credential Manager): the entry point for sign-in with
// saved credentials. create() gives the stand-in's CredentialManagerImpl.
package androidx.credentials;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import java.util.concurrent.Executor;

public interface CredentialManager {
    static CredentialManager create(Context context) {
        // The CredentialManagerImpl returned here answers any get request with the credential a
        // test set or with NoCredentialException, ignoring the request, unlike the library.
        return new CredentialManagerImpl(context);
    }

    void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                            Executor executor,
                            CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback);

    void clearCredentialStateAsync(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
                                   Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback);
}
