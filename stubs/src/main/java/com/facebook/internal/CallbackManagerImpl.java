// Stand-in for com.facebook.internal.CallbackManagerImpl (Facebook SDK core): the CallbackManager behind
// CallbackManager.Factory.create(). The stand-in's login screen answers straight to the registered callback (see
// LoginManager), not through an activity result, so no activity result is one of the SDK's: onActivityResult
// handles none and answers false.
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;

public final class CallbackManagerImpl implements CallbackManager {
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
