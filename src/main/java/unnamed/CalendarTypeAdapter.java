/*
 * Gson adapter that turns a Calendar into a JSON object of six integer fields (year, month,
 * dayOfMonth, hourOfDay, minute, second) and builds a GregorianCalendar back from such an object.
 * Milliseconds and time zone are not written, so a round trip keeps only whole seconds, read back
 * in the default zone.
 */
package unnamed;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class CalendarTypeAdapter extends TypeAdapter {
    @Override
    public final Object read(JsonReader in) throws IOException {
        // Token 9 is a null value
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        } else {
            // Any field absent from the object stays 0; because GregorianCalendar is lenient by
            // default, a missing dayOfMonth of 0 rolls back to the last day of the previous month.
            int year = 0;
            int month = 0;
            int dayOfMonth = 0;
            int hourOfDay = 0;
            int minute = 0;
            int second = 0;
            in.beginObject();

            // Token 4 ends the object
            while(in.peek() != JsonToken.END_OBJECT) {
                String name = in.nextName();
                // The value is read as an int before the name is matched, so even an unrecognised
                // field must hold an integer or nextInt throws.
                int value = in.nextInt();
                switch(name) {
                    case "dayOfMonth":
                        dayOfMonth = value;
                        break;
                    case "hourOfDay":
                        hourOfDay = value;
                        break;
                    case "minute":
                        minute = value;
                        break;
                    case "second":
                        second = value;
                        break;
                    case "year":
                        year = value;
                        break;
                    case "month":
                        month = value;
                        break;
                    default:
                        break;
                }
            }

            in.endObject();
            return new GregorianCalendar(year, month, dayOfMonth, hourOfDay, minute, second);
        }
    }

    @Override
    public final void write(JsonWriter out, Object value) throws IOException {
        Calendar date = (Calendar)value;
        if (date == null) {
            out.nullValue();
        } else {
            out.beginObject();
            out.name("year");
            // The numeric arguments are the Calendar constants YEAR, MONTH, DAY_OF_MONTH,
            // HOUR_OF_DAY, MINUTE and SECOND; month is zero-based, so January is written as 0 and
            // read back unchanged.
            out.value(date.get(1));
            out.name("month");
            out.value(date.get(2));
            out.name("dayOfMonth");
            out.value(date.get(5));
            out.name("hourOfDay");
            out.value(date.get(11));
            out.name("minute");
            out.value(date.get(12));
            out.name("second");
            out.value(date.get(13));
            out.endObject();
        }
    }
}
