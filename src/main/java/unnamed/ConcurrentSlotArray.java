/*
 * Index-addressed slot storage that grows on demand. Reads past the end return null, and writes
 * past the end copy the slots into a larger array that is then published through the volatile
 * field.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceArray;

public final class ConcurrentSlotArray {
    private volatile AtomicReferenceArray<Object> array;

    public ConcurrentSlotArray(int size) {
        this.array = new AtomicReferenceArray<>(size);
    }

    public final int size() {
        return this.array.length();
    }

    public final Object get(int index) {
        AtomicReferenceArray<Object> current = this.array;
        // An index at or beyond the current length yields null instead of throwing, but a negative
        // index still throws.
        return index < current.length() ? current.get(index) : null;
    }

    public final void put(int index, Slot slot) {
        AtomicReferenceArray<Object> current = this.array;
        int currentSize = current.length();
        if (index < currentSize) {
            current.set(index, slot);
        } else {
            // The new length is the larger of index + 1 and twice the old length; for example,
            // size 4 with index 5 gives 8, and size 4 with index 10 gives 11.
            int newSize = index + 1;
            int grownSize = currentSize * 2;
            if (newSize < grownSize) {
                newSize = grownSize;
            }

            AtomicReferenceArray<Object> newArray = new AtomicReferenceArray<>(newSize);

            for (int i = 0; i < currentSize; ++i) {
                newArray.set(i, current.get(i));
            }

            newArray.set(index, slot);
            this.array = newArray;
        }
    }
}
