/*
 * Callback, used within this package, that runs once the user's country is known.
 */
package com.taltavik.riextensions.privacy;

interface CountryListener {

    void onCountrySet();
}
