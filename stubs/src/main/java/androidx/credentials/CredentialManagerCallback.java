// Stand-in for androidx.credentials.CredentialManagerCallback (Jetpack Credential Manager): receives the outcome of
// an asynchronous Credential Manager call, on the executor the call was given.
package androidx.credentials;

public interface CredentialManagerCallback<R, E> {
    void onResult(R result);

    void onError(E e);
}
