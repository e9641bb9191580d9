package com.taltavik.ext_gamemanager.assetbundles;

/**
 * A view as the game hands it back (GameClientInterface.getCurrentView()): its ID, and the
 * cleanup run when a bundle's preloading replaces it.
 */
public interface GameViewInterface {
    int getID();

    void deallocate();
}
