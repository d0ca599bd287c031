package unnamed

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.FlowCollector

/** Ends a collection that [owner] needs no more elements of (kotlinx's AbortFlowException role). */
class ConditionalStepException(val owner: FlowCollector<*>) : CancellationException("Flow was aborted, no more elements needed")
