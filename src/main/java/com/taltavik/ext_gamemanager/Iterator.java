/*
 * Wraps a java.util.Iterator so callers move first, then read: moveNext advances and stores the
 * element, and currentElement returns it until the next move.
 */
package com.taltavik.ext_gamemanager;

public class Iterator<E> {
    private java.util.Iterator<E> iterator;

    private E currentElement;

    public Iterator(java.util.Iterator<E> iter) {
        iterator = iter;
    }

    /**
     * This is null before the first moveNext. After moveNext returns false, it still holds the
     * last element.
     */
    public E currentElement() {
        return currentElement;
    }

    public boolean moveNext() {
        if (iterator.hasNext()) {
            currentElement = iterator.next();
            return true;
        }
        return false;
    }

    /**
     * This removes the element from the last successful moveNext. java.util.Iterator throws
     * IllegalStateException if no moveNext has succeeded, or if this is called twice for one move.
     */
    public void removeCurrentElement() {
        iterator.remove();
    }
}
