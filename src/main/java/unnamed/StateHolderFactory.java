/*
 * Builds a StateHolder for the model class passed to create.
 */
package unnamed;

interface StateHolderFactory {
    StateHolder create(Class modelClass);
}
