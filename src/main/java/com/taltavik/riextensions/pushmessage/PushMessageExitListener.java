package com.taltavik.riextensions.pushmessage;

/**
 * Called for a push message action of type "exit". Without one, PushMessageManager finishes the
 * activity itself.
 */
public interface PushMessageExitListener {
    void onURLExit();
}
