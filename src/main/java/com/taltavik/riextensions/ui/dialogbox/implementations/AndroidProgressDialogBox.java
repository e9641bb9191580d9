package com.taltavik.riextensions.ui.dialogbox.implementations;

import android.content.Context;

import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.utilities.Utility;

/**
 * The download progress bar (0 to 100) that FileDownloader shows while it downloads in the
 * foreground. One dialog at a time; setProgress and hideProgressBar must run on the UI thread.
 */
public class AndroidProgressDialogBox {
    private static AndroidProgressDialogBox instance;
    private android.app.ProgressDialog progressDialog;

    public static AndroidProgressDialogBox getInstance() {
        if (instance == null) {
            instance = new AndroidProgressDialogBox();
        }
        return instance;
    }

    /**
     * Opens a new bar at 0 on the UI thread, closing one that is still open.
     */
    public static void showProgressBar() {
        Utility.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                AndroidProgressDialogBox box = getInstance();
                if (box.progressDialog != null) {
                    box.progressDialog.dismiss();
                }
                box.progressDialog = new android.app.ProgressDialog((Context) ExtensionManager.context);
                box.progressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
                box.progressDialog.setMessage("Downloading...");
                box.progressDialog.setMax(100);
                box.progressDialog.setCancelable(false);
                box.progressDialog.show();
            }
        });
    }

    public static void hideProgressBar() {
        AndroidProgressDialogBox box = getInstance();
        if (box.progressDialog != null) {
            box.progressDialog.dismiss();
            box.progressDialog = null;
        }
    }

    /**
     * Does nothing while no bar is open.
     */
    public void setProgress(int progress) {
        if (progressDialog != null) {
            progressDialog.setProgress(progress);
        }
    }
}
