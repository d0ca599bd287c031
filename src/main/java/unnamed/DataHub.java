/*
 * Holds a source object and a DataOperations reference in two public, mutable fields.
 */
package unnamed;

final class DataHub {
    public Object source;
    public DataOperations dataOperations;
}
