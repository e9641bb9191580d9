/*
 * Callbacks carrying a Google credential and sign-in type, or Facebook sign-in details.
 */
package com.taltavik.riextensions.cloudsync2;

import org.json.JSONObject;

public interface SignInListenerInternal
{
    void googleSignInComplete(String credential, String signInType);
    void fbSignInComplete(JSONObject seasonSignInDetails);
}
