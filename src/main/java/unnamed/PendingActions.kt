package unnamed

/** Initialization actions a store runs once, before its data is first read; null once they ran. */
class PendingActions(var actions: List<suspend (StoreInitializer) -> Unit>?)
