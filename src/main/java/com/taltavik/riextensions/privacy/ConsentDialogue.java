/*
 * Runs the consent flow on the User Messaging Platform. requestConsentInfoUpdate fetches the
 * consent requirements. showConsentFormIfAvailable waits for that request to finish, then loads
 * and shows the form when it is required. showUserInitiatedConsentDialogue reopens the privacy
 * options form later. Every dismissal ends in onConsentInfoCallbackReceived, which reads the
 * stored purpose string and derives ExtensionManager.userConsent. It then either continues startup
 * through initOnConsent or offers a restart after a user-initiated change. State is shared through
 * static fields, so requestConsentInfoUpdate must run before showConsentFormIfAvailable, which
 * polls until the flag is set.
 */
package com.taltavik.riextensions.privacy;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.taltavik.ext_gamemanager.DialogBoxButtonInfo;
import com.taltavik.ext_gamemanager.ExtensionGDX;
import com.taltavik.ext_gamemanager.GameClientInterface;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.analytics.AnalyticsManager;
import com.taltavik.riextensions.utilities.DictionaryKeyValue;
import com.taltavik.riextensions.utilities.Utility;

public class ConsentDialogue {

    /**
     * When true, the request uses debug settings that place the test device in the EEA, so the
     * form can be tested from anywhere. GDPR.populateDataFromConfig sets it from remote config.
     */
    public static boolean forceGeography = false;
    /**
     * consentInformationUpdated is set to true once the consent info request has finished, successfully or not.
     * The consent form waits for this flag before it is loaded.
     * */
    public static volatile boolean consentInformationUpdated;
    /**
     * Set by requestConsentInfoUpdate. The form display reads it to check availability and status,
     * and it is null until a request starts.
     */
    public static ConsentInformation consentInformation;

    public static String testDeviceHASH = "12345";

    /**
     * Resets the shared state so a new flow starts as not yet updated.
     */
    public static void initStatic() {
        consentInformationUpdated = false;
        consentInformation = null;
    }

    /**
     * Runs on a new thread. userIntiated selects the ending: false continues startup, and true
     * offers a restart only when the purpose string changed. formUpdated only decides whether
     * consent is saved.
     */
    public static void onConsentInfoCallbackReceived(final boolean userIntiated, final ConsentInformation consentInformation, final boolean formUpdated) {
        new Thread(
            new Runnable() {
                @Override
                public void run() {
                    try {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences((Context) ExtensionManager.context);
                        // The consent form writes this per-purpose flag string to default
                        // SharedPreferences. When the key is missing, "0" is used, which counts as
                        // no consent.
                        String newConsentStaring = preferences.getString("IABTCF_PurposeConsents", "0");
                        // The previous value is kept before it is overwritten, so a user-initiated
                        // change can be detected below.
                        String prevConsentString = ExtensionManager.consentString;
                        ExtensionManager.consentString = newConsentStaring;
                        // When privacy options are not required, consent is granted without saving
                        // anything. A null consentInformation, as on the user-initiated path,
                        // always goes to the string check.
                        if (consentInformation != null && consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.NOT_REQUIRED) {
                            ExtensionManager.userConsent = true;
                        } else {
                            // Consent follows purpose 1 only: "1011" gives true. An empty stored
                            // string counts as no consent.
                            ExtensionManager.userConsent = (!newConsentStaring.isEmpty() && newConsentStaring.charAt(0) == '1');
                            if (formUpdated) //Do not save data here , if dialogue was not displayed
                                GDPR.saveConsent(newConsentStaring);
                        }

                        // On the startup path, consent-dependent modules are initialised once
                        // consent is known, whether it was granted or not.
                        if (!userIntiated) {
                            ExtensionManager.initOnConsent(ExtensionManager.context, ExtensionManager.idsDictionary);
                        } else if (!newConsentStaring.equals(prevConsentString))
                            showRestartDialogue();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
    }


    /**
     * Success, failure and an exception here all set consentInformationUpdated, so the waiting
     * form display always continues. The analytics event records which outcome happened.
     */
    public static void requestConsentInfoUpdate() {
        try {
            ConsentRequestParameters params;
            if (forceGeography) {
                ConsentDebugSettings debugSetting = new ConsentDebugSettings.Builder((Context) ExtensionManager.context)
                        .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                        .addTestDeviceHashedId(testDeviceHASH)
                        .build();


                params = new ConsentRequestParameters
                        .Builder()
                        .setConsentDebugSettings(debugSetting)
                        .build();
            }
            else {
                params = new ConsentRequestParameters
                        .Builder()
                        .build();
            }
            // Kept in the static field so showConsentFormIfAvailable can read form availability
            // and consent status after the update.
            consentInformation = UserMessagingPlatform.getConsentInformation((Context) ExtensionManager.context);

            consentInformation.requestConsentInfoUpdate(
                (Activity) ExtensionManager.context,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        DictionaryKeyValue analyticsData = new DictionaryKeyValue();
                        analyticsData.put("status","successful");
                        AnalyticsManager.logExtensionEvent("consentInfoUpdated",analyticsData,true);

                        consentInformationUpdated = true;

                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(@NonNull FormError formError) {

                        DictionaryKeyValue analyticsData = new DictionaryKeyValue();
                        analyticsData.put("status","failed");
                        analyticsData.put("errorCode",formError.getErrorCode());
                        AnalyticsManager.logExtensionEvent("consentInfoUpdated",analyticsData,true);
                        consentInformationUpdated = true;
                    }
                });
        } catch (Exception e) {
            consentInformationUpdated = true; //Update value so that showConsentFormIfAvailable stops waiting
            e.printStackTrace();
        }
    }

    /**
     * Blocks the calling thread, polling every 16 ms, until requestConsentInfoUpdate reports
     * completion. The form work is then posted to the UI thread.
     */
    public static void showConsentFormIfAvailable() {
        while (!consentInformationUpdated) {
            try {
                Thread.sleep(16);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Utility.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Computed before the form is shown, because showing it changes the status. It
                // tells the callback whether a form really appeared, so consent is saved only in
                // that case. For example, a form that is available with status REQUIRED gives
                // true, and status OBTAINED gives false.
                final boolean formDisplayed;
                if(consentInformation!=null && consentInformation.isConsentFormAvailable() && consentInformation.getConsentStatus()!=ConsentInformation.ConsentStatus.OBTAINED)
                {
                    formDisplayed = true;
                }else{
                    formDisplayed = false;
                }
                // A blank GUI view covers the game while the form is up, and it is removed when
                // the form is dismissed.
                if(ExtensionGDX.gameClientInterface!=null)
                    ExtensionGDX.gameClientInterface.addBlankGuiView();
                // The form is shown only when required. Otherwise the listener is called straight
                // away, so startup continues in both cases.
                UserMessagingPlatform.loadAndShowConsentFormIfRequired((Activity) ExtensionManager.context, new ConsentForm.OnConsentFormDismissedListener() {
                    @Override
                    public void onConsentFormDismissed(@Nullable FormError formError) {
                        try {
                            if(ExtensionGDX.gameClientInterface!=null)
                                ExtensionGDX.gameClientInterface.removeBlankGUIView();
                            // The startup path runs even after a form error, so initialisation is
                            // not held back when the form fails.
                            onConsentInfoCallbackReceived(false, consentInformation, formDisplayed);
                            if (formError != null) {
                                ExtensionGDX.gameClientInterface.showOptionsDialogue("Error", "Couldn't load privacy form. Please check your internet connection.", true,
                                    new DialogBoxButtonInfo("OK"));
                                System.out.println("RI_ error" + formError.getErrorCode());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        });
    }

    /**
     * Offers one Restart button that recreates the Activity, so modules start again with the new
     * consent value.
     */
    private static void showRestartDialogue() {
        Utility.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ExtensionGDX.gameClientInterface.showOptionsDialogue("Game Restart", "Game needs to restart to apply settings.", true,
                        new DialogBoxButtonInfo("Restart", new Runnable() {
                            @Override
                            public void run() {
                                ((Activity) ExtensionManager.context).recreate();
                            }
                        }, true));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reopens the privacy options form from a user action. On success, consent is derived again
     * with userIntiated true and a null ConsentInformation. The purpose string therefore decides
     * consent, and the result is always saved.
     */
    public static void showUserInitiatedConsentDialogue() {
        UserMessagingPlatform.showPrivacyOptionsForm((Activity) ExtensionManager.context, new ConsentForm.OnConsentFormDismissedListener() {
            @Override
            public void onConsentFormDismissed(@Nullable FormError formError) {
                if (formError != null) {
                    System.out.println("RI_ form error: " + formError.getErrorCode());
                    ExtensionGDX.gameClientInterface.showOptionsDialogue("Error", "Couldn't load privacy form. Please check your internet connection.", true,
                        new DialogBoxButtonInfo("OK"));
                } else {
                    try {
                        onConsentInfoCallbackReceived(true, null, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


}
