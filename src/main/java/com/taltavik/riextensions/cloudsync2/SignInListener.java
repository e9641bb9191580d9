/*
 * Callback saying whether sign-in was cancelled and whether it succeeded.
 */
package com.taltavik.riextensions.cloudsync2;

public interface SignInListener {
    void onComplete(boolean isCancelled, boolean isSignInSuccessful);
}
