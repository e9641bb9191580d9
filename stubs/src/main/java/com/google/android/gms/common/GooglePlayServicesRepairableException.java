// Stand-in for com.google.android.gms.common.GooglePlayServicesRepairableException (Google Play services): declared
// by AdvertisingIdClient, never thrown by the stand-in.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
