/*
 * Callback contract for a press of the home key and a press of the recent-apps key.
 */
package com.taltavik.riextensions;

public interface OnHomePressedListener
{
    void onHomePressed();

    void onRecentAppsPressed();
}
