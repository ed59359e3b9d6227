/*
 * Holds one shared, lazily opened readable and one writable SQLiteDatabase handle from a single
 * DatabaseHelper, plus a one-thread coroutine dispatcher for database work. The getters and close
 * synchronize on this object, so opening and teardown of handles don't interleave. After close,
 * the next getter call reopens the handle through the helper.
 */
package com.selnolin.booklibrary.database

import android.database.sqlite.SQLiteDatabase
import android.os.Build
import com.selnolin.booklibrary.core.AppContextProvider
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

object DatabaseManager {
    /**
     * The helper is built on the first database request, so AppContextProvider must already supply
     * a context by then.
     */
    private val dbHelperLazy = lazy { DatabaseHelper(AppContextProvider.getContext()) }
    private val dbDispatcherLazy = lazy { DbDispatcher() }
    private var writableDatabase: SQLiteDatabase? = null
    private var readableDatabase: SQLiteDatabase? = null

    // Dispatcher with a single worker thread for database work
    class DbDispatcher : CoroutineDispatcher() {
        /**
         * One daemon thread runs blocks in submission order, so database work is serialized and
         * the thread doesn't keep the process alive.
         */
        private val worker = Executors.newSingleThreadExecutor { Thread(it, "db").apply { isDaemon = true } }
        override fun dispatch(context: CoroutineContext, block: Runnable) = worker.execute(block)
    }

    @Synchronized
    fun getReadableDatabase(): SQLiteDatabase? {
        if (readableDatabase == null) {
            readableDatabase = dbHelperLazy.value.readableDatabase
        }
        return readableDatabase
    }

    @Synchronized
    fun getWritableDatabase(): SQLiteDatabase? {
        if (writableDatabase == null) {
            writableDatabase = dbHelperLazy.value.writableDatabase
            // Write-ahead logging is switched on only once, when the writable handle is first
            // opened.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                writableDatabase?.enableWriteAheadLogging()
            }
        }
        return writableDatabase
    }

    val Dispatchers.DB: DbDispatcher
        get() = dbDispatcherLazy.value

    // Database work always goes to the single DB thread, whichever dispatcher is named
    fun dispatcherOf(dispatcher: CoroutineDispatcher): DbDispatcher = Dispatchers.DB

    @Synchronized
    fun close() {
        writableDatabase?.let {
            try {
                // Any open transaction is ended before closing; exceptions there are ignored so
                // the close call still runs.
                if (it.inTransaction()) {
                    it.endTransaction()
                }
            } catch (e: Exception) {
                // Ignore
            }
            it.close()
        }
        writableDatabase = null

        readableDatabase?.let {
            try {
                if (it.inTransaction()) {
                    it.endTransaction()
                }
            } catch (e: Exception) {
                // Ignore
            }
            it.close()
        }
        readableDatabase = null
    }
}
