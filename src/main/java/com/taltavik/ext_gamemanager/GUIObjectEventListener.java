/*
 * Callbacks for click and exit; GUIObjectAnimated ignores the returned booleans.
 */
package com.taltavik.ext_gamemanager;

public interface GUIObjectEventListener {

    boolean onGUIObjectClicked(GUIObject gui);

    boolean onGUIObjectExited(GUIObject gui);
}
