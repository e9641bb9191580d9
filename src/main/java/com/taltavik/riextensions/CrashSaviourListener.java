/*
 * Single no-argument callback named for the arrival of crash flags.
 */
package com.taltavik.riextensions;

public interface CrashSaviourListener {
    void onCrashFlagsRecieved();
}
