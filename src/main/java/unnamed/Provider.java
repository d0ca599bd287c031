/*
 * Declares a single untyped factory method that returns any Object.
 */
package unnamed;

interface Provider {
    Object provide();
}
