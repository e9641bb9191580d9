/*
 * Wraps a public ConcurrentHashMap behind dictionary-style methods: lookups with a default,
 * Object-array snapshots of keys and values, a sorted key array, a Hashtable copy and a merge from
 * a DictionaryKeyValueTyped. ConcurrentHashMap rejects null keys and values, so a put of either,
 * or a get with a null key, throws NullPointerException. The snapshots walk the live map, so they
 * reflect changes made during the walk only partly.
 */
package com.taltavik.DynamicPanels;

import com.taltavik.ext_gamemanager.GameManagerUtility;
import com.taltavik.ext_gamemanager.Iterator;
import com.taltavik.riextensions.analytics.analyticsri.collections.DictionaryKeyValueTyped;
import com.taltavik.riextensions.utilities.Debug;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class DictionaryKeyValueTypedConcurrent<K, V>{
	public ConcurrentHashMap<K, V> concurrentHashMap;
	
	public DictionaryKeyValueTypedConcurrent(){
		concurrentHashMap = new ConcurrentHashMap<K, V>();
	}
	
	public DictionaryKeyValueTypedConcurrent(int size) {
		concurrentHashMap = new ConcurrentHashMap<K,V>(size);
	}

	public void clear() {
		concurrentHashMap.clear();
	}
	
	/**
	 * Copies each entry of the other dictionary in, overwriting equal keys; a null value in it
	 * makes put throw.
	 */
	public void combine(DictionaryKeyValueTyped<K, V> dictionaryTyped) 
	{
		Iterator<K> it = dictionaryTyped.getIterator();
		K key;
		while(it.moveNext())
		{
			key = it.currentElement();
			put(key, dictionaryTyped.get(key));
		}
	}

	public boolean containsKey(K searchKey) {
		return concurrentHashMap.containsKey(searchKey);
	}
	
	//retrieve elements
	public V get(K searchKey) {
		return concurrentHashMap.get(searchKey);
	}
	
	//retrieve elements method and return a default value if key not found
	public V get(K searchKey, V defaultValue) {
		V returnValue = concurrentHashMap.get(searchKey);
		if (returnValue == null) return defaultValue;
		return returnValue;
	}

	/**
	 * The array is sized from size() before enumerating, and the key set can change concurrently.
	 * It grows through stretchArray for each extra key, and copyOf trims it when fewer keys
	 * arrive. For example, size 3 with one key removed mid-walk ends as a 2-element array.
	 */
	public Object[] getAllKeys() {
		Enumeration<K> enumeration = concurrentHashMap.keys();
		Object[] returnValue = new Object[concurrentHashMap.size()];
		int index = 0;
		while (enumeration.hasMoreElements()) {
			if (index >= returnValue.length)
				returnValue = GameManagerUtility.stretchArray(returnValue, 1);
			returnValue[index] = enumeration.nextElement();
			index++;
		}
		if (index < returnValue.length)
			returnValue = java.util.Arrays.copyOf(returnValue, index);
		return returnValue;
	}

	/**
	 * The TreeMap copy orders keys by their natural ordering, so the keys must be Comparable or
	 * the copy throws ClassCastException.
	 */
	public Object[] getAllSortedKeys() {
		Map<K, V> map = new TreeMap<K, V>(concurrentHashMap);
		java.util.Iterator<K> iterator = map.keySet().iterator();
		Object[] returnValue = new Object[map.size()];
		int index = 0;
		while(iterator.hasNext()){
			returnValue[index] = iterator.next();
			index++;
		}
		return returnValue;
	}

	/**
	 * Grows for extra values like getAllKeys but is never trimmed, so if values vanish mid-walk
	 * the trailing slots stay null.
	 */
	public Object[] getAllValues() {
		Collection<V> collection = concurrentHashMap.values();
		java.util.Iterator<V> iterator = collection.iterator();
		Object[] returnValue = new Object[concurrentHashMap.size()];
		int arraySize = returnValue.length;
		int index = 0;
		while(iterator.hasNext()){
			if(index<arraySize)
			{
				returnValue[index++] = iterator.next();
			}
			else
			{
				int sizeToExtend = 1;
				returnValue = GameManagerUtility.stretchArray(returnValue, sizeToExtend);
				returnValue[index++] = iterator.next();
			}
		}
		return returnValue;
	}

	public Hashtable<Object, Object> getHashtableVersion() {
		//convert from conurrentHashmap to HashTable type of Object 
		Hashtable<Object, Object> hashTable = new Hashtable<Object, Object>();
		Object[] keys = getAllKeys();
		for (int i = 0; i < keys.length; i++) 
			hashTable.put(keys[i], get((K) keys[i]));
		return hashTable;
	}
	
	/**
	 * Wraps the map's weakly consistent key-set iterator, so iterating never throws
	 * ConcurrentModificationException.
	 */
	public Iterator<K> getIterator(){
		Iterator<K> iterator = new Iterator<K>(concurrentHashMap.keySet().iterator());
		return iterator;
	}

	public void printAll() {
		Object[] keys = getAllKeys();
		for (int i = 0; i < keys.length; i++) {
			Debug.print(keys[i] + " ==> " + get((K) keys[i]), Debug.INFO);
		}
	}

	public void put(K searchKey, V addValue) {
		concurrentHashMap.put(searchKey, addValue);
	}

	public  V remove(K searchKey) {
		return concurrentHashMap.remove(searchKey);
	}

	public int size() {
		return concurrentHashMap.size();
	}

	@Override
	public String toString() {
		return concurrentHashMap.toString();
	}
}
