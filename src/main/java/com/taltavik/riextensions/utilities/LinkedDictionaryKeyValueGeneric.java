package com.taltavik.riextensions.utilities;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Typed LinkedHashMap wrapper. Iteration follows first insertion, and null keys and null values
 * are accepted.
 */
public class LinkedDictionaryKeyValueGeneric<K,V> {

    //<editor-fold desc="INTIALIZATION">
    //Variable Declaration
    public LinkedHashMap<K,V> hashtable;

    /**
     * creates Dictionary which will be similar to Dictionary key value pair datatype in java
     * iteration order is same as insertion order.
     */
    public LinkedDictionaryKeyValueGeneric() {
        hashtable = new LinkedHashMap<K,V>();
    }
    //</editor-fold>


    //<editor-fold desc="method wrappers">
    public void clear() {
        hashtable.clear();
    }

    public boolean containsKey(K key) {
        return hashtable.containsKey(key);
    }

    /**
     * Unlike get, remove and get(key, defaultValue) return Object, so their callers must cast.
     */
    public V get(K key) {
        return hashtable.get(key);
    }

    public Object[] getAllKeys() {
        Set<K> keySet = hashtable.keySet();
        Iterator<K> keyItr = keySet.iterator();

        Object[] allKeys = new Object[hashtable.size()];
        int i = 0;

        while (keyItr.hasNext()) {
            allKeys[i] = keyItr.next();
            i++;
        }

        return allKeys;
    }

    public void put(K key, V value) {
        if (hashtable.containsKey(key))
            Debug.print("DictionaryKeyValue: key (" + key + ") exists already, replacing");
        hashtable.put(key, value);
    }

    /**
     * The raw parameter type means the entries are not checked against K and V at compile time.
     */
    public void putAll(LinkedDictionaryKeyValueGeneric dict) {
        hashtable.putAll(dict.hashtable);
    }

    public Object remove(K key) {
        return hashtable.remove(key);
    }

    public int size() {
        return hashtable.size();
    }

    public Object get(K key, V defaultValue) {
        V keyValue = hashtable.get(key);
        // A key stored with a null value also yields defaultValue, the same as an absent key.
        if (keyValue == null)
            return defaultValue;
        else
            return keyValue;

    }
    //</editor-fold>
}
