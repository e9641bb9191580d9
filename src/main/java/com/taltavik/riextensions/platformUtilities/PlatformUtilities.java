/*
 * Static helpers that reach the running Activity through ExtensionManager.context. They open the
 * store page, compose a feedback email, read app and device details, measure bundled audio clips,
 * and show option and text-input dialogs. Dialog results go back to the game through one static
 * PlatformUtilitiesListener. The text-input dialog calls that listener directly. Option dialogs go
 * through DialogboxManager with a new PlatformUtilities instance as the callback, and its
 * onButtonClicked forwards to the same listener. Set the listener with
 * setPlatformUtilitiesListener first, or results are not delivered. The spinner and process
 * methods have empty or fixed bodies on this platform.
 */
package com.taltavik.riextensions.platformUtilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.text.InputFilter;
import android.widget.EditText;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.ui.dialogbox.DialogboxListener;
import com.taltavik.riextensions.ui.dialogbox.DialogboxManager;
import com.taltavik.riextensions.utilities.Debug;

import java.io.IOException;

public class PlatformUtilities  implements DialogboxListener{

    private boolean NO_STUB=true;
    private static PlatformUtilitiesListener  platformUtilitiesListener;

    /**
     * Private, so only showOptionDialogue creates instances, and each one serves only as a dialog
     * callback target.
     */
    private PlatformUtilities()
    {
    }
    /**
     * Set to false when an input dialog opens and to true once Ok is pressed. inputString is null
     * while a dialog is open and holds the last entered text afterwards.
     */
    static boolean userInputComplete=false;
    static String inputString ="";


    public static void hideProgressSpinner() {
    }

    public static void showProgressSpinner(final String message, final boolean modal) {
    }


    /**
     * Opens the store page of this app
     */
    public static void rateApp() {
        ((Activity) ExtensionManager.context).startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ((Activity) ExtensionManager.context).getApplicationContext().getPackageName())));
    }

    /**
     * Builds an ACTION_SEND intent to the support address, with a subject such as "MyGame v42
     * Android Feedback" built from getAppName and getAppVersion. A chooser lets the user pick the
     * mail app.
     */
    public static void showFeedbackForm() {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@studio.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getAppName() + " v" + getAppVersion() + " Android Feedback");
        ((Activity) ExtensionManager.context).startActivity(Intent.createChooser(emailIntent, "Send Feedback:"));
    }
    /***
     * @return - The label of the App as defined in its application info
     */
    public static String getAppName() {
        // labelRes is the resource id of the manifest label, and getString turns it into the
        // localized text.
        int stringID = ((Context) ExtensionManager.context).getApplicationInfo().labelRes;
        return ((Context) ExtensionManager.context).getString(stringID);
    }

    /**
     * Returns the integer versionCode as text, for example "42". If the lookup fails, the -1
     * default stays and the result is "-1".
     */
    public static String getAppVersion() {
        int ver = -1;
        try {
            ver = ((Context) ExtensionManager.context).getPackageManager().getPackageInfo(((Context) ExtensionManager.context).getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }
        return "" + ver;
    }

    /**
     * Returns versionName, or "" if the lookup fails. Because of the string concatenation, a null
     * versionName becomes the text "null".
     */
    public static String getAppVersionName() {
        String s = "";
        try {
            s = ((Context) ExtensionManager.context).getPackageManager().getPackageInfo(((Context) ExtensionManager.context).getPackageName(), 0).versionName;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return "" + s;
    }

    /**
     * Returns the advertising ID from Google Play services, or "" if the lookup throws or returns
     * nothing. The library call blocks, so it belongs on a background thread.
     */
    public static String getDeviceUID() {

        AdvertisingIdClient.Info adInfo=null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo((Context) ExtensionManager.context);
        } catch (IOException e) {
        } catch (GooglePlayServicesNotAvailableException e) {
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }

        return  adInfo!=null?adInfo.getId():"";
    }


    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static void setPlatformUtilitiesListener(PlatformUtilitiesListener listener) {
        platformUtilitiesListener = listener;
        Debug.print("Setting Platform util listener");
    }
    
    /**
     * The id comes back as dialogueID in onButtonClicked, so callers can tell dialogs apart.
     */
    public static void showOptionDialogue(int id,String title, String message,String[] buttons) {
        DialogboxManager.showOptionsDialog(id,title,  message, buttons, new PlatformUtilities() );
    }

    /**
     * The completion state is reset on the calling thread, and the dialog is built on the UI
     * thread. The answer therefore arrives later through the listener, not as a return value.
     */
    public static void getUserInput(final int id,final String question) {

        final Context context = ((Context) ExtensionManager.context);
        userInputComplete = false;
        inputString = null;
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("");
                alert.setMessage(question);
                // Set an EditText view to get user input
                final EditText input = new EditText(context);

                // Limits typed text to 15 characters.
                input.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(15)
                });

                alert.setView(input);
                // The dialog is not cancelable, so back or an outside tap cannot close it. Ok is
                // the only way to close it.
                alert.setCancelable(false);
                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        inputString = input.getText().toString();
                        userInputComplete = true;
                        if (platformUtilitiesListener != null) {
                            // Whitespace-only text such as "   " is reported as null. Any other
                            // text is passed as typed, without trimming.
                            if (inputString != null && inputString.trim().equals("")) {
                                platformUtilitiesListener.userInputReceived(id, null);
                            } else {
                                platformUtilitiesListener.userInputReceived(id, inputString);
                            }
                        } else {
                            Debug.print("platformUtilitiesListener in null");
                        }
                    }
                });

                alert.show();
            }
        });
    }

    /**
     * Always returns null on Android. sendInputToProcess below does nothing.
     */
    public static Object runExternalProcess(String commandString) {
        Debug.print("runExternalProcess currently not supported on Android ");
        return null;
    }

    public static void sendInputToProcess(Object process,String message) {
    }

    /**
     * Runs on the instance that showOptionDialogue passes to DialogboxManager. The click is
     * ignored when no listener is set.
     */
    @Override
    public void onButtonClicked(int dialogueID,int buttonIndex,Runnable actions[]) {

        if (platformUtilitiesListener != null) {

            platformUtilitiesListener.onButtonClicked(dialogueID,buttonIndex, actions);
        }
    }

    /**
     * Returns the asset's duration in milliseconds, or -1 if the asset cannot be opened or holds no
     * duration. A leading slash is dropped and ".ogg" is added when missing, so "/sfx/jump" becomes
     * "sfx/jump.ogg".
     * openFd only works for assets stored uncompressed.
     */
    public static int getAudioLength(String path) {

        try {
            int length=-1;

            if(path.startsWith("/"))
            {
                path = path.substring(1);
            }
            // The check is for the suffix "ogg" without a dot, so "music.ogg" and "sfxogg" are
            // both kept as they are.
            if(!path.endsWith("ogg"))
            {
                path = path + ".ogg";

            }

            AssetFileDescriptor afd = ((Context) ExtensionManager.context).getAssets().openFd(path);
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            // The finally block releases the retriever and closes the descriptor on both the
            // return path and the exception path.
            try {
            long startOffset = afd.getStartOffset();
            long length1 = afd.getLength();

            // The offset and length select this asset's span inside the packed file behind the
            // descriptor.
            mmr.setDataSource(afd.getFileDescriptor(), startOffset, length1);

            String s = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            // The duration comes back as text in milliseconds, so "2345" gives 2345. A null value
            // makes parseInt throw NumberFormatException, which is caught below.
            length=Integer.parseInt(s);
            return length;
            } finally {
                mmr.release();
                afd.close();
            }

        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        }

        return -1;



    }

    /**
     * userInputReceived runs from the text dialog's Ok handler on the UI thread. onButtonClicked
     * receives the option dialog's button index and actions.
     */
    public static interface PlatformUtilitiesListener {
        void userInputReceived(int id,String input);
        void onButtonClicked(int dialogueID,int buttonIndex,Runnable actions[]);
    }


}
