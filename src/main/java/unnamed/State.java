/*
 * Exposes whether a state is active, and its ErrorInfo.
 */
package unnamed;

interface State {
    boolean isActive();

    ErrorInfo getError();
}
