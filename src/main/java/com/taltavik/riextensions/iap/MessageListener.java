package com.taltavik.riextensions.iap;

/**
 * Lets the game show IAP messages itself. When one is set, IAP.showMessageBox hands it the message
 * and request code instead of opening a dialog.
 */
public interface MessageListener {
    void showMessage(String message, String requestCode);
}
