/*
 * Base for ad network adapters. Subclasses implement caching, showing and cancelling, while this
 * class keeps shared metadata, cache timing, and the last failure code and reason.
 */
package com.taltavik.riextensions.admanager;

import org.json.JSONException;

public abstract class Ad {
    private long cacheAdStartTime = 0;
    private long cacheAdEndTime = 0;
    public String networkName = "not_set";
    private String failureCode = "NA";
    private String failureReason = "NA";
    public String adUnitID = "NA";
    public int timeOut = 0;
    public String mediationNetwork = "NA";

    public abstract boolean cacheAd(String spot, String adUnit) throws JSONException;

    public abstract void showAd(String spot);

    public abstract boolean isShown();

    public abstract void adShown();

    public abstract void returnFromAd();

    public abstract void cancelAd();

    public void setCacheAdStartTime() {
        this.cacheAdStartTime = System.currentTimeMillis();
    }

    public void setCacheAdEndTime() {
        this.cacheAdEndTime = System.currentTimeMillis();
    }

    /**
     * Divides the milliseconds between the two setters by 1000, so 2500 ms gives 2.5. The result
     * is meaningful only once both setters have been called, start first.
     */
    public float getCacheDurationTimeInSeconds() {
        return (this.cacheAdEndTime - this.cacheAdStartTime) / 1000.0f;
    }

    public String getFailureCode() {
        return failureCode;
    }

    /**
     * Stored as text from the float, so a code of 3 reads back as "3.0".
     */
    protected void setFailureCode(float failureCode) {
        this.failureCode = "" + failureCode;
    }

    public String getFailureReason() {
        return failureReason;
    }

    protected void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }


}
