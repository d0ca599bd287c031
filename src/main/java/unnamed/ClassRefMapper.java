package unnamed;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

final class ClassRefMapper {
    private ClassRefMapper() {
    }

    /** The Kotlin class of a Java class. */
    static KClass keyOf(Class type) {
        return JvmClassMappingKt.getKotlinClass(type);
    }
}
