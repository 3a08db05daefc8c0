// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase (an outside library),
// not the real one: only loadLibs, which has no native library to load on a JVM host.
package net.sqlcipher.database

import android.content.Context

class SQLiteDatabase private constructor() {
    companion object {
        /** The real call loads SQLCipher's native code; here there is nothing to load. */
        @JvmStatic
        fun loadLibs(context: Context) = Unit
    }
}
