// Stand-in for com.facebook.CallbackManager (Facebook SDK core): routes the activity results of the SDK's screens to
// the callbacks registered for them. Factory.create() gives com.facebook.internal.CallbackManagerImpl.
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
