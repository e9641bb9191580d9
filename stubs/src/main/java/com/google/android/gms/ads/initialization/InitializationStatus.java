// Stand-in for com.google.android.gms.ads.initialization.InitializationStatus (Google Mobile Ads SDK 20+): what
// MobileAds.initialize hands its listener.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
