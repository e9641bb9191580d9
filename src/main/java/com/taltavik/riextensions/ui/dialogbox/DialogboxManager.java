/*
 * Turns dialog descriptions delivered as JSON into native option dialogs. receivedNewDialog
 * chooses which JSON to use, keeping a STICKY dialog in Storage under the "dialog" key until one
 * with a different signature arrives, and passes it to processDialog. processDialog drops expired
 * dialogs and schedules the rest on a worker thread that waits out the given delay. The newest
 * worker is held in dialogNotification, so an older worker that wakes later does nothing.
 * startDialogbox reads title, body and buttons, shows the dialog on the UI thread and routes a tap
 * to the matching Button.
 */
package com.taltavik.riextensions.ui.dialogbox;

import com.taltavik.riextensions.pushmessage.PushMessageManager;
import com.taltavik.riextensions.ui.dialogbox.implementations.AndroidDialogbox;
import com.taltavik.riextensions.utilities.Debug;
import com.taltavik.riextensions.utilities.Storage;
import com.taltavik.riextensions.utilities.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogboxManager {
    /**
     * Newest scheduled dialog thread; volatile so a waiting worker sees a replacement made from
     * another thread.
     */
    private static volatile Thread dialogNotification;

    public static final String SIGNATURE = "signature";
    public static final String DELAY = "delay";
    public static final String DIALOG = "dialog";
    public static final String TITLE = "title";
    public static final String BODY = "body";
    public static final String BUTTONS = "buttons";
    public static final String TEXT = "text";
 
    public static void d(String message){
        Debug.print("DialogBoxManager >>> " + message);
    }

    public static void processDialog(final JSONObject jsonObject) {
        d("processDialog(" + jsonObject + ")");
        if (jsonObject == null) {
            return;
        }
        try {
            // If either the time check or the launch-count check reports expiry, the dialog is
            // dropped before any thread starts.
            boolean isTimeExpired = PushMessageManager.isTimeExpired(jsonObject, DIALOG, true);
            boolean isCountExpired = PushMessageManager.isLaunchCountExpired(jsonObject, DIALOG, true);
            if (isTimeExpired || isCountExpired) {
                return;
            }

            // The old thread is captured before the field is replaced, so whenever it finishes
            // waiting it no longer matches dialogNotification and exits without showing anything.
            final Thread previousDialog = dialogNotification;
            dialogNotification = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Any exception from reading the delay or from waiting is swallowed, so a
                        // missing or non-numeric delay shows the dialog without waiting.
                        Utility.sleepThread(Integer.parseInt(jsonObject.getString(DELAY)));
                    } catch (Exception pException) {
                    }
                    // A newer dialog replaced this one while it waited.
                    if (dialogNotification != Thread.currentThread()) {
                        return;
                    }
                    try {
                        startDialogbox(jsonObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            try {
                if (previousDialog != null && previousDialog.isAlive()) {
                    previousDialog.interrupt();
                }
            } catch (Exception pException) {
                pException.printStackTrace();
            }

            dialogNotification.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void receivedNewDialog(JSONObject jsonObject) {
        d("receivedNewDialog(" + jsonObject + ")");
        try {
            String type = jsonObject.getString("notification_type");
            boolean isNewNotification = true;
            // For a STICKY dialog, a stored dialog with the same signature wins over the incoming
            // copy and is not saved again. A different signature clears the stored one, and the
            // new JSON is saved in its place.
            if (type.equals("STICKY")) {
                try {
                    JSONObject json = null;
                    if (Storage.readData(DIALOG, null) != null) {
                        json = new JSONObject(Storage.readData(DIALOG, null));
                    }
                    if (json != null) {
                        try {
                            String oldSignature = json.getString(SIGNATURE);
                            String newSignature = jsonObject.getString(SIGNATURE);

                            if (!oldSignature.equals(newSignature)) {
                                PushMessageManager.clearStickyNotification(DIALOG);
                                isNewNotification = true;
                            } else {
                                isNewNotification = false;
                                jsonObject = json;
                            }
                        } catch (Exception e) {
                            // fall back to the stored dialog if the comparison fails
                            jsonObject = json;
                            // Rethrowing jumps to the catch below, which skips the save, so
                            // processDialog then receives the stored dialog.
                            throw e;
                        }
                    }


                    if (isNewNotification) {
                        Storage.saveData(DIALOG, jsonObject.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (type.equals("NON-STICKY")) {

            }

            // Reached for every type, including NON-STICKY and unrecognised ones, which are shown
            // without being stored. A missing notification_type throws before this point, so
            // nothing is shown.
            try {
                processDialog(jsonObject);
            } catch (Exception pException1) {
                pException1.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showOptionsDialog(final int dialogueBoxId, final String title, final String message, final String[] options, final DialogboxListener listener) {
        // Building and showing happen inside a Runnable posted through Utility.runOnUIThread,
        // because Android views must be created on the UI thread; this lets the delay worker call
        // it.
        Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                AndroidDialogbox mDialogBox = new AndroidDialogbox(dialogueBoxId, title, message, options, null, listener);
                mDialogBox.show();
            }
        };
        Utility.runOnUIThread(mRunnable);

    }

    public static void startDialogbox(final JSONObject res) {
        d("startURLOnUIThread(" + res + ")");
        // If the title is missing, both title and body keep these defaults. If only the body is
        // missing, the parsed title is kept with an empty body.
        String title = "Example Studio";
        String body = "";
        try {
            title = res.getString(TITLE);
            body = res.getString(BODY);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Button[] buttons = null;
        try {
            JSONArray buttonsJsonArray = res.getJSONArray(BUTTONS);
            buttons = new Button[buttonsJsonArray.length()];
            for (int i = 0; i < buttonsJsonArray.length(); i++) {
                try {
                    buttons[i] = new Button(buttonsJsonArray.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // When the buttons key is absent or not an array, a single OK button whose action is a
            // dismiss on the ui thread is used instead.
            try {
                buttons = new Button[1];
                buttons[0] = new Button(new JSONObject("{\"text\": \"OK\",\"actions\": [{\"type\": \"dismiss\",\"thread\": \"ui\"}]}"));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        final Button[] finalButtons = buttons;
        // Labels are passed in array order, so the index reported on a click maps straight back to
        // the same entry in finalButtons.
        String[] options = new String[buttons.length];
        for (int i = 0; i < buttons.length; i++) {
            options[i] = buttons[i].text;
        }

        showOptionsDialog(-1, title, body, options, new DialogboxListener() {
            @Override
            public void onButtonClicked(int id, int index, Runnable[] runnables) {
                finalButtons[index].onClicked();
            }
        });
    }
}
