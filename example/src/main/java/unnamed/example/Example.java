package unnamed.example;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import androidx.health.connect.client.HealthConnectFeatures;
import androidx.health.connect.client.permission.HealthPermission;
import androidx.health.connect.client.records.HeightRecord;
import androidx.health.connect.client.records.WeightRecord;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.StandInMessenger;
import java.io.FileReader;
import java.io.PrintStream;
import java.io.Reader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kotlin.jvm.JvmClassMappingKt;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import unnamed.HealthConnectPlugin;
import unnamed.HealthConnectStandIn;
import unnamed.ProfileInstallerImpl;
import unnamed.SharedPreferencesHandler;

/**
 * Does the Flutter engine's part: under Robolectric it attaches the plugins to the stand-in engine,
 * sends each call of a JSON calls file as the Dart side would and prints one line per reply.
 * Run: {@code java unnamed.example.Example calls.json} (the README gives the Maven command).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class Example {
    public static void main(String[] args) {
        System.setProperty("example.calls", args[0]);
        Result result = JUnitCore.runClasses(Example.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        run(System.getProperty("example.calls"), System.out);
    }

    /** Attaches what the engine attaches, sends the calls of callsFile and prints one line per reply to out. */
    public static void run(String callsFile, PrintStream out) throws Exception {
        StandInMessenger messenger = new StandInMessenger(Long.getLong("example.replyWaitMillis", 1000L));
        FlutterPlugin.FlutterPluginBinding binding =
                new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger);
        // What the engine attaches. Add a plugin to the list: List.of(new SomePlugin(), ...).
        new ProfileInstallerImpl(messenger);
        List<FlutterPlugin> plugins = List.of(new SharedPreferencesHandler(), new HealthConnectPlugin(healthConnect()));
        for (FlutterPlugin plugin : plugins) {
            plugin.onAttachedToEngine(binding);
        }
        try (Reader reader = new FileReader(callsFile)) {
            for (JsonElement element : JsonParser.parseReader(reader).getAsJsonArray()) {
                Map<?, ?> call = (Map<?, ?>) toDart(element);
                String channel = (String) call.get("channel");
                String method = (String) call.get("method");
                // A call with a method goes to a method channel; one without is a message on a message channel.
                Object reply = method != null
                        ? messenger.invokeMethod(channel, method, call.get("args"))
                        : messenger.send(channel, call.get("args"));
                out.println(channel + (method != null ? " " + method : "") + ": " + describe(method != null ? reply : fromPigeon(reply)));
            }
        }
    }

    /** A message reply as Dart's pigeon code reads it: [result], or [code, message, details] for an error. */
    private static Object fromPigeon(Object reply) {
        if (!(reply instanceof List)) {
            return reply;
        }
        List<?> list = (List<?>) reply;
        return list.size() == 1 ? list.get(0) : new FlutterException((String) list.get(0), (String) list.get(1), list.get(2));
    }

    /**
     * The device's Health Connect, holding no records yet, as a user might have set it up: every
     * permission granted except reading weights (so only the app's own weights can be read) and
     * any access to heights; the background-read and mindfulness features available.
     */
    private static HealthConnectStandIn healthConnect() {
        Set<String> granted = new HashSet<>(HealthPermission.ALL_PERMISSIONS);
        granted.remove(HealthPermission.getReadPermission(JvmClassMappingKt.getKotlinClass(WeightRecord.class)));
        granted.remove(HealthPermission.getReadPermission(JvmClassMappingKt.getKotlinClass(HeightRecord.class)));
        granted.remove(HealthPermission.getWritePermission(JvmClassMappingKt.getKotlinClass(HeightRecord.class)));
        return new HealthConnectStandIn(RuntimeEnvironment.getApplication().getPackageName(), granted,
                Set.of(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND, HealthConnectFeatures.FEATURE_MINDFULNESS_SESSION));
    }

    private static String describe(Object reply) {
        if (reply == StandInMessenger.NO_REPLY) {
            return "no reply";
        } else if (reply == StandInMessenger.NOT_IMPLEMENTED) {
            return "not implemented";
        } else if (reply instanceof FlutterException) {
            FlutterException error = (FlutterException) reply;
            return "error " + error.code + ": " + error.getMessage();
        }
        return "success " + reply;
    }

    /** The value as Flutter's codec gives it to Android: Integer when it fits, else Long; Double for decimals. */
    private static Object toDart(JsonElement element) {
        if (element.isJsonNull()) {
            return null;
        } else if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            element.getAsJsonArray().forEach(item -> list.add(toDart(item)));
            return list;
        } else if (element.isJsonObject()) {
            Map<String, Object> map = new HashMap<>();
            element.getAsJsonObject().entrySet().forEach(entry -> map.put(entry.getKey(), toDart(entry.getValue())));
            return map;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        } else if (primitive.isString()) {
            return primitive.getAsString();
        }
        String text = primitive.getAsString();
        if (text.contains(".") || text.contains("e") || text.contains("E")) {
            return primitive.getAsDouble();
        }
        BigInteger number = new BigInteger(text);
        return number.bitLength() < 32 ? (Object) number.intValue() : (Object) number.longValue();
    }
}
