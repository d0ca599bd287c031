package unnamed;

/** A failure the platform reported: its numeric code and message. */
public final class PlatformFailure {
    public final Integer code;
    public final String message;

    public PlatformFailure(Integer code, String message) {
        this.code = code;
        this.message = message;
    }
}
