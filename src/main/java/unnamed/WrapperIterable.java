/*
 * Iterable whose kind picks the iterator. Kind 0 builds a new WrapperIterator over this object.
 * Any other kind returns the source itself, cast to Iterator.
 */
package unnamed;

import java.util.Iterator;

public final class WrapperIterable implements IterableSource {
    public final int kind;
    public final Object source;

    public WrapperIterable(int i, Object obj) {
        this.kind = i;
        this.source = obj;
    }

    @Override // unnamed.IterableSource
    public final Iterator iterator() {
        switch (this.kind) {
            case 0:
                return new WrapperIterator(this);
            default:
                return (Iterator) this.source;
        }
    }
}
