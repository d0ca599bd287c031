package unnamed

class FlowCollectorAdapter(private val collector: mm<Any?>, private val mode: Int) : mm<Any?> {
    override suspend fun i(value: Any?) {
        // Any mode other than 0 emits just the snapshot's key set.
        when (mode) {
            0 -> {
                // Only a value result is forwarded. A thrown result is rethrown, and the remaining
                // states are logged as illegal state without emitting anything.
                when (val state = value as StoreState) {
                    is ThrowableResult -> throw state.error
                    is ResultValue -> collector.i(state.value)
                    is ErrorResult, is NullResult, is UnitResult -> {
                        ErrorLog.illegalState("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                    }
                }
            }
            else -> collector.i((value as PreferencesSnapshot).asMap().keys)
        }
    }
}
