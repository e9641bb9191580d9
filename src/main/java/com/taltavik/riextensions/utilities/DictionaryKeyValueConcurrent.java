/*
 * Wraps a typed ConcurrentHashMap in the public concurrentHashMap field with forwarding methods.
 * It adds array snapshots of the keys (unordered or naturally sorted) and of the values, plus a
 * lookup that returns a default. Map operations may come from several threads, while each snapshot
 * array reflects the map as it was iterated.
 */
package com.taltavik.riextensions.utilities;

import com.taltavik.ext_gamemanager.GameManagerUtility;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class DictionaryKeyValueConcurrent<K, V> {

    //<editor-fold desc="INTIALIZATION">
    //Variable Declaration
    public ConcurrentHashMap<K,V> concurrentHashMap;

    /**
     * creates Dictionary which will be similar to Dictionary key value pair datatype in java
     *
     */
    public DictionaryKeyValueConcurrent() {
        concurrentHashMap = new ConcurrentHashMap<>();
    }

    public DictionaryKeyValueConcurrent(int initialCapacity) {
        concurrentHashMap = new ConcurrentHashMap<>(initialCapacity);
    }

    //</editor-fold>


    //<editor-fold desc="method wrappers">
    public void clear() {
        concurrentHashMap.clear();
    }

    public boolean containsKey(K key) {
        return concurrentHashMap.containsKey(key);
    }

    public V get(K key) {
        return concurrentHashMap.get(key);
    }


    public Object[] getAllKeys() {
        // keySet() is called through AbstractMap so the Map.keySet() signature is used
        Set<K> keys =  ((AbstractMap<K, V>) concurrentHashMap).keySet();
        Iterator<K> i = keys.iterator();

        Object[] allKeys = new Object[concurrentHashMap.size()];
        int count = 0;
        while(i.hasNext()){
            allKeys[count] = i.next();
            count++;
        }

        return allKeys;
    }

    /**
     * getAllSortedKeys sorted in natural order
     */
    public Object[] getAllSortedKeys() {
        // The TreeMap copy sorts by the keys' natural order, so keys must be mutually Comparable
        // or the constructor throws ClassCastException. For keys 3, 1, 2 the result is [1, 2, 3].
        Map<K, V> map = new TreeMap<>(concurrentHashMap); // copy a hashmap by using TreeMap(Map m) constructor

        Set<K> keys =  map.keySet();

        Iterator<K> i = keys.iterator();

        Object[] allKeys = new Object[map.size()];
        int count = 0;
        while(i.hasNext()){
            allKeys[count] = i.next();
            count++;
        }

        return allKeys;
    }

    public Object[] getAllValues() {
        Collection<V> values = concurrentHashMap.values();
        Iterator<V> elemEnumeration = values.iterator();

        Object[] allElem = new Object[concurrentHashMap.size()];
        int i = 0;

        while(elemEnumeration.hasNext()){
            // Values added by other threads after size() was read can make the iterator yield more
            // than the array holds. The array is then passed to GameManagerUtility.stretchArray
            // with 1, and the returned array takes its place before the value is stored. If values
            // were removed instead, the trailing slots stay null.
            if(i >= allElem.length)
                allElem = GameManagerUtility.stretchArray(allElem, 1);
            allElem[i++] = elemEnumeration.next();
        }


        return allElem;
    }

    public void put(K key, V value) {
        concurrentHashMap.put(key, value);
    }

    public V remove(K key) {
        // An absent key returns null without calling remove. ConcurrentHashMap holds no null
        // values, so null means nothing was removed.
        if(concurrentHashMap.containsKey(key)){
            return concurrentHashMap.remove(key);
        }
        return null;
    }

    public int size() {
        return concurrentHashMap.size();
    }

    public String toString() {
        return concurrentHashMap.toString();
    }


    public V get(K key, V defaultValue)
    {
        V keyValue = concurrentHashMap.get(key);
        // A null from ConcurrentHashMap can only mean a missing key, since the map rejects null
        // keys and values.
        if(keyValue == null)
            return defaultValue;
        else
            return keyValue;
    }

    //</editor-fold>



}
