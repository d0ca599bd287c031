package unnamed

/** The store whose data ChunkProducer updates during initialization (DataStore's role). */
interface StateStore
