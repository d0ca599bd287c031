/*
 * An empty, non-final class that declares no members of its own.
 */
package unnamed;

class DataOperations {
}
