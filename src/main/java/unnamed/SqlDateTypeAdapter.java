/*
 * Gson adapter for java.sql.Date that reads and writes text in the "MMM d, yyyy" pattern. Both
 * directions use one shared SimpleDateFormat, and each use is locked on the adapter because
 * SimpleDateFormat is not thread-safe. JSON null maps to null in both directions.
 */
package unnamed;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import java.io.IOException;
import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public final class SqlDateTypeAdapter extends TypeAdapter {
    public static final SqlDateTypeAdapterFactory FACTORY = new SqlDateTypeAdapterFactory();
    /**
     * Built with the default locale and time zone, so month names follow that locale.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy");

    private SqlDateTypeAdapter() {
    }

    @Override
    public final Object read(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        String text = reader.nextString();
        Date result;
        synchronized (this) {
            // The time zone is saved here and restored in finally, because parsing text that
            // carries a zone can change the format's zone.
            TimeZone timeZone = this.dateFormat.getTimeZone();
            try {
                java.util.Date date = this.dateFormat.parse(text);
                // Keeps only the instant. For example, "Jan 2, 2020" becomes midnight of that day
                // in the format's time zone.
                result = new Date(date.getTime());
            } catch (ParseException e) {
                // The error reports the text and the JSON path.
                throw new JsonSyntaxException("Failed parsing '" + text + "' as SQL Date; at path " + reader.getPath(), e);
            } finally {
                this.dateFormat.setTimeZone(timeZone);
            }
        }
        return result;
    }

    @Override
    public final void write(JsonWriter writer, Object o) throws IOException {
        Date value = (Date) o;
        if (value == null) {
            writer.nullValue();
            return;
        }
        String formatted;
        synchronized (this) {
            formatted = this.dateFormat.format(value);
        }
        writer.value(formatted);
    }

    /**
     * Constructor called by SqlDateTypeAdapterFactory; its int argument is ignored.
     */
    public SqlDateTypeAdapter(int i) {
        this();
    }
}
