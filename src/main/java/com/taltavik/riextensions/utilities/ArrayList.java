/*
 * Wraps a java.util.ArrayList held in the public arrayList field, and every method forwards to it,
 * so code that reaches the field directly sees the same contents. The constructors build the
 * backing list in four ways: empty, presized, filled from an array, or as a copy of another
 * wrapper.
 */
package com.taltavik.riextensions.utilities;

import java.util.Arrays;

public class ArrayList<T> {

    public boolean NO_STUB = true;


    //Variable Declaration
    public java.util.ArrayList<T> arrayList;

    /**
     * Creates an empty ArrayList
     */
    public ArrayList() {
        arrayList = new java.util.ArrayList<T>();
    }


    public void addAllElements(T[] elements) {
        arrayList.addAll(Arrays.asList(elements));
    }

    public void addElement(T element) {
        arrayList.add(element);
    }

    public boolean contains(T element) {
        return arrayList.contains(element);
    }

    public T elementAt(int index) {
        return arrayList.get(index);
    }

    public int getIndex(T element) {
        return arrayList.indexOf(element);
    }

    public int getLength() {
        return size();
    }

    public void removeAllElements() {
        arrayList.clear();
    }

    public void removeElement(T element) {
        // Removes only the first element equal to element. An absent value leaves the list unchanged.
        arrayList.remove(element);
    }

    public void removeElementAt(int index) {
        // The int parameter selects the positional remove overload, so removeElementAt(0) drops
        // the first element even when T is Integer.
        arrayList.remove(index);
    }

    public void setElementAt(int index, T element) {
        // Writing at an index equal to the size appends. With 3 elements, setElementAt(3, x) grows
        // the list to 4. Any index above the size, such as 4, reaches set and throws
        // IndexOutOfBoundsException.
        if (index == arrayList.size()) {
            arrayList.add(element);
        } else {
            arrayList.set(index, element);
        }
    }

    public int size() {
        return arrayList.size();
    }

    public String toString() {
        return arrayList.toString();
    }


    public <T> T[] toStringArray() {
        // Every element must be a String, because System.arraycopy into the String[] throws
        // ArrayStoreException on any other element type.
        Object[] objectArray = arrayList.toArray();
        String[] stringArray = new String[objectArray.length];
        System.arraycopy(objectArray, 0, stringArray, 0, objectArray.length);
        return (T[]) stringArray;
    }

    public void addAllElements(ArrayList<T> list) {
        for (int i = 0; i < list.size(); i++) {
            arrayList.add(list.elementAt(i));
        }
    }

    /**
     * To create an ArrayList from the provided ArrayList by copying it in it
     *
     * @param copyArrayList an arraylist to be copied in this new arraylist
     */
    public ArrayList(ArrayList<T> copyArrayList) {
        // The copy gets its own backing list holding the same element references, so later adds or
        // removes on either wrapper leave the other unchanged.
        arrayList = new java.util.ArrayList<T>(copyArrayList.arrayList);
    }

    public ArrayList(T[] elements) {

        arrayList = new java.util.ArrayList<T>();
        for (int i = 0; i < elements.length; i++) {
            addElement(elements[i]);
        }

    }

    public ArrayList(int size) {

        arrayList = new java.util.ArrayList<T>(size);
    }
}
