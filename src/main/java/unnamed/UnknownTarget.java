package unnamed;

public final class UnknownTarget extends Target {
    /**
     * Shared singleton with no state and a fixed string form.
     */
    public static final UnknownTarget INSTANCE = new UnknownTarget();

    @Override
    public final String toString() {
        return "UnknownTarget()";
    }
}
