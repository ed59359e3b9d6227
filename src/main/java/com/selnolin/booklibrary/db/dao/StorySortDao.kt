/*
 * Stores named groups of book entries in the "storySort" table, one row per name and url pair with
 * an integer key, and reads them back grouped by name. Each public method is a suspend function
 * that switches to the dispatcher that DatabaseManager.dispatcherOf builds from Dispatchers.IO,
 * gets a database from DatabaseManager and calls DatabaseManager.close() before returning. Saving
 * writes every entry in one transaction, reading folds rows into StorySort objects through
 * mergeCursorRow, and the delete methods remove rows by name, by name and url, or all at once.
 * Exceptions are caught and logged with CrashHandler, and the caller gets false or whatever list
 * was built.
 */
package com.selnolin.booklibrary.db.dao

import android.content.ContentValues
import android.database.Cursor
import base.crash.log.CrashHandler
import com.selnolin.booklibrary.database.DatabaseManager
import com.selnolin.booklibrary.sources.BookItem
import com.selnolin.booklibrary.sources.StorySort
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps no state; every call opens the database and closes it again before it returns.
 */
object StorySortDao {

    /**
     * Returns true only when every entry was updated or inserted. An empty list, or groups with no
     * entries, still returns true after committing an empty transaction.
     */
    suspend fun saveStorySortConfigs(
        list: List<StorySort>
    ): Boolean =
        withContext(
            DatabaseManager.dispatcherOf(
                Dispatchers.IO
            )
        ) {
            var flag = true

            // With no writable database, nothing is written and the call reports false.
            val db = DatabaseManager.getWritableDatabase() ?: run {
                DatabaseManager.close()
                return@withContext false
            }

            try {

                // All writes share one transaction. If an exception escapes the loop,
                // setTransactionSuccessful is skipped and endTransaction rolls everything back.
                db.beginTransaction()

                try {

                    list.forEach { storySort ->

                        storySort.list.forEach { bookItem ->

                            val values = buildContentValues(
                                storySort.name,
                                bookItem.url,
                                bookItem.key
                            )

                            // A row is identified by the name and url pair. For example, saving
                            // name A, url u, key 3 over an existing row (A, u, 1) updates that
                            // row's key to 3, update returns 1, and no insert happens.
                            val condition = "name = ? and url = ?"

                            // Update the existing row first, insert when nothing matched
                            var result =
                                db.update(
                                    "storySort",
                                    values,
                                    condition,
                                    arrayOf(
                                        storySort.name,
                                        bookItem.url
                                    )
                                )

                            if (result == 0
                                ) {

                                // insert returns the new row id, or -1 on failure. A result of -1
                                // clears the flag below.
                                result =
                                    db.insert(
                                        "storySort",
                                        null,
                                        values
                                    ).toInt()
                            }

                            // A failed row clears the flag, but the loop goes on and the
                            // transaction still commits. The other rows are saved while the method
                            // returns false.
                            if (flag
                                && result <= 0) {

                                flag = false
                            }
                        }
                    }

                    db.setTransactionSuccessful()

                } finally {

                    // Ending the transaction here, inside the outer try, finishes it before the
                    // outer catch logs the error.
                    db.endTransaction()
                }

            } catch (e: Exception) {

                e.printStackTrace()

                CrashHandler.saveCrashInfo2File(
                    "saveStorySortConfigs ${e.message.orEmpty()}"
                )

                // The transaction was rolled back, so nothing of this call was saved.
                flag = false

            } finally {

                // Runs on the early paths out of the try as well as on success, so the database is
                // closed on every route past the null check.
                DatabaseManager.close()
            }

            return@withContext flag
        }

    /**
     * Returns an empty list when the database is unavailable or the query throws. If reading fails
     * partway, the groups built so far are returned.
     */
    suspend fun getStorySortConfigs(): ArrayList<StorySort> =
        withContext(
            DatabaseManager.dispatcherOf(
                Dispatchers.IO
            )
        ) {
            val list = ArrayList<StorySort>()

            var cursor: Cursor? = null

            try {
                // Null arguments select every column and row with no ORDER BY, so group and entry
                // order follow the order the rows come back.
                cursor =
                    DatabaseManager.getReadableDatabase()
                        ?.query(
                            "storySort",
                            null,
                            null,
                            null,
                            null,
                            null,
                            null
                        )

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        mergeCursorRow(cursor, list)
                    }
                }

            } catch (e: Exception) {
                CrashHandler.saveCrashInfo2File(
                    "getStorySortConfigs ${e.message.orEmpty()}")
            } finally {

                cursor?.close()

                DatabaseManager.close()
            }

            return@withContext list
        }

    /**
     * A null url deletes every row under the name; otherwise only that one pair is deleted.
     * Returns true only if at least one row was removed.
     */
    suspend fun deleteConfig(
        name: String,
        url: String?
    ): Boolean =
        withContext(
            DatabaseManager.dispatcherOf(
                Dispatchers.IO
            )
        ) {
            var flag = false

            try {

                val condition =
                    if (url != null)
                        "name = ? and url = ?"
                    else "name = ?"

                val arg =
                    if (url != null)
                        arrayOf(
                            name,
                            url
                        )
                    else arrayOf(name)

                // count is null when no writable database was obtained, which leaves the flag
                // false.
                val count =
                    DatabaseManager
                        .getWritableDatabase()?.delete(
                            "storySort",
                            condition,
                            arg
                        )

                if (count != null
                    && count > 0
                ) {

                    flag = true
                }

            } catch (e: Exception) {

                CrashHandler.saveCrashInfo2File("deleteConfig ${e.message.orEmpty()}")

            } finally {
                DatabaseManager.close()
            }

            return@withContext flag
        }

    suspend fun deleteAllConfigs(): Boolean =
        withContext(
            DatabaseManager.dispatcherOf(
                Dispatchers.IO
            )
        ) {

            var flag = false

            try {

                val db =
                    DatabaseManager.getWritableDatabase()

                // A null where clause applies the delete to every row of the table.
                val count =
                    db?.delete(
                        "storySort",
                        null,
                        null
                    )

                // An already empty table yields false, so false does not by itself mean an error.
                if (count != null
                    && count > 0
                ) {

                    flag = true
                }

            } catch (e: Exception) {

                CrashHandler.saveCrashInfo2File(
                    "deleteAllConfigs ${e.message.orEmpty()}"
                )

            } finally {

                DatabaseManager.close()
            }

            return@withContext flag
        }

    // Groups rows by name: a row joins the entry with the same name or starts a new one
    private fun mergeCursorRow(cursor: Cursor, list: ArrayList<StorySort>) {
        val name = cursor.getString(cursor.getColumnIndex("name"))
        val url = cursor.getString(cursor.getColumnIndex("url"))
        val key = cursor.getInt(cursor.getColumnIndex("key"))
        // The lookup scans the groups linearly. For example, rows (A, u1, 1), (B, u2, 2), (A, u3,
        // 5) produce A with [u1, u3] and then B with [u2].
        list.firstOrNull { it.name == name }?.let {
            it.list.add(
                BookItem(
                    url,
                    key
                )
            )
        } ?: run {
            list += StorySort(
                name,
                arrayListOf(
                    BookItem(
                        url,
                        key
                    )
                )
            )
        }
    }

    /**
     * These keys must match the column names used in the where clauses above and read back in
     * mergeCursorRow.
     */
    private fun buildContentValues(name: String, url: String, key: Int): ContentValues {
        val values = ContentValues()
        values.put("name", name)
        values.put("url", url)
        values.put("key", key)
        return values
    }
}
