// Stand-in for the maker's ANRWatchDogListener, an addition to anrwatchdog that the public 1.4.0 jar lacks:
// what ExtensionManager's watchdogs report a freeze of the main thread to (RiPlayerActivity implements it).
package com.github.anrwatchdog;

public interface ANRWatchDogListener {
    /** The main thread stayed frozen for the configured kill time. */
    void onANRDetected(ANRError error);

    /** The main thread stayed frozen for the configured report time; durationMs is how long so far. */
    void onANRIntercepted(long durationMs);
}
