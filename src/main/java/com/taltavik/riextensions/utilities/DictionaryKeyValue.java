/*
 * Wraps a raw Hashtable in the public hashtable field with forwarding methods. On top of that it
 * adds array snapshots of keys and values, a HashMap copy, a lookup that returns a default, and a
 * debug message when put replaces an existing key.
 */
package com.taltavik.riextensions.utilities;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

public class DictionaryKeyValue {

    //<editor-fold desc="INTIALIZATION">
    //Variable Declaration
    public Hashtable hashtable;

    /**
     * creates HashTable similar to Dictionary key value pair datatype in java
     */
    public DictionaryKeyValue() {
        hashtable = new Hashtable();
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
        Enumeration keyEnumeration = hashtable.keys();
        // The array is sized from the current size and then filled from the key enumeration, so
        // keys come in Hashtable's enumeration order rather than insertion order.
        Object[] allKeys = new Object[hashtable.size()];
        int i = 0;

        while (keyEnumeration.hasMoreElements()) {
            allKeys[i] = keyEnumeration.nextElement();
            i++;
        }

        return allKeys;
    }

    public Object[] getAllValues() {
        Enumeration elemEnumeration = hashtable.elements();
        Object[] allElem = new Object[hashtable.size()];
        int i = 0;

        while (elemEnumeration.hasMoreElements()) {
            allElem[i] = elemEnumeration.nextElement();
            i++;
        }


        return allElem;
    }

    public void put(Object key, Object value) {
        // Hashtable rejects null keys and values with NullPointerException. Replacement still
        // happens here; the check only adds a message through Debug.print.
        if (hashtable.containsKey(key))
            Debug.print("DictionaryKeyValue: key (" + key + ") exists already, replacing");
        hashtable.put(key, value);
    }

    public void putAll(DictionaryKeyValue dict) {
        hashtable.putAll(dict.hashtable);
    }

    public Object remove(Object key) {
        return hashtable.remove(key);
    }

    public int size() {
        return hashtable.size();
    }

    public String toString() {
        return hashtable.toString();
    }

    public HashMap getMap() {
        // The HashMap is a separate snapshot, so later puts or removes on this dictionary are not
        // reflected in it.
        HashMap map = new HashMap();
        Object[] objectsArray = getAllKeys();

        int length = objectsArray.length;
        for (int i = 0; i < length; i++) {
            Object key = objectsArray[i];
            map.put(key, get(key));
        }

        return map;
    }


    public Object get(Object key, Object defaultValue) {
        Object keyValue = hashtable.get(key);
        // Because a Hashtable cannot hold null values, a null result here means only that the key
        // is absent.
        if (keyValue == null)
            return defaultValue;

        return keyValue;
    }
    //</editor-fold>


    private boolean NO_STUB;

}
