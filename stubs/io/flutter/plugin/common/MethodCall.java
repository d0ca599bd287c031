// Stand-in for Flutter's io.flutter.plugin.common.MethodCall (the Flutter engine is not in this
// project). A method call as the Dart side sends it: a method name and its arguments (an object:
// usually a Map, a List, a value or null). argument(key) reads one entry of Map (or JSONObject)
// arguments, as Flutter's does.
package io.flutter.plugin.common;

import java.util.Map;
import org.json.JSONObject;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument under key: null when there are no arguments; ClassCastException when they are not a map. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        } else if (arguments instanceof Map) {
            return (T) ((Map<?, ?>) arguments).get(key);
        } else if (arguments instanceof JSONObject) {
            return (T) ((JSONObject) arguments).opt(key);
        }
        throw new ClassCastException();
    }
}
