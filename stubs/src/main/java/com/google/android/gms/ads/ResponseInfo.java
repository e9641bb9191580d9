// Stand-in for com.google.android.gms.ads.ResponseInfo (Google Mobile Ads SDK 20+): which adapter filled an ad.
// The stand-in's test ads are filled by the AdMob network itself, so the adapter is AdMobAdapter.
package com.google.android.gms.ads;

public final class ResponseInfo {
    private final String mediationAdapterClassName;

    ResponseInfo(String mediationAdapterClassName) {
        this.mediationAdapterClassName = mediationAdapterClassName;
    }

    public String getMediationAdapterClassName() {
        return mediationAdapterClassName;
    }
}
