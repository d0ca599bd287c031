/*
 * Delegates hasNext and next to a single iterator, taken once from the owner's source at
 * construction.
 */
package unnamed;

import java.util.Iterator;

/** Iterates over the elements of a WrapperIterable's source. */
final class WrapperIterator implements Iterator {
    private final Iterator elements;

    WrapperIterator(WrapperIterable owner) {
        // A source that is not an Iterable throws ClassCastException here.
        this.elements = ((Iterable) owner.source).iterator();
    }

    @Override
    public boolean hasNext() {
        return elements.hasNext();
    }

    @Override
    public Object next() {
        return elements.next();
    }
}
