/*
 * Callback receiving the integer result of an audio focus request.
 */
package com.taltavik.riextensions;

public interface AudioFocusListener {
    void onAudioFocusRequestResult(int result);
}
