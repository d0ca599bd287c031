/*
 * Declares no members; implementing it adds no behavior.
 */
package unnamed;

interface ActivityRegistry {
}
