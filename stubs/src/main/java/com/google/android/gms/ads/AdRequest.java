// Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads SDK 20+): a request with per-adapter extras
// (e.g. "npa" = "1" for AdMobAdapter asks for non-personalised ads; the test ads are the same either way).
package com.google.android.gms.ads;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public Builder() {
        }

        public Builder addNetworkExtrasBundle(Class<? extends MediationExtrasReceiver> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
