// Stand-in for com.chartboost.sdk.Libraries.CBLogging (Chartboost SDK 7.3-8.0): the logging levels.
package com.chartboost.sdk.Libraries;

public final class CBLogging {
    private CBLogging() {
    }

    public enum Level {
        ALL
    }
}
