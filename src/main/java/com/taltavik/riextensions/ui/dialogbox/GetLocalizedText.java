package com.taltavik.riextensions.ui.dialogbox;

/**
 * Lets the game supply the text for a key in the player's language
 * (ExtensionManager.getLocalizedText).
 */
public interface GetLocalizedText {
    String getLocalizedText(String key);
}
