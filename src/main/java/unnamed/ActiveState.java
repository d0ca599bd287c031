/*
 * Holds one boolean active flag, set once by the constructor.
 */
package unnamed;

final class ActiveState extends StateHolder {
    final boolean active;

    ActiveState(boolean active) {
        this.active = active;
    }
}
