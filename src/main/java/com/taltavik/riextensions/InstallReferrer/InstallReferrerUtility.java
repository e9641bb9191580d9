/*
 * Reads the install referrer once per init, adds its query pairs to a stored campaign string and
 * logs an attribution analytics event. init drops the old singleton, loads the saved campaign,
 * replaces the single-thread executor and starts a client connection. Both listener callbacks hand
 * their work to that executor, so they run one at a time off the caller's thread. A completed
 * setup reads the referrer details, ends the connection and marks the module done. A service
 * disconnect rebuilds the client and reconnects once before giving up. isAttributed becomes true
 * on the success path and when retries run out.
 */
package com.taltavik.riextensions.InstallReferrer;

import android.content.Context;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.InitTracker;
import com.taltavik.riextensions.analytics.AnalyticsManager;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.Storage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InstallReferrerUtility {

    /**
     * Replaced by a freshly built client on each reconnect attempt.
     */
    private InstallReferrerClient referrerClient;
    private static InstallReferrerUtility instance;
    /**
     * Key=value pairs joined by '&', or "NA" until the first write; loaded from and saved under
     * "campaignReferrer".
     */
    private String campaign = "NA";
    /**
     * Counts the reconnects still allowed after a disconnect. The constructor sets it to 1,
     * overriding this initializer, so each init permits one retry.
     */
    private static int maxTries = 2;
    /**
     * Set after a completed setup, so a later disconnect with no retries left does not also report
     * failure.
     */
    private static boolean isLogged;
    /**
     * Written on the executor thread; volatile lets other threads see the change.
     */
    public volatile boolean isAttributed;
    /**
     * Static and shared across instances; init shuts down the previous executor before creating a
     * new one.
     */
    private static ExecutorService executor;

    /**
     * Resets the static retry count and flag as well, because init builds a new instance each
     * time.
     */
    private InstallReferrerUtility() {
        maxTries = 1;
        isLogged = false;
        isAttributed = false;
    }

    /**
     * startConnection reports back through the listener. An exception from starting is only
     * printed and is not reported to InitTracker.
     */
    private void connect() {
        try {
            referrerClient.startConnection(getListener());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static InstallReferrerUtility getInstance() {
        if (instance == null)
            instance = new InstallReferrerUtility();
        return instance;
    }

    private InstallReferrerStateListener getListener() {
        return new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(final int responseCode) {
                try {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Any other response code skips reading details, but the steps
                                // below still end the connection and report success.
                                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                                    // Connection established.
                                    try {
                                        getReferralDetails();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                referrerClient.endConnection();
                                InitTracker.onModuleInitComplete("InstallReferrer.init", InitTracker.status.success);
                                isLogged = true;
                                isAttributed = true;

                            } catch (Exception e) {
                                InitTracker.onModuleInitComplete("InstallReferrer.init", InitTracker.status.failed);
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                try {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Ends the dropped client before a replacement is built from the
                                // shared context.
                                referrerClient.endConnection();
                                // With maxTries at 1 after construction, the first disconnect
                                // decrements it to 0 and reconnects; a second disconnect takes the
                                // else branch.
                                if (maxTries > 0) {
                                    --maxTries;
                                    referrerClient = InstallReferrerClient.newBuilder((Context) ExtensionManager.context).build();
                                    connect();
                                } else {
                                    // Failure is reported only if setup never completed, because a
                                    // completed setup has already reported success; isAttributed
                                    // is set either way.
                                    if (!isLogged) {
                                        InitTracker.onModuleInitComplete("InstallReferrer.init", InitTracker.status.failed);
                                    }
                                    isAttributed = true;
                                }
                            } catch (Exception e) {
                                InitTracker.onModuleInitComplete("InstallReferrer.init", InitTracker.status.failed);
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
    }

    /**
     * Must run while the client is connected. The referrer string goes into the campaign with the
     * "IR_" prefix before the event is logged. A null referrer skips the campaign write but is
     * still logged. An exception at any step is printed and stops the remaining steps.
     */
    private void getReferralDetails() {
        try {
            ReferrerDetails response = referrerClient.getInstallReferrer();
            String referrerUrl = response.getInstallReferrer();
            if(referrerUrl!=null) writeToCampaignValue(referrerUrl, "IR_");
            long referrerClickTime = response.getReferrerClickTimestampSeconds();
            long appInstallTime = response.getInstallBeginTimestampSeconds();
            long referrerClickTimeServer = response.getReferrerClickTimestampServerSeconds();
            long appInstallTimeServer = response.getInstallBeginTimestampServerSeconds();
            String installVersionStr = response.getInstallVersion();
            boolean instantExperienceLaunched = response.getGooglePlayInstantParam();
            logEvent(referrerUrl, referrerClickTime, appInstallTime, referrerClickTimeServer, appInstallTimeServer, installVersionStr, instantExperienceLaunched);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Discarding the old singleton makes the constructor reset the retry count and flags. Loading
     * the saved campaign lets new referrer pairs be deduplicated against earlier ones.
     */
    public static void init() {
        instance = null;
        getInstance().campaign = Storage.readData("campaignReferrer", "NA");
        try {
            // Tries to stop any callback still running or queued from a previous init before a
            // fresh executor takes over.
            if (executor != null) executor.shutdownNow();
            executor = Executors.newSingleThreadExecutor();
            getInstance().initialize();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the module as started before connecting; the listener reports completion or failure
     * later.
     */
    private void initialize() {
        InitTracker.onModuleInitStarted("InstallReferrer.init");
        referrerClient = InstallReferrerClient.newBuilder((Context) ExtensionManager.context).build();
        connect();

    }

    /**
     * Each argument becomes one property of the "ir_attribution_success" event. Timestamps are in
     * seconds as returned by ReferrerDetails, and attribution may be null.
     */
    private void logEvent(String attribution, long referrerClickTime, long appInstallTime, long referrerClickTimeServer, long appInstallTimeServer, String installVersionStr, boolean instantExperienceLaunched) {
        DictionaryKeyValue eventProperties = new DictionaryKeyValue();
        eventProperties.put("attribution", attribution);
        eventProperties.put("referrer_click_timestamp_seconds", referrerClickTime);
        eventProperties.put("install_begin_timestamp_seconds", appInstallTime);
        eventProperties.put("referrer_click_timestamp_server_seconds", referrerClickTimeServer);
        eventProperties.put("install_begin_timestamp_server_seconds", appInstallTimeServer);
        eventProperties.put("install_version", installVersionStr);
        eventProperties.put("google_play_instant", instantExperienceLaunched);
        AnalyticsManager.logExtensionEvent("ir_attribution_success", eventProperties, false);

    }


    public String getCampaign() {
        return campaign;
    }

    /**
     * Appends new prefixed key=value pairs to the campaign, skips pairs already present, and saves
     * the result. Example with campaign "NA", input "a=1,b=2" and prefix "IR_": commas become '&',
     * giving "IR_a=1" and "IR_b=2". Neither is present, so campaign becomes "IR_a=1&IR_b=2". A
     * later "b=2&c=3" skips "IR_b=2" and adds "IR_c=3", giving "IR_a=1&IR_b=2&IR_c=3".
     */
    public void writeToCampaignValue(String newCampaignValue, String prefix) {
        System.out.println("INSTALL REFERER: writeToCampaignValue" + newCampaignValue + "  " + prefix + "  " + campaign);
        if (newCampaignValue == null) {
            return;
        }
        // Commas are treated as pair separators, the same as '&'.
        newCampaignValue = newCampaignValue.replace(",", "&");

        String[] splittedNewCampaignValues;
        String prefixedNewCampaignValues = "";

        if (!newCampaignValue.equals("")) {
            splittedNewCampaignValues = newCampaignValue.split("&");


            for (int i = 0; i < splittedNewCampaignValues.length; i++) {
                String splittedNewCampaignValue = splittedNewCampaignValues[i];
                String prefixedNewCampaignValue = prefix + splittedNewCampaignValue;

                // This is a whole-pair test against the '&'-separated campaign string.
                if (!("&" + campaign + "&").contains("&" + prefixedNewCampaignValue + "&")) {
                    prefixedNewCampaignValues = prefixedNewCampaignValues + prefixedNewCampaignValue;
                    // The separator is added only when more elements follow, so a skipped last
                    // element leaves a trailing '&'.
                    if (i < (splittedNewCampaignValues.length - 1)) {
                        prefixedNewCampaignValues = prefixedNewCampaignValues + "&";
                    }
                }
            }

            // Example: input "c=3&a=1" with "IR_a=1" already stored builds "IR_c=3&", then skips
            // the second pair, and this trim leaves "IR_c=3".
            if (prefixedNewCampaignValues.endsWith("&")) {
                prefixedNewCampaignValues = prefixedNewCampaignValues.substring(0, prefixedNewCampaignValues.length() - 1);
            }

            newCampaignValue = prefixedNewCampaignValues;
        }

        // If every pair was a duplicate, newCampaignValue is "", so nothing
        // is appended or saved.
        if (campaign != null && !campaign.equals("NA")) {
            if (!newCampaignValue.equals("")) {
                campaign += "&" + newCampaignValue;
                Storage.saveData("campaignReferrer", campaign);
            }
        } else {
            // Replaces "NA" or null outright instead of appending, so no '&' follows the
            // placeholder; an empty input on this path stores "".
            campaign = newCampaignValue;
            Storage.saveData("campaignReferrer", campaign);
        }
    }


}
