/*
 * Callbacks by which skeleton and frame animations report events, completions and interruptions,
 * identified by integer animation ids.
 */
package com.taltavik.ext_gamemanager;

public interface AnimationEventListener {
    void animationEventOfSkeleton(int animId, float TrackTime, String key);

    void animationStateCompleteOfSkeleton(int animId);

    void animationInterruptedOfSkeleton(int fromAnimation, int toAnimation);

    void animationStateCompleteOfFrameAnim(int animId);
}
