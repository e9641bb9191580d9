package com.taltavik.riextensions.utilities;

public class Storage {

    public boolean NO_STUB = false;

    public static void _init() {
        Debug.print("Storage initialised");
    }


    /**
     * This function returns the saved value
     *
     * @param key          value for which we want to return the correspong value
     * @param defaultValue if no values is found save against that key then this default value will be returned
     */
    public static String readData(String key, String defaultValue) {
        return Utility.readData(key, defaultValue);
    }

    /**
     * This function saves the value against the provided key into the storage
     *
     * @param key   value against which the corressponding value will be saved
     * @param value value which will be saved against the provied key
     */
    public static void saveData(final String key, final String value) {
        // From the main thread the save is queued and returns before it is written, so an
        // immediate readData may still see the old value. Other threads save synchronously.
        if (Utility.isMainUIThread()) {
            Utility.runOnExecutorService(new Runnable() {
                @Override
                public void run() {
                    Utility.saveData(key, value);
                }
            });
        } else {
            Utility.saveData(key, value);
        }
    }

    /**
     * Removes the key and value pair against the provided key from storage
     *
     * @param key value whose pair will be deleted from the storage
     */
    public static void removeData(String key) {
        Utility.removeData(key);
    }
}
