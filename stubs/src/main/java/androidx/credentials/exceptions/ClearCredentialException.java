// Stand-in for androidx.credentials.exceptions.ClearCredentialException (Jetpack Credential Manager): clearing the
// sign-in state failed (the stand-in's clearing never does).
package androidx.credentials.exceptions;

public abstract class ClearCredentialException extends Exception {
}
