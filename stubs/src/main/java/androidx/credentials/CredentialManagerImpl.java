// Stand-in for the Jetpack Credential Manager's implementation behind CredentialManager.create(). There is no
// account on the device: a get request fails with NoCredentialException, unless a test's own call made a credential
// available (setAvailableCredential), which every request then returns. Clearing the
// credential state succeeds. Callbacks run on the executor the call was given, as the library does.
package androidx.credentials;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import java.util.concurrent.Executor;

public final class CredentialManagerImpl implements CredentialManager {
    private static volatile Credential availableCredential;

    CredentialManagerImpl(Context context) {
    }

    /** Test-only: the credential a sign-in returns (null, the default: no account, requests fail). */
    public static void setAvailableCredential(Credential credential) {
        availableCredential = credential;
    }

    @Override
    public void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
                                   Executor executor,
                                   final CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        final Credential credential = availableCredential;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (credential == null) {
                    callback.onError(new NoCredentialException("No credentials available"));
                } else {
                    callback.onResult(new GetCredentialResponse(credential));
                }
            }
        });
    }

    @Override
    public void clearCredentialStateAsync(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
                                          Executor executor,
                                          final CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                callback.onResult(null);
            }
        });
    }
}
