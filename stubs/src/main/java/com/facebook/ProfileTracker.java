// Stand-in for com.facebook.ProfileTracker (Facebook SDK core): told on the main thread when the current Profile
// changes, once tracking (it starts tracking when made, as the SDK's does).
package com.facebook;

public abstract class ProfileTracker {
    private boolean tracking;

    public ProfileTracker() {
        startTracking();
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public synchronized void startTracking() {
        if (tracking) return;
        tracking = true;
        ProfileManager.getInstance().addTracker(this);
    }
}
