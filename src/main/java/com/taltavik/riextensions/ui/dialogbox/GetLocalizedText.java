package com.taltavik.riextensions.ui.dialogbox;

/**
 * The type of ExtensionManager.getLocalizedText. Nothing implements it or reads that field, so it
 * declares no method.
 */
public interface GetLocalizedText {
}
