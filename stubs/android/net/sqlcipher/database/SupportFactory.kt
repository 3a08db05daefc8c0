// Stand-in for SQLCipher for Android's net.sqlcipher.database.SupportFactory (an outside library),
// not the real one: it does NOT encrypt. It hands every open on to androidx.sqlite's framework
// helper, so the database file is plain SQLite and the passphrase is ignored.
package net.sqlcipher.database

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

@Suppress("UNUSED_PARAMETER")
class SupportFactory(passphrase: ByteArray) : SupportSQLiteOpenHelper.Factory {
    private val framework = FrameworkSQLiteOpenHelperFactory()

    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper =
        framework.create(configuration)
}
