/*
 * Empty abstract base type for what a StateHolderFactory creates.
 */
package unnamed;

abstract class StateHolder {
}
