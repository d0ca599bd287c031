/*
 * Turns a platform failure, made of a code and a message, into a Java exception. A static table
 * maps integer codes to exception classes. createException looks up the code and builds the
 * matching type with the failure's message. Codes missing from the table, and table entries of any
 * type without its own branch, become UnsupportedOperationException.
 */
package unnamed;

import android.os.RemoteException;

import java.io.IOException;
import java.util.Map;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

public abstract class PlatformExceptions {
    public static final Map exceptionsByCode;

    public static final Exception createException(PlatformFailure platformFailure) {
        String message = platformFailure.message;
        Integer code = platformFailure.code;
        // The table has no null key, so a null code finds no entry and takes the default branch.
        // For example, 10006 maps to IOException, while 10009 is absent and yields
        // UnsupportedOperationException.
        KClass exceptionType = (KClass) exceptionsByCode.get(code);
        if (exceptionType != null) {
            // Kotlin class objects are compared with equals, so each branch matches exactly one
            // class; a subclass stored in the table would not match and would fall to the final
            // else.
            if (exceptionType.equals(JvmClassMappingKt.getKotlinClass(SecurityException.class))) {
                return new SecurityException(message);
            } else if (exceptionType.equals(JvmClassMappingKt.getKotlinClass(RemoteException.class))) {
                return new RemoteException(message);
            } else if (exceptionType.equals(JvmClassMappingKt.getKotlinClass(IllegalArgumentException.class))) {
                return new IllegalArgumentException(message);
            } else if (exceptionType.equals(JvmClassMappingKt.getKotlinClass(IOException.class))) {
                return new IOException(message);
            } else {
                // Codes 1 to 3 end up here, since their table entry has no dedicated branch.
                return new UnsupportedOperationException(message);
            }
        } else {
            return new UnsupportedOperationException(message);
        }
    }

    static {
        // Several codes share one exception type; adding a code only needs a new pair, but a new
        // exception type also needs its own branch in createException.
        exceptionsByCode = CapacityHelper.mapOf(
                new ResultPair(1, JvmClassMappingKt.getKotlinClass(UnsupportedOperationException.class))
                , new ResultPair(2, JvmClassMappingKt.getKotlinClass(UnsupportedOperationException.class))
                , new ResultPair(3, JvmClassMappingKt.getKotlinClass(UnsupportedOperationException.class))
                , new ResultPair(4, JvmClassMappingKt.getKotlinClass(SecurityException.class))
                , new ResultPair(10000, JvmClassMappingKt.getKotlinClass(SecurityException.class))
                , new ResultPair(10001, JvmClassMappingKt.getKotlinClass(SecurityException.class))
                , new ResultPair(10002, JvmClassMappingKt.getKotlinClass(IllegalArgumentException.class))
                , new ResultPair(10003, JvmClassMappingKt.getKotlinClass(SecurityException.class))
                , new ResultPair(10004, JvmClassMappingKt.getKotlinClass(SecurityException.class))
                , new ResultPair(10005, JvmClassMappingKt.getKotlinClass(RemoteException.class))
                , new ResultPair(10006, JvmClassMappingKt.getKotlinClass(IOException.class))
                , new ResultPair(10007, JvmClassMappingKt.getKotlinClass(RemoteException.class))
                , new ResultPair(10008, JvmClassMappingKt.getKotlinClass(RemoteException.class))
                , new ResultPair(10010, JvmClassMappingKt.getKotlinClass(RemoteException.class))
        );
    }
}
