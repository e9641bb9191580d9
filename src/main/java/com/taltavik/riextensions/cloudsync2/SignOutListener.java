/*
 * Callback saying whether a sign-out succeeded.
 */
package com.taltavik.riextensions.cloudsync2;

public interface SignOutListener
{
    void onComplete(boolean isSuccess);
}
