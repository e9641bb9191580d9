// Stand-in for com.facebook.ProfileManager (Facebook SDK core): keeps the current Profile and, when it changes, tells
// every ProfileTracker that tracks on the main thread, as the SDK's broadcast does.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class ProfileManager {
    private static final ProfileManager instance = new ProfileManager();

    private final List<ProfileTracker> trackers = new ArrayList<>();
    private Profile currentProfile;

    private ProfileManager() {
    }

    public static ProfileManager getInstance() {
        return instance;
    }

    public synchronized Profile getCurrentProfile() {
        return currentProfile;
    }

    public void setCurrentProfile(final Profile profile) {
        final Profile oldProfile;
        final List<ProfileTracker> toTell;
        synchronized (this) {
            oldProfile = currentProfile;
            currentProfile = profile;
            if (oldProfile == profile) return;
            toTell = new ArrayList<>(trackers);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (ProfileTracker tracker : toTell) {
                    tracker.onCurrentProfileChanged(oldProfile, profile);
                }
            }
        });
    }

    synchronized void addTracker(ProfileTracker tracker) {
        trackers.add(tracker);
    }
}
