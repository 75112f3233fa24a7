/*
 * Declares the Room database that holds the QueuedFile table, with Converters registered so its
 * enum columns are stored as integers. It also keeps one shared instance for the whole process.
 */
package pro.lanvario.sdk.internal.upload.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import pro.lanvario.sdk.internal.upload.model.QueuedFile

@Database(entities = [QueuedFile::class], version = 1, exportSchema = false)
@TypeConverters(Converters::class)
abstract class QueuedFileDatabase : RoomDatabase() {

    abstract fun queuedFileDao(): QueuedFileDao

    companion object {
        /**
         * Synchronized, so concurrent first calls build only one database. Later calls return the
         * cached INSTANCE and ignore the context they pass.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(applicationContext: Context): QueuedFileDatabase {
            if (INSTANCE == null) {
                INSTANCE = Room.databaseBuilder(
                    applicationContext,
                    QueuedFileDatabase::class.java,
                    "queuedFileDb"
                ).build()
            }

            return INSTANCE!!
        }

        private var INSTANCE: QueuedFileDatabase? = null
    }
}
