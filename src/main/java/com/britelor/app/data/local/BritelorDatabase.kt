package com.britelor.app.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SupportFactory

@Database(
    entities = [
        LocalConversationEntity::class,
        LocalMessageEntity::class,
        LocalPendingMessageEntity::class
    ],
    version = 3,
    exportSchema = false
)
abstract class BritelorDatabase : RoomDatabase() {
    abstract fun britelorDao(): BritelorDao

    companion object {
        @Volatile
        private var INSTANCE: BritelorDatabase? = null

        fun getInstance(context: Context): BritelorDatabase {
            // The volatile read skips the lock once built; the second check stops two threads from
            // each building an instance.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                    val applicationContext = context.applicationContext
                    
                    // Load SQLCipher libraries
                    SQLiteDatabase.loadLibs(applicationContext)
                    
                    // Remove the britelor.db file if it exists, ignoring any failure
                    runCatching {
                        // Only britelor-enc.db is opened below, so britelor.db is removed; a failed
                        // delete doesn't stop startup.
                        applicationContext.getDatabasePath("britelor.db").delete()
                    }

                    // SupportFactory opens the file with this passphrase; another passphrase can't
                    // read an existing britelor-enc.db.
                    val passphrase = DbKeyProvider.getPassphrase(applicationContext)
                    val factory = SupportFactory(passphrase)

                    // A schema version change without a migration wipes all tables instead of
                    // failing.
                    val database = Room.databaseBuilder(
                        applicationContext,
                        BritelorDatabase::class.java,
                        "britelor-enc.db"
                    )
                        .openHelperFactory(factory)
                        .fallbackToDestructiveMigration()
                        .fallbackToDestructiveMigrationOnDowngrade()
                        .build()
                    INSTANCE = database
                    database
                }
            }
        }
    }
}
