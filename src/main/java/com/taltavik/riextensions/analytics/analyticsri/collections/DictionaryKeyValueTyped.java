/*
 * Generic dictionary wrapped around one HashMap. It offers put, get, remove, key and value arrays,
 * a key array sorted by natural order, and a Hashtable copy. Every method goes through the hashMap
 * field. After _deallocateClass clears it, any later call throws NullPointerException.
 */
package com.taltavik.riextensions.analytics.analyticsri.collections;

import com.taltavik.ext_gamemanager.GameManagerUtility;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class DictionaryKeyValueTyped<K,V> {
    public boolean NO_STUB;
    public HashMap<K, V> hashMap;
    boolean blockDeallocation = false;

    public static void _deallocateStatic() {
    }

    /**
     * Does nothing while blockDeallocation is true. Otherwise it drops the map reference and
     * resets the flag.
     */
    public void _deallocateClass() {
        if (blockDeallocation) {
            return;
        }
        hashMap = null;
        blockDeallocation = false;
    }

    public void clear() {
        hashMap.clear();
    }

    public boolean containsKey(K key) {
        return this.hashMap.containsKey(key);
    }

    public V get(K key) {
        return this.hashMap.get(key);
    }

    /**
     * Keys come in HashMap iteration order, which is unspecified, and the array length equals
     * size().
     */
    public Object[] getAllKeys() {
        Iterator<K> it = this.hashMap.keySet().iterator();
        Object[] temps = new Object[this.hashMap.size()];
        int i = 0;
        while (it.hasNext()) {
            temps[i] = it.next();
            i++;
        }
        return temps;
    }

    /**
     * The TreeMap copy orders the keys by natural ordering. A null key or keys that are not
     * mutually Comparable make it throw.
     */
    public Object[] getAllSortedKeys() {
        Map<K, V> sorted = new TreeMap<K, V>(this.hashMap);
        Iterator<K> it = sorted.keySet().iterator();
        Object[] temps = new Object[sorted.size()];
        int i = 0;
        while (it.hasNext()) {
            temps[i] = it.next();
            i++;
        }
        return temps;
    }

    public Object[] getAllValues() {
        Iterator<V> it = this.hashMap.values().iterator();
        Object[] temps = new Object[this.hashMap.size()];
        int i = 0;
        while (it.hasNext()) {
            if (i >= temps.length) {
                temps = GameManagerUtility.stretchArray(temps, 1);
            }
            temps[i] = it.next();
            i++;
        }
        return temps;
    }

    /**
     * Hashtable rejects null keys and values, so a map holding any null entry throws
     * NullPointerException here.
     */
    public Hashtable<Object,Object> getHashtableVersion() {
        Object[] keys = getAllKeys();
        Hashtable<Object,Object> hashtableVersion = new Hashtable<Object,Object>();
        for (int i = 0; i < keys.length; i++) {
            hashtableVersion.put(keys[i], get((K) keys[i]));
        }
        return hashtableVersion;
    }

    public com.taltavik.ext_gamemanager.Iterator<K> getIterator() {
        return new com.taltavik.ext_gamemanager.Iterator<K>(this.hashMap.keySet().iterator());
    }

    public void put(K key, V value) {
        this.hashMap.put(key, value);
    }

    public V remove(K key) {
        return this.hashMap.remove(key);
    }

    public int size() {
        return this.hashMap.size();
    }

    public DictionaryKeyValueTyped() {
        this.NO_STUB = true;
        this.blockDeallocation = false;
        this.hashMap = new HashMap<K, V>();
    }

    public DictionaryKeyValueTyped(int capacity) {
        super();
        this.NO_STUB = true;
        this.blockDeallocation = false;
        this.hashMap = new HashMap<K, V>(capacity);
    }

    /**
     * The entries are copied into a new HashMap, so later changes to the argument do not show
     * here. A null argument throws.
     */
    public DictionaryKeyValueTyped(HashMap hashMap) {
        super();
        this.NO_STUB = true;
        this.blockDeallocation = false;
        this.hashMap = new HashMap<K, V>(hashMap);
    }

    @Override
    public String toString() {
        return this.hashMap.toString();
    }

    /**
     * Returns defaultType when the key is absent or mapped to null. For example, get("a", 0) on an
     * empty map gives 0.
     */
    public V get(K string, V defaultType) {
        V val = this.hashMap.get(string);
        if (val == null) {
            return defaultType;
        }
        return val;
    }

}
