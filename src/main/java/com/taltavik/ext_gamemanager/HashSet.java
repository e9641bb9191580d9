/*
 * Thin wrapper that delegates to a java.util.HashSet. It exposes iteration through this package's
 * Iterator, and _deallocateClass drops the backing set.
 */
package com.taltavik.ext_gamemanager;

public class HashSet<T> {

    boolean blockDeallocation = false;
    java.util.HashSet<T> hashSet;
    public static void _deallocateStatic() {
    }

    public HashSet() {
        hashSet = new java.util.HashSet<T>();
    }

    public void _deallocateClass() {
        if (blockDeallocation) {
            return;
        }

        // After this, every other method throws NullPointerException, because none of them
        // recreates the set. While blockDeallocation is true, this call does nothing.
        hashSet = null;
        blockDeallocation = false;
    }

    public boolean addElement(T newElement) {
        return hashSet.add(newElement);
    }

    public void clearSet() {
        hashSet.clear();
    }

    public Iterator<T> getIterator() {
        return new Iterator<T>(hashSet.iterator());

    }

    public boolean removeElement(T element) {
        return hashSet.remove(element);
    }

    public int size() {
        return hashSet.size();
    }

    public void toArray(T[] array) {
        // A short array fails here, before java.util.HashSet can allocate a new one that the void
        // return would lose. A longer array gets null right after the last element.
        if (array.length < hashSet.size()) {
            throw new RuntimeException("array is not big enough");
        }
        hashSet.toArray(array);
    }

}
