package com.taltavik.riextensions.admanager;

/**
 * An ad that pays a reward. The network's callback calls rewardUser when the user has watched it
 * through, or skipUser when the user left early.
 */
public abstract class VideoAd extends Ad {

    public abstract void rewardUser();

    public abstract void skipUser();
}
