// Stand-in for com.google.android.gms.ads.LoadAdError (Google Mobile Ads SDK 20+): the error of a failed load.
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain, AdError cause, ResponseInfo responseInfo) {
        super(code, message, domain);
    }
}
