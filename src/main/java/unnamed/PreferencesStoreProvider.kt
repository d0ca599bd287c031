package unnamed

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.DataStoreFactory
import androidx.datastore.core.Serializer
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream

/** The preferences store's file format: the preferences proto that ProfileInstallerImpl reads and writes. */
object PreferencesSnapshotSerializer : Serializer<PreferencesSnapshot> {
    override val defaultValue = PreferencesSnapshot(true)

    // DataStore reads its file through a FileInputStream.
    override suspend fun readFrom(input: InputStream) = ProfileInstallerImpl.readPreferences(input as FileInputStream)

    override suspend fun writeTo(t: PreferencesSnapshot, output: OutputStream) = ProfileInstallerImpl.writePreferences(t, output)
}

/** The app's preferences store, one per file: DataStore refuses two active stores on one file. */
object PreferencesStoreProvider {
    private val stores = HashMap<String, DataStore<PreferencesSnapshot>>()

    @Synchronized
    fun get(context: Context): DataStore<PreferencesSnapshot> {
        val file = File(context.applicationContext.filesDir, "datastore/FlutterSharedPreferences.preferences_pb")
        return stores.getOrPut(file.path) { DataStoreFactory.create(PreferencesSnapshotSerializer) { file } }
    }
}
