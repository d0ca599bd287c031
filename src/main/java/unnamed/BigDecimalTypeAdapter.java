/*
 * Gson adapter for BigDecimal. It writes the value directly, reads the JSON token's text and
 * parses it with NumberParsing, and maps JSON null to null.
 */
package unnamed;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import java.io.IOException;
import java.math.BigDecimal;

public class BigDecimalTypeAdapter extends TypeAdapter {
    @Override
    public final void write(JsonWriter writer, Object value) throws IOException {
        writer.value((BigDecimal) value);
    }

    @Override
    public final Object read(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        String nextString = reader.nextString();
        try {
            return NumberParsing.parseBigDecimal(nextString);
        } catch (NumberFormatException e) {
            // Reports the failing text and JSON path through ThrowHelper; the return null below is
            // reached only if failParsing returns.
            ThrowHelper.failParsing(nextString, "' as BigDecimal; at path ", reader.getPath(), e);
            return null;
        }
    }
}
