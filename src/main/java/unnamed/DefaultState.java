/*
 * A final subclass of StateHolder that adds no members.
 */
package unnamed;

final class DefaultState extends StateHolder {
}
