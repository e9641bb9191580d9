package com.taltavik.riextensions.ui.dialogbox;

/**
 * A dialog with a title, a message and option buttons.
 */
public interface Dialogbox {
    void show();
}
