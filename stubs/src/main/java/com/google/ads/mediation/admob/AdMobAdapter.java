// Stand-in for com.google.ads.mediation.admob.AdMobAdapter (Google Mobile Ads SDK): the AdMob network's adapter, named
// as the key of its extras bundle and as the adapter of the stand-in's test ads.
package com.google.ads.mediation.admob;

import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

public final class AdMobAdapter implements MediationExtrasReceiver {
}
