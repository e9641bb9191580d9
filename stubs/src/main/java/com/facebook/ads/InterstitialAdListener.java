// Stand-in for com.facebook.ads.InterstitialAdListener (Meta Audience Network SDK 6.x).
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
