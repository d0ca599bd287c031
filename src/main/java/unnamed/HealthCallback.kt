/*
 * Bridges the platform's OutcomeReceiver callback to a suspended coroutine. A result resumes it
 * normally, and a HealthConnectException resumes it by throwing.
 */
package unnamed

import android.health.connect.HealthConnectException
import android.os.OutcomeReceiver
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Resumes the continuation with the platform's result or error. */
class HealthCallback<R>(private val continuation: Continuation<R>) : OutcomeReceiver<R, HealthConnectException> {
    override fun onResult(result: R) = continuation.resume(result)

    /**
     * The error is rethrown to the caller at the suspension point.
     */
    override fun onError(error: HealthConnectException) = continuation.resumeWithException(error)
}
