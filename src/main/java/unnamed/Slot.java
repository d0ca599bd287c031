package unnamed;

/** What a ConcurrentSlotArray holds. */
interface Slot {
}
