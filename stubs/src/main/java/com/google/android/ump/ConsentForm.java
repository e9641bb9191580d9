// Stand-in for com.google.android.ump.ConsentForm (Google User Messaging Platform 2.1+).
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
