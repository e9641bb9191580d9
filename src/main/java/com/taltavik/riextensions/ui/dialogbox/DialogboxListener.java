package com.taltavik.riextensions.ui.dialogbox;

/**
 * Told which option of a dialog was clicked. buttonIndex follows the order of the options the
 * dialog was given, and actions is the array the dialog was given (null if none).
 */
public interface DialogboxListener {
    void onButtonClicked(int dialogId, int buttonIndex, Runnable[] actions);
}
