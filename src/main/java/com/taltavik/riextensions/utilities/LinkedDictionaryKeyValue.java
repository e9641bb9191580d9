/*
 * Wraps a raw LinkedHashMap in the public hashtable field, so key snapshots come back in insertion
 * order. put logs through Debug before replacing an existing key, and get with a default covers
 * missing entries.
 */
package com.taltavik.riextensions.utilities;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

public class LinkedDictionaryKeyValue {

    //<editor-fold desc="INTIALIZATION">
    //Variable Declaration
    public LinkedHashMap hashtable;

    /**
     * creates Dictionary which will be similar to Dictionary key value pair datatype in java
     * iteration order is same as insertion order.
     */
    public LinkedDictionaryKeyValue() {
        hashtable = new LinkedHashMap();
    }
    //</editor-fold>


    //<editor-fold desc="method wrappers">
    public void clear() {
        hashtable.clear();
    }

    public boolean containsKey(Object key) {
        return hashtable.containsKey(key);
    }

    public Object get(Object key) {
        return hashtable.get(key);
    }

    public Object[] getAllKeys() {
        Set keySet = hashtable.keySet();
        Iterator keyItr = keySet.iterator();

        // For keys put as "a", "b", "c" the array is [a, b, c]. Putting "a" again keeps its first
        // position, since LinkedHashMap does not reorder a key when its value is replaced.
        Object[] allKeys = new Object[hashtable.size()];
        int i = 0;

        while (keyItr.hasNext()) {
            allKeys[i] = keyItr.next();
            i++;
        }

        return allKeys;
    }

    public void put(Object key, Object value) {
        if (hashtable.containsKey(key))
            Debug.print("DictionaryKeyValue: key (" + key + ") exists already, replacing");
        hashtable.put(key, value);
    }

    public void putAll(LinkedDictionaryKeyValue dict) {
        // Keys already present keep their position and get the new value; new keys are appended in
        // dict's iteration order.
        hashtable.putAll(dict.hashtable);
    }

    public Object remove(Object key) {
        return hashtable.remove(key);
    }

    public int size() {
        return hashtable.size();
    }

    public Object get(Object key, Object defaultValue) {
        Object keyValue = hashtable.get(key);
        // LinkedHashMap allows null values, so a key mapped to null also yields defaultValue here.
        if (keyValue == null)
            return defaultValue;
        else
            return keyValue;

    }
    //</editor-fold>
}
