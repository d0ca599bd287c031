package unnamed;

/** A segment of a semaphore's waiter queue: its id, the segment before it and its pointer count. */
final class SemaphoreSegment {
    final long id;
    final SemaphoreSegment prev;
    final int pointers;

    SemaphoreSegment(long id, SemaphoreSegment prev, int pointers) {
        this.id = id;
        this.prev = prev;
        this.pointers = pointers;
    }
}
