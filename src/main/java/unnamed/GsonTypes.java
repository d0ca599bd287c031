package unnamed;

import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;

/** Type helpers on Gson's public TypeToken, which canonicalizes, names and compares types. */
final class GsonTypes {
    private GsonTypes() {
    }

    static Type canonicalizeType(Type type) {
        return TypeToken.get(type).getType();
    }

    static String typeName(Type type) {
        return TypeToken.get(type).toString();
    }

    static boolean typesEqual(Type a, Type b) {
        return TypeToken.get(a).equals(TypeToken.get(b));
    }
}
