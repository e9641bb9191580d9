/*
 * Callback pair for a consent answer, one for granted, one for declined.
 */
package com.taltavik.riextensions.privacy;

public interface ConsentListener {

    void onPositiveConsent();
    void onDeclinedConsent();
}
