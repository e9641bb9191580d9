package com.taltavik.riextensions.ui.dialogbox.implementations;

import android.content.Context;

import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.ui.dialogbox.ProgressDialog;
import com.taltavik.riextensions.utilities.Utility;

/**
 * ProgressDialog on an Android progress dialog. Every call is carried out on the UI thread, in
 * the order of the calls, so it may be made from any thread.
 */
public class ProgressDialogAndroid implements ProgressDialog {
    private android.app.ProgressDialog progressDialog;

    /**
     * style is an android.app.ProgressDialog style: 0 is the spinner, 1 the horizontal bar. The
     * dialog cannot be cancelled by the user and is hidden until setVisible(true).
     */
    public ProgressDialogAndroid(final int style) {
        Utility.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                progressDialog = new android.app.ProgressDialog((Context) ExtensionManager.context);
                progressDialog.setProgressStyle(style);
                progressDialog.setCancelable(false);
            }
        });
    }

    @Override
    public void setMessage(final String message) {
        Utility.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage(message);
            }
        });
    }

    @Override
    public void setVisible(final boolean visible) {
        Utility.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    progressDialog.show();
                } else {
                    progressDialog.hide();
                }
            }
        });
    }

    @Override
    public void dismiss() {
        Utility.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
            }
        });
    }
}
