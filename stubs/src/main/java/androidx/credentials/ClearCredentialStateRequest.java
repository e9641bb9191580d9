// Stand-in for androidx.credentials.ClearCredentialStateRequest (Jetpack Credential Manager): asks the providers to
// forget the user's sign-in state (sign-out).
package androidx.credentials;

public class ClearCredentialStateRequest {
    public ClearCredentialStateRequest() {
    }
}
