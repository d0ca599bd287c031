/*
 * A state that carries only an active flag and never reports an error.
 */
package unnamed;

public final class EmptyState implements State {
    public final boolean active;

    public EmptyState(boolean active) {
        this.active = active;
    }

    @Override
    public final boolean isActive() {
        return this.active;
    }

    @Override
    public final ErrorInfo getError() {
        return null;
    }

    @Override
    public final String toString() {
        // Prints Empty{Active} when active and Empty{New} otherwise.
        return "Empty{" + (this.active ? "Active" : "New") + '}';
    }
}
