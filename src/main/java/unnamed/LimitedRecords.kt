package unnamed

/** A page plus the record limit that produced it. */
class LimitedRecords(val batch: RecordsResult, val recordLimit: Int)
