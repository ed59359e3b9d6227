package com.selnolin.booklibrary

import android.os.Looper
import com.selnolin.booklibrary.db.dao.StorySortDao
import com.selnolin.booklibrary.sources.BookItem
import com.selnolin.booklibrary.sources.StorySort
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StorySortDaoTest {
    @Before
    fun setUp() = clearTables("storySort")

    private fun sort(name: String, vararg items: Pair<String, Int>) =
        StorySort(name, ArrayList(items.map { BookItem(it.first, it.second) }))

    // deleteAllConfigs runs on Dispatchers.Main: run the main looper until it is done
    private fun <T> onMain(block: suspend () -> T): T {
        val result = CoroutineScope(Dispatchers.Unconfined).async { block() }
        while (!result.isCompleted) shadowOf(Looper.getMainLooper()).idle()
        return runBlocking { result.await() }
    }

    @Test
    fun savedWithKeyReplacedAndGroupedByName() = runBlocking {
        assertTrue(StorySortDao.saveStorySortConfigs(listOf(sort("B", "u1" to 1), sort("A", "u2" to 1), sort("B", "u3" to 3))))
        assertTrue(StorySortDao.saveStorySortConfigs(listOf(sort("B", "u1" to 3))))
        assertEquals(listOf(sort("B", "u1" to 3, "u3" to 3), sort("A", "u2" to 1)), StorySortDao.getStorySortConfigs())
    }

    @Test
    fun deletedByNameAndUrlByNameAndAll() {
        runBlocking {
            StorySortDao.saveStorySortConfigs(listOf(sort("A", "u1" to 1, "u2" to 3), sort("B", "u3" to 1), sort("C", "u4" to 1)))
            assertTrue(StorySortDao.deleteConfig("A", "u1"))
            assertFalse(StorySortDao.deleteConfig("A", "u1"))
            assertTrue(StorySortDao.deleteConfig("B", null))
            assertEquals(listOf(sort("A", "u2" to 3), sort("C", "u4" to 1)), StorySortDao.getStorySortConfigs())
        }
        assertTrue(onMain { StorySortDao.deleteAllConfigs() })
        assertFalse(onMain { StorySortDao.deleteAllConfigs() })
        assertEquals(emptyList<StorySort>(), runBlocking { StorySortDao.getStorySortConfigs() })
    }
}
