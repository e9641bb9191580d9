// Stand-in for com.chartboost.sdk.Model.CBError (Chartboost SDK 7.3-8.0): the impression errors the stand-in reports.
package com.chartboost.sdk.Model;

public final class CBError {
    private CBError() {
    }

    public enum CBImpressionError {
        NO_AD_FOUND,
        SESSION_NOT_STARTED
    }
}
