package unnamed

/**
 * clientProvider picks the action: 0 and 2 select DaoAction modes 0 and 1, 1 pages through
 * results, and any other value falls back to mode 2.
 */
internal suspend fun readRecordsCoroutine(
    recordType: String,
    sync: SyncRequest,
    clientProvider: Int,
): Any? {
    val filter = RecordTypeFilter(recordType)
    val dao = (DatabaseProvider.getInstance(sync.context).database as AppDatabase).recordDao()
    return IoRunner.execute(
        when (clientProvider) {
            0 -> DaoAction(dao, filter, 0)
            1 -> PageFetcher(dao, filter, sync, 23)
            2 -> DaoAction(dao, filter, 1)
            else -> DaoAction(dao, filter, 2)
        }
    )
}
