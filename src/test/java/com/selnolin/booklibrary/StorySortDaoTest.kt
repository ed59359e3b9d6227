/*
 * Checks StorySortDao saving, grouping, rollback and deletion against the storySort table, which
 * is emptied before each test. A StorySort is a name with a list of BookItems, each a URL and a
 * key. sort builds one from URL and key pairs.
 */
package com.selnolin.booklibrary

import com.selnolin.booklibrary.database.DatabaseManager
import com.selnolin.booklibrary.db.dao.StorySortDao
import com.selnolin.booklibrary.sources.BookItem
import com.selnolin.booklibrary.sources.StorySort
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorySortDaoTest {
    @Before
    fun setUp() = clearTables("storySort")

    /**
     * Pairs map to BookItem(url, key) in the order given.
     */
    private fun sort(name: String, vararg items: Pair<String, Int>) =
        StorySort(name, ArrayList(items.map { BookItem(it.first, it.second) }))

    @Test
    fun savedWithKeyReplacedAndGroupedByName() = runBlocking {
        assertTrue(StorySortDao.saveStorySortConfigs(listOf(sort("B", "u1" to 1), sort("A", "u2" to 1), sort("B", "u3" to 3))))
        // B and u1 already exist, so this save replaces that row's key with 3 and adds no row.
        assertTrue(StorySortDao.saveStorySortConfigs(listOf(sort("B", "u1" to 3))))
        // Rows come back grouped by name, in the order the names first appear: B with u1 and u3,
        // then A.
        assertEquals(listOf(sort("B", "u1" to 3, "u3" to 3), sort("A", "u2" to 1)), StorySortDao.getStorySortConfigs())
    }

    @Test
    fun aWriteThatThrowsRollsBackAndReportsFailure() = runBlocking {
        StorySortDao.saveStorySortConfigs(listOf(sort("A", "u1" to 1, "u2" to 2)))
        // a unique key makes the update of A/u1 to key 2 throw, after B/u3 was inserted
        onDb("CREATE UNIQUE INDEX sortKey ON storySort(key)")
        try {
            // The save throws on A/u1 and reports false.
            assertFalse(StorySortDao.saveStorySortConfigs(listOf(sort("B", "u3" to 3), sort("A", "u1" to 2))))
        } finally {
            // Dropped in finally, so the unique index never reaches the other tests; emptying the
            // tables does not remove an index.
            onDb("DROP INDEX sortKey")
        }
        // B/u3 was inserted before the failure and is gone too, so the whole save was rolled back.
        assertEquals(listOf(sort("A", "u1" to 1, "u2" to 2)), StorySortDao.getStorySortConfigs())
    }

    private fun onDb(sql: String) {
        DatabaseManager.getWritableDatabase()!!.execSQL(sql)
        DatabaseManager.close()
    }

    @Test
    fun deletedByNameAndUrlByNameAndAll() = runBlocking {
        StorySortDao.saveStorySortConfigs(listOf(sort("A", "u1" to 1, "u2" to 3), sort("B", "u3" to 1), sort("C", "u4" to 1)))
        assertTrue(StorySortDao.deleteConfig("A", "u1"))
        assertFalse(StorySortDao.deleteConfig("A", "u1"))
        // A null URL deletes every row of the named group.
        assertTrue(StorySortDao.deleteConfig("B", null))
        assertEquals(listOf(sort("A", "u2" to 3), sort("C", "u4" to 1)), StorySortDao.getStorySortConfigs())
        assertTrue(StorySortDao.deleteAllConfigs())
        // Deleting from an empty table reports false.
        assertFalse(StorySortDao.deleteAllConfigs())
        assertEquals(emptyList<StorySort>(), StorySortDao.getStorySortConfigs())
    }
}
