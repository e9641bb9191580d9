package com.taltavik.riextensions.ui.dialogbox.implementations;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.ui.dialogbox.Dialogbox;
import com.taltavik.riextensions.ui.dialogbox.DialogboxListener;
import com.taltavik.riextensions.utilities.Utility;

/**
 * Android dialog with a title, a message and one button per option, in the options' order. A
 * click closes the dialog and is handled on a new thread: the listener gets (id, index, actions);
 * without a listener the action at the clicked index runs, if there is one.
 */
public class AndroidDialogbox implements Dialogbox {
    private final int id;
    private final String title;
    private final String message;
    private final String[] options;
    private final Runnable[] actions;
    private final DialogboxListener listener;
    private AlertDialog alertDialog;

    public AndroidDialogbox(int id, String title, String message, String[] options, Runnable[] actions, DialogboxListener listener) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.options = options;
        this.actions = actions;
        this.listener = listener;
    }

    /**
     * Builds and shows the dialog on the UI thread; from another thread it returns before the
     * dialog is shown. The dialog cannot be cancelled, so it closes only through an option.
     */
    @Override
    public void show() {
        Utility.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Context context = (Context) ExtensionManager.context;
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
                layout.setPadding(padding, padding, padding, padding);

                TextView messageView = new TextView(context);
                messageView.setText(message);
                layout.addView(messageView);

                for (int i = 0; i < options.length; i++) {
                    final int index = i;
                    android.widget.Button button = new android.widget.Button(context);
                    button.setText(options[i]);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                            onButtonClicked(index);
                        }
                    });
                    layout.addView(button);
                }

                alertDialog = new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setView(layout)
                        .setCancelable(false)
                        .create();
                alertDialog.show();
            }
        });
    }

    private void onButtonClicked(final int index) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (listener != null) {
                        listener.onButtonClicked(id, index, actions);
                    } else if (actions != null && actions[index] != null) {
                        actions[index].run();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
