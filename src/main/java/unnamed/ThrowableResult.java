/*
 * Store state carrying a failure cause, constructed with Integer.MAX_VALUE.
 */
package unnamed;

public final class ThrowableResult extends StoreState {
    public final Throwable cause;

    public ThrowableResult(Throwable cause) {
        super(Integer.MAX_VALUE);
        this.cause = cause;
    }
}
