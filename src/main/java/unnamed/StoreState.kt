package unnamed

/** A state of a store's data (DataStore's State family); [version] is the data's version. */
abstract class StoreState(@JvmField val version: Int)

/** The data a store read, with the hash code it had when read. */
class StateSnapshot(val state: Any?, val dataHashCode: Int, version: Int) : StoreState(version)
