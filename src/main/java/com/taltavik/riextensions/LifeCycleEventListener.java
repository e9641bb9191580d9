package com.taltavik.riextensions;

/**
 * Activity lifecycle callbacks that ExtensionManager passes on to every listener in
 * ExtensionManager.lifeCycleEventListeners. The Object arguments carry whatever the activity hands
 * to ExtensionManager (the activity, or the result intent for onActivityResult).
 */
public interface LifeCycleEventListener {

    void onStart();

    void onStop();

    void onPause(Object activity);

    void onResume(Object activity);

    void onExit(Object activity);

    void onBackKey(Object activity);

    void onActivityResult(int requestCode, int resultCode, Object data);

    void onFocusChanged(boolean hasFocus);
}
