package unnamed

import androidx.datastore.core.DataMigration

/** The clean-up of one DataMigration that has run. */
class MigrationCleanUp(val migration: DataMigration<*>) {
    suspend fun cleanUp() = migration.cleanUp()
}
