package com.taltavik.riextensions.ui.dialogbox;

/**
 * A modal "please wait" dialog.
 */
public interface ProgressDialog {
    void setMessage(String message);

    void setVisible(boolean visible);

    void dismiss();
}
