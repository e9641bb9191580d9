package com.taltavik.riextensions;

import android.os.Bundle;

/**
 * Instance state callbacks that ExtensionManager passes on to every listener in
 * ExtensionManager.extendedListeners.
 */
public interface ExtendedLifeCycleEventListener {

    void onRestoreInstanceState(Bundle bundle);

    void onSaveInstanceState(Bundle bundle);
}
