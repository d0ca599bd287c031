/*
 * Checks that buildRecords refuses swimming details that break its rules, each case with its own
 * IllegalArgumentException message. Each case builds a session from 0 to 600000 ms with recording
 * method 1, and changes only the type and the swimming map.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class ExerciseSessionMapperTest {
    private static Map<String, Object> lap(String style, long start, long end) {
        return new HashMap<>(Map.of("strokeStyle", style, "startTime", start, "endTime", end));
    }

    private static String refusal(int type, Map<String, Object> swimming) {
        Map<String, Object> args = new HashMap<>(Map.of("startTime", 0L, "endTime", 600_000L, "recordingMethod", 1));
        args.put("swimming", swimming);
        return assertThrows(IllegalArgumentException.class, () -> ExerciseSessionMapper.buildRecords(args, type)).getMessage();
    }

    @Test
    public void swimmingDetailsAreRefusedAsTheRulesSay() {
        // As the messages assert, type 56 refuses any swimming map, even an empty one, and 73
        // refuses a pool length. Type 74 refuses 1000.5 as above its upper bound.
        assertEquals("Only pool and open water swims have swimming details", refusal(56, Map.of()));
        assertEquals("Only pool swims have a pool length", refusal(73, Map.of("poolLength", 25)));
        assertEquals("The pool length must be more than 0 and at most 1000 m", refusal(74, Map.of("poolLength", 1000.5)));
        // The first pair of laps overlaps from 100000 to 200000 ms. In the cases further down, the
        // second pair is out of start order, and a lap ending at 700000 passes the session end at
        // 600000.
        assertEquals("Swimming laps must not overlap",
                refusal(74, Map.of("laps", List.of(lap("freestyle", 0, 200_000), lap("backstroke", 100_000, 300_000)))));
        assertEquals("Swimming laps must be sorted by start time",
                refusal(74, Map.of("laps", List.of(lap("freestyle", 200_000, 300_000), lap("freestyle", 0, 100_000)))));
        assertEquals("Swimming laps must be within the workout",
                refusal(74, Map.of("laps", List.of(lap("freestyle", 500_000, 700_000)))));
        assertEquals("crawl is not a stroke style", refusal(74, Map.of("laps", List.of(lap("crawl", 0, 100_000)))));
    }
}
