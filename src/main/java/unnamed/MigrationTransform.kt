package unnamed

import androidx.datastore.core.DataMigration

/**
 * The transform DataStore's migration runner hands to [StoreInitializer.produce]: the data passes
 * through every DataMigration in [migrations] that asks to migrate it, and each of those adds its
 * clean-up to [cleanUps]. [completion] and [kind] are the lambda's continuation and kind; unused.
 */
class MigrationTransform(
    val migrations: List<Any?>,
    val cleanUps: MutableList<MigrationCleanUp>,
    completion: Any?,
    kind: Int
) : suspend (Any?) -> Any? {
    override suspend fun invoke(data: Any?): Any? {
        var current = data
        for (item in migrations) {
            @Suppress("UNCHECKED_CAST")
            val migration = item as DataMigration<Any?>
            if (migration.shouldMigrate(current)) {
                cleanUps.add(MigrationCleanUp(migration))
                current = migration.migrate(current)
            }
        }
        return current
    }
}
