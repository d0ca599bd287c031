/*
 * Marker interface: an Iterable that adds no members of its own.
 */
package unnamed;

interface IterableSource extends Iterable {
}
