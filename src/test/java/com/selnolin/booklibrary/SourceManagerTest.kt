/*
 * Checks how SourceManager loads book sources, source configs, replace rules and story sorts: it
 * seeds empty tables with defaults, and reads saved records instead when there are any. The four
 * tables and SourceManager's in-memory collections are both reset before each test, because both
 * outlive a single test.
 */
package com.selnolin.booklibrary

import android.util.SparseArray
import com.selnolin.booklibrary.db.dao.BookSourceConfigRepository
import com.selnolin.booklibrary.db.dao.BookSourceRepository
import com.selnolin.booklibrary.db.dao.ReplaceConfigRepository
import com.selnolin.booklibrary.db.dao.StorySortDao
import com.selnolin.booklibrary.sources.BookItem
import com.selnolin.booklibrary.sources.BookSource
import com.selnolin.booklibrary.sources.DefaultSources
import com.selnolin.booklibrary.sources.ReplaceConfig
import com.selnolin.booklibrary.sources.ReplaceRules
import com.selnolin.booklibrary.sources.SourceManager
import com.selnolin.booklibrary.sources.StorySort
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SourceManagerTest {
    @Before
    fun setUp() {
        // Clearing the collections that the loads return empties SourceManager's caches, so the
        // next load has to read the database again.
        runBlocking { startAgain() }
        clearTables("bookSource", "bookSourceConfig", "replaceConfig", "storySort")
    }

    // a new start: the caches are empty again
    private suspend fun startAgain() {
        // Only clearing is needed: the returned collection is the cache that the next load call
        // reads.
        SourceManager.loadBookSources().clear()
        SourceManager.loadBookSourceConfigs().clear()
        SourceManager.loadReplaceConfigs().clear()
        SourceManager.storySortInfo.clear()
    }

    /**
     * SparseArray keeps its keys sorted, so this list follows key order.
     */
    private fun <T> SparseArray<T>.values() = (0 until size()).map { valueAt(it) }

    @Test
    fun emptyTablesAreSeededWithDefaultsAndReadBack() = runBlocking {
        val rules = listOf(DefaultSources.source1(), DefaultSources.source2())
        val sites = SourceManager.defaultBookSourceConfigs()
        // The first round starts from empty tables and gets the defaults. After startAgain, the
        // second round reads those defaults back from the database, which shows the seeding was
        // saved.
        repeat(2) {
            assertEquals(rules, SourceManager.loadBookSources().values())
            assertEquals(sites, SourceManager.loadBookSourceConfigs().values())
            assertEquals(ReplaceRules.getRules(), SourceManager.loadReplaceConfigs())
            assertEquals(DefaultSources.defaultStorySorts(), SourceManager.getStorySortInfo())
            startAgain()
        }
        // The repositories, read without SourceManager, hold the defaults as well.
        assertEquals(rules, BookSourceRepository.loadBookSources())
        assertEquals(sites, BookSourceConfigRepository.loadBookSourceConfigs())
        assertEquals(ReplaceRules.getRules(), ReplaceConfigRepository.loadReplaceConfigs())
        assertEquals(DefaultSources.defaultStorySorts(), StorySortDao.getStorySortConfigs())
    }

    @Test
    fun savedRecordsAreReadWithoutDefaults() = runBlocking {
        // Id 9 keeps this record apart from the default sources.
        val rule = DefaultSources.source2().copy(id = 9)
        val site = BookSource(9, "local", "http://127.0.0.1:1/", "http://127.0.0.1:1/", "/s?q=%s", 2)
        val replaces = listOf(ReplaceConfig("b", "c"), ReplaceConfig("a", "b"))
        val sorts = listOf(StorySort("local", arrayListOf(BookItem("http://127.0.0.1:1/sort/", 9))))
        BookSourceRepository.saveBookSources(listOf(rule))
        BookSourceConfigRepository.saveBookSourceConfigs(listOf(site))
        ReplaceConfigRepository.saveReplaceConfigs(replaces)
        StorySortDao.saveStorySortConfigs(sorts)

        // With records already saved, the loads return exactly those and add no defaults.
        assertEquals(listOf(rule), SourceManager.loadBookSources().values())
        assertEquals(listOf(site), SourceManager.loadBookSourceConfigs().values())
        assertEquals(replaces, SourceManager.loadReplaceConfigs())
        assertEquals(sorts, SourceManager.getStorySortInfo())
        // Loading through SourceManager left the saved tables unchanged.
        assertEquals(listOf(rule), BookSourceRepository.loadBookSources())
        assertEquals(listOf(site), BookSourceConfigRepository.loadBookSourceConfigs())
    }
}
