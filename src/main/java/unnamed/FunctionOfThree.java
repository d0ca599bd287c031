/*
 * Function type on Kotlin's FunctionBase that takes three untyped arguments and returns an untyped
 * value.
 */
package unnamed;

import kotlin.jvm.internal.FunctionBase;

public interface FunctionOfThree extends FunctionBase {
    Object invoke(Object obj, Object obj2, Object obj3);
}
