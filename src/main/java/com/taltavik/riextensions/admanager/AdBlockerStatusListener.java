/*
 * Callback that receives whether an ad blocker was detected as active.
 */
package com.taltavik.riextensions.admanager;

public interface AdBlockerStatusListener {
    void AdBlockerDetectionResult(boolean isAdBlockerActive);
}
