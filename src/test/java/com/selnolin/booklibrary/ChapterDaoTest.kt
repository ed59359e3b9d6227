/*
 * Checks ChapterDao and the Api chapter reads under Robolectric, with the chapter table emptied
 * before each test. chapters(n) builds n chapters named c0 upward, with URLs made from their
 * index, so the same name always has the same URL.
 */
package com.selnolin.booklibrary

import com.selnolin.booklibrary.db.dao.ChapterDao
import com.selnolin.booklibrary.model.Chapter
import com.selnolin.myreader.api.Api
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChapterDaoTest {
    @Before
    fun setUp() = clearTables("chapter")

    private fun chapters(n: Int) = (0 until n).map { Chapter("site", "c$it", "http://127.0.0.1/b/$it.html") }

    @Test
    fun chaptersKeptAndCachedFlagRecorded() = runBlocking {
        assertTrue(ChapterDao.saveChapters("b1", chapters(5)))
        // a second save replaces the list and keeps the given order
        assertTrue(ChapterDao.saveChapters("b1", chapters(3).reversed()))
        assertTrue(ChapterDao.saveChapters("b2", chapters(2)))
        // b1 holds only the three chapters from the second save, in reversed order; b2 is kept
        // separate.
        assertEquals(listOf("c2", "c1", "c0"), Api.getLocalBookChapters("b1").map { it.chapterName })

        // Matched by URL within b1, so only b1's c1 is marked as cached.
        assertTrue(ChapterDao.updateChapter(chapters(2)[1].copy(isCached = true, bookId = "b1")))
        assertEquals(listOf(false, true, false), Api.getLocalBookChapters("b1").map { it.isCached })
        assertEquals(listOf(false, false), Api.getLocalBookChapters("b2").map { it.isCached })

        // without a book id the row is found by its url alone
        assertTrue(ChapterDao.updateChapter(chapters(1)[0].copy(isCached = true)))
        assertEquals(listOf(true, false), Api.getLocalBookChapters("b2").map { it.isCached })
        // A URL with no saved row updates nothing and returns false.
        assertFalse(ChapterDao.updateChapter(Chapter(chapterUrl = "http://127.0.0.1/none", bookId = "b1")))
    }

    @Test
    fun pagingOrderAndPageSize() = runBlocking {
        ChapterDao.saveChapters("b", chapters(120))
        fun page(n: Int, orderBy: String) = runBlocking { Api.getLocalBookChaptersPaging("b", n, orderBy).map { it.chapterName } }
        // A page holds 50 chapters, and page 0 ascending is c0 to c49.
        assertEquals((0 until 50).map { "c$it" }, page(0, "asc"))
        // 120 chapters leave 20 on page 2.
        assertEquals((100 until 120).map { "c$it" }, page(2, "asc"))
        // The order string is matched without regard to case, and descending starts at the last
        // saved chapter.
        assertEquals((119 downTo 70).map { "c$it" }, page(0, "DESC"))
        // Past the last chapter a page is empty, not an error.
        assertEquals(emptyList<String>(), page(3, "desc"))
        // anything but "desc" reads in saved order
        assertEquals("c50", page(1, "name; DROP TABLE chapter")[0])
    }
}
