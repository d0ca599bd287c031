/*
 * Checks the Gson adapters registered on one shared Gson instance. The BigDecimal adapter reads
 * JSON strings and writes bare numbers. The Calendar adapter writes calendar fields as an object,
 * and the SQL date factory answers only for java.sql.Date. Each test round-trips values through
 * that instance, then checks how nulls and unparsable text are handled. The last test checks that
 * GenericArrayTypeImpl matches, in equality and hash, the array type TypeToken gets from the JDK.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import org.junit.Test;

public class GsonAdaptersTest {
    /**
     * The Calendar adapter is registered for the whole Calendar hierarchy, so subclasses such as
     * GregorianCalendar are covered as well.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(BigDecimal.class, new BigDecimalTypeAdapter())
            .registerTypeHierarchyAdapter(Calendar.class, new CalendarTypeAdapter())
            .registerTypeAdapterFactory(SqlDateTypeAdapter.FACTORY)
            .serializeNulls()
            .create();

    @Test
    public void bigDecimalReadsWritesAndReportsBadText() {
        assertEquals(new BigDecimal("2.25"), gson.fromJson("\"2.25\"", BigDecimal.class));
        assertEquals("2.25", gson.toJson(new BigDecimal("2.25")));
        assertNull(gson.fromJson("null", BigDecimal.class));
        // Unparsable text surfaces as a JsonSyntaxException whose message names the text, the
        // target type and the JSON path; the path is $ because the value is the whole document.
        JsonSyntaxException e = assertThrows(JsonSyntaxException.class, () -> gson.fromJson("\"abc\"", BigDecimal.class));
        assertEquals("Failed parsing 'abc' as BigDecimal; at path $", e.getMessage());
    }

    @Test
    public void calendarWritesFieldsAndReadsWallClock() {
        // Month is zero-based here, so 0 is January; the written object holds exactly these six
        // fields, in this order, with no time zone.
        String json = gson.toJson(new GregorianCalendar(2020, 0, 5, 13, 4, 5), Calendar.class);
        assertEquals("{\"year\":2020,\"month\":0,\"dayOfMonth\":5,\"hourOfDay\":13,\"minute\":4,\"second\":5}", json);
        assertEquals(new GregorianCalendar(2020, 0, 5, 13, 4, 5), gson.fromJson(json, Calendar.class));
        // Fields missing from the JSON read as 0, so dayOfMonth 0 rolls back to the last day of
        // the month before under GregorianCalendar's lenient rules; the expected value is built
        // the same way.
        assertEquals(new GregorianCalendar(2021, 0, 0, 0, 0, 0), gson.fromJson("{\"year\":2021}", Calendar.class));
        assertEquals("null", gson.toJson(null, Calendar.class));
        assertNull(gson.fromJson("null", Calendar.class));
    }

    @Test
    public void sqlDateThroughFactory() {
        java.sql.Date day = java.sql.Date.valueOf("2020-01-05");
        String json = gson.toJson(day);
        // The date is written as month-name text, not in the ISO form it was built from, and reads
        // back equal.
        assertEquals("\"Jan 5, 2020\"", json);
        assertEquals(day, gson.fromJson(json, java.sql.Date.class));
        JsonSyntaxException e = assertThrows(JsonSyntaxException.class, () -> gson.fromJson("\"soon\"", java.sql.Date.class));
        assertTrue(e.getMessage(), e.getMessage().startsWith("Failed parsing 'soon' as SQL Date; at path $"));
        // The factory returns null for any type other than java.sql.Date, even the java.util.Date
        // it extends, so Gson moves on to its other adapters.
        assertNull(SqlDateTypeAdapter.FACTORY.create(gson, TypeToken.get(java.util.Date.class)));
    }

    @Test
    public void genericArrayTypeEqualsOtherImplementations() {
        Type listOfString = new TypeToken<List<String>>() {}.getType();
        GenericArrayType jdk = (GenericArrayType) new TypeToken<List<String>[]>() {}.getType();
        GenericArrayTypeImpl ours = new GenericArrayTypeImpl(listOfString);
        // assertEquals calls equals on GenericArrayTypeImpl, so this checks that it accepts a
        // GenericArrayType from another implementation with the same component type.
        assertEquals(ours, jdk);
        assertEquals(jdk.hashCode(), ours.hashCode());
        assertNotEquals(ours, new GenericArrayTypeImpl(String.class));
        // toString gives the component type's full generic name followed by [].
        assertEquals("java.util.List<java.lang.String>[]", ours.toString());
    }
}
