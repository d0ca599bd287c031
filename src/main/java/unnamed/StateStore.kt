package unnamed

/** The store whose data StoreInitializer updates during initialization (DataStore's role). */
interface StateStore {
    /** Reads the store's data (DataStore's readDataOrHandleCorruption); [locked] when the caller holds the store's lock. */
    suspend fun snapshot(locked: Boolean): StateSnapshot

    /** Where the version of the store's data is read (DataStore's coordinator). */
    fun versionSource(): VersionSource
}

/** Gives the current version of a store's data. */
interface VersionSource {
    suspend fun current(): Int
}
