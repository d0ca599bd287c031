/*
 * Gson factory that returns a new SqlDateTypeAdapter only when the raw type is exactly
 * java.sql.Date. For any other type it returns null, so Gson moves on to other factories.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import java.sql.Date;

final class SqlDateTypeAdapterFactory implements TypeAdapterFactory {
    @Override
    public final TypeAdapter create(Gson gson, TypeToken typeToken) {
        if (typeToken.getRawType() == Date.class) {
            return new SqlDateTypeAdapter(0);
        }
        return null;
    }
}
