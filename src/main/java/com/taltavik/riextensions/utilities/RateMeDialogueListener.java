package com.taltavik.riextensions.utilities;

/**
 * Told when the rate-me flow is over, whether or not a review dialogue was shown.
 */
public interface RateMeDialogueListener {
    void onDialogueDismissed();
}
