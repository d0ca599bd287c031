package unnamed;

import com.google.gson.JsonSyntaxException;

final class ThrowHelper {
    private ThrowHelper() {
    }

    /** Throws a JsonSyntaxException naming the text that failed to parse, what it was read as, and the JSON path. */
    static void failParsing(String text, String asWhatAtPath, String path, Throwable cause) {
        throw new JsonSyntaxException("Failed parsing '" + text + asWhatAtPath + path, cause);
    }

    static void fail(String message) {
        throw new IllegalArgumentException(message);
    }
}
