/*
 * Callbacks for ad download, display, reward, skip, download failure and return-from-ad outcomes,
 * including a return timeout.
 */
package com.taltavik.riextensions.admanager;

public interface AdManagerEvents {
    public void onAdDownloadEvent(String spot);
    public void onAdShownEvent();
    public void onRewardUserEvent();
    public void onSkipUserEvent();
    public void onAdDownloadFailed(String spot);
    public void onReturnFromAdEvent();
    public void onReturnFromAdTimeout();
}
