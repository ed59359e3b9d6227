/*
 * Deletes every row of the named tables through DatabaseManager and closes it, so each test starts
 * from empty tables.
 */
package com.selnolin.booklibrary

import com.selnolin.booklibrary.database.DatabaseManager

/** DatabaseManager keeps its database across tests: each test empties the tables it uses. */
internal fun clearTables(vararg tables: String) {
    val db = DatabaseManager.getWritableDatabase()!!
    tables.forEach { db.delete(it, null, null) }
    DatabaseManager.close()
}
