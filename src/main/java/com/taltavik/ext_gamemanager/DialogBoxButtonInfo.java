package com.taltavik.ext_gamemanager;

import com.taltavik.riextensions.utilities.Utility;

/**
 * <p>The Class using which we can asssociate click event with dialog box buttons</p>
 */
public class DialogBoxButtonInfo {
    public String buttonName;
    public Runnable actionToPerform;
    /**
     * Defaults to false, so actions run on whichever thread calls onButtonClicked.
     */
    public boolean runOnUiThread;

    /**
     * This will create a DialogBoxButtonInfo instance that will only contain button names and no actions the application needs to take on click
     * @param buttonName Name of the button
     */
    public DialogBoxButtonInfo(String buttonName){
     this.buttonName = buttonName;
    }

    /**
     * This will create a DialogBoxButtonInfo instance that will have an action for the application, this action will be run on the calling thread by default, if 
     * the application needs to do actions on UIThread like show prompts, set runOnUIThread to true
     * @param buttonName Name of the button
     * @param actionToPerform What to do when this button is clicked
     */
    public DialogBoxButtonInfo(String buttonName, Runnable actionToPerform){
        this.buttonName = buttonName;
        this.actionToPerform = actionToPerform;
    }

     /**
     * This will create a DialogBoxButtonInfo instance that will have an action for the application
     * @param buttonName Name of the button
     * @param actionToPerform What to do when this button is clicked
     * @param runOnUiThread set this to true if the runnable is supposed to run on UI thread
     */
    public DialogBoxButtonInfo(String buttonName, Runnable actionToPerform, boolean runOnUiThread){
        this.buttonName = buttonName;
        this.runOnUiThread = runOnUiThread;
        this.actionToPerform = actionToPerform;
    }

    /**
     * A button made with only a name has no action, so a click does nothing.
     */
    public void onButtonClicked(){
        if(actionToPerform == null){
            return;
        }
        if(runOnUiThread){
            // The action is handed to Utility.runOnUIThread instead of running on the calling
            // thread, which the class notes is needed for things like showing prompts.
            Utility.runOnUIThread(actionToPerform);
        }else{
            actionToPerform.run();
        }
    }
}
