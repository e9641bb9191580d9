// Stand-in for com.google.android.ump.UserMessagingPlatform (Google User Messaging Platform 2.1+). By default consent
// is not required: a consent info update answers NOT_REQUIRED (no form, no privacy options), the consent form
// dismisses at once without showing, and the privacy options form answers INVALID_OPERATION, as the SDK does when it
// is not required. Switch for tests and calls files: requireConsent(purposeConsents) makes consent required from
// the next answer on (a form available, privacy options required); a form then shows (printed as one line "ump: ...")
// and completes at once with that answer, written as the SDK writes it (IABTCF_PurposeConsents in the default
// SharedPreferences, e.g. "11111" to accept or "00000" to refuse), and consent becomes OBTAINED; requireConsent(null)
// goes back to not required. Listeners are called on the main thread.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

public final class UserMessagingPlatform {
    private static final State state = new State();
    private static volatile String requiredAnswer;

    private UserMessagingPlatform() {
    }

    /** Consent becomes required, and a form answers purposeConsents; null: not required again. */
    public static void requireConsent(String purposeConsents) {
        requiredAnswer = purposeConsents;
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return state;
    }

    public static void loadAndShowConsentFormIfRequired(final Activity activity,
                                                        final ConsentForm.OnConsentFormDismissedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (state.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                    state.answer(activity, requiredAnswer);
                }
                listener.onConsentFormDismissed(null);
            }
        });
    }

    public static void showPrivacyOptionsForm(final Activity activity,
                                              final ConsentForm.OnConsentFormDismissedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (state.getPrivacyOptionsRequirementStatus() != ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
                    listener.onConsentFormDismissed(new FormError(FormError.ErrorCode.INVALID_OPERATION,
                            "Privacy options form is not required."));
                    return;
                }
                state.answer(activity, requiredAnswer);
                listener.onConsentFormDismissed(null);
            }
        });
    }

    private static void post(Runnable call) {
        new Handler(Looper.getMainLooper()).post(call);
    }

    private static final class State implements ConsentInformation {
        private int consentStatus = ConsentStatus.UNKNOWN;
        private PrivacyOptionsRequirementStatus privacyOptions = PrivacyOptionsRequirementStatus.UNKNOWN;

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             final OnConsentInfoUpdateSuccessListener onConsentInfoUpdateSuccessListener,
                                             OnConsentInfoUpdateFailureListener onConsentInfoUpdateFailureListener) {
            post(new Runnable() {
                @Override
                public void run() {
                    synchronized (State.this) {
                        if (requiredAnswer == null) {
                            consentStatus = ConsentStatus.NOT_REQUIRED;
                            privacyOptions = PrivacyOptionsRequirementStatus.NOT_REQUIRED;
                        } else {
                            if (consentStatus != ConsentStatus.OBTAINED) {
                                consentStatus = ConsentStatus.REQUIRED;
                            }
                            privacyOptions = PrivacyOptionsRequirementStatus.REQUIRED;
                        }
                    }
                    onConsentInfoUpdateSuccessListener.onConsentInfoUpdateSuccess();
                }
            });
        }

        @Override
        public synchronized int getConsentStatus() {
            return consentStatus;
        }

        @Override
        public synchronized boolean isConsentFormAvailable() {
            return privacyOptions == PrivacyOptionsRequirementStatus.REQUIRED;
        }

        @Override
        public synchronized PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
            return privacyOptions;
        }

        /** The user's answer on a shown form, stored where the SDK stores it. */
        synchronized void answer(Context context, String purposeConsents) {
            System.out.println("ump: consent form shown, answered " + purposeConsents);
            if (purposeConsents != null) {
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putString("IABTCF_PurposeConsents", purposeConsents).commit();
            }
            consentStatus = ConsentStatus.OBTAINED;
        }
    }
}
