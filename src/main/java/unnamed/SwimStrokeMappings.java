package unnamed;

import androidx.health.connect.client.records.ExerciseSegment;
import java.util.Map;

final class SwimStrokeMappings {
    private SwimStrokeMappings() {
    }

    /** Stroke style names to the swimming segment types. */
    static final Map STROKE_STYLES = Map.of(
            "backstroke", ExerciseSegment.EXERCISE_SEGMENT_TYPE_SWIMMING_BACKSTROKE,
            "breaststroke", ExerciseSegment.EXERCISE_SEGMENT_TYPE_SWIMMING_BREASTSTROKE,
            "butterfly", ExerciseSegment.EXERCISE_SEGMENT_TYPE_SWIMMING_BUTTERFLY,
            "freestyle", ExerciseSegment.EXERCISE_SEGMENT_TYPE_SWIMMING_FREESTYLE,
            "mixed", ExerciseSegment.EXERCISE_SEGMENT_TYPE_SWIMMING_MIXED,
            "other", ExerciseSegment.EXERCISE_SEGMENT_TYPE_SWIMMING_OTHER);

    /** The number under key as a long; a missing or non-numeric value throws. */
    static long getLong(Map map, String key) {
        return ((Number) map.get(key)).longValue();
    }
}
