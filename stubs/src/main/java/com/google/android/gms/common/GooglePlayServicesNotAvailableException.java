// Stand-in for com.google.android.gms.common.GooglePlayServicesNotAvailableException (Google Play services): declared
// by AdvertisingIdClient, never thrown by the stand-in.
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
}
