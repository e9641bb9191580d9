// Stand-in for the maker's RIAnrWatchDog, an addition to anrwatchdog that the public 1.4.0 jar lacks: the watchdog
// ExtensionManager.initANRWatchDog starts instead of ANRWatchDog when AppInitializeConfig.watchInMessageQueue is
// set. Constructing it starts a daemon thread that posts a tick to the main thread's message queue and counts how
// long the tick waits. It reports a freeze as ExtensionManager's ANRWatchDog listener and interceptor do: once the
// freeze reaches anr_report_time (when set), ExtensionManager.anrWatchDogReportListener gets onANRIntercepted and is
// cleared; once it reaches kill_time (when set), ExtensionManager.anrWatchDogCrashListener gets onANRDetected, once
// a freeze. As in ANRWatchDog, a freeze is not reported while a debugger is attached.
package com.github.anrwatchdog;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.remoteConfig.AppInitializeConfig;

public class RIAnrWatchDog {
    /** How often the watching thread looks whether the tick has run. */
    private static final long CHECK_INTERVAL_MS = 100;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean tickPending;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            tickPending = false;
        }
    };

    public RIAnrWatchDog() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                watch();
            }
        }, "|RI-ANR-WatchDog|");
        thread.setDaemon(true);
        thread.start();
    }

    private void watch() {
        while (true) {
            tickPending = true;
            mainHandler.post(tick);
            long frozenMs = 0;
            boolean ignored = false;
            boolean crashReported = false;
            while (true) {
                try {
                    Thread.sleep(CHECK_INTERVAL_MS);
                } catch (InterruptedException e) {
                    return;
                }
                if (!tickPending) break;
                frozenMs += CHECK_INTERVAL_MS;
                if (ignored || crashReported) continue;
                if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) {
                    ignored = true;
                    continue;
                }
                AppInitializeConfig config = AppInitializeConfig.getInstance();
                if (config.anr_report_time > -1 && frozenMs >= config.anr_report_time) {
                    ANRWatchDogListener reportListener = ExtensionManager.anrWatchDogReportListener;
                    if (reportListener != null) {
                        reportListener.onANRIntercepted(frozenMs);
                        ExtensionManager.anrWatchDogReportListener = null;
                    }
                }
                if (config.kill_time > -1 && frozenMs >= config.kill_time) {
                    crashReported = true;
                    ANRWatchDogListener crashListener = ExtensionManager.anrWatchDogCrashListener;
                    if (crashListener != null) {
                        crashListener.onANRDetected(ANRError.New(frozenMs, "", true));
                    }
                }
            }
        }
    }
}
