/*
 * Runs Api, BookApi and SourceManager against the sites at the address StandInSites.start returns,
 * started before and stopped after each test. `shelve` adds a book to the shelf and remembers it
 * so tearDown can delete it. `collect` turns a BookCallback into a list of pages plus the shared
 * `errors` list. `onMain` runs a call and hands back its result. The tests cover search over every
 * configured site, story-sort merging, chapter lists with cache marks, GBK chapter text, replace
 * rules and the daily history-of-today list.
 */
package com.selnolin.network

import com.selnolin.booklibrary.api.BookApi
import com.selnolin.booklibrary.db.dao.ChapterDao
import com.selnolin.booklibrary.model.Book
import com.selnolin.booklibrary.model.BookInfo
import com.selnolin.booklibrary.model.Chapter
import com.selnolin.booklibrary.model.HistoryItem
import com.selnolin.booklibrary.model.callback.BookCallback
import com.selnolin.booklibrary.sources.BookItem
import com.selnolin.booklibrary.sources.ReplaceConfig
import com.selnolin.booklibrary.sources.SourceManager
import com.selnolin.booklibrary.sources.StorySort
import com.selnolin.myreader.AppUtils
import com.selnolin.myreader.api.Api
import com.selnolin.myreader.util.BookConverter
import com.selnolin.myreader.util.ContentCache
import com.selnolin.testsupport.StandInSites
import com.selnolin.testsupport.StandInSites.onMain
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class NetworkJobsTest {
    private lateinit var address: String
    private val shelf = ArrayList<Book>()
    private val errors = ArrayList<String>()

    @Before
    fun setUp() {
        address = StandInSites.start()
    }

    @After
    fun tearDown() {
        StandInSites.stop()
        // Every shelved book is deleted again, so no book stays on the shelf for the next test.
        runBlocking { shelf.forEach { Api.deleteBook(it) } }
    }

    /**
     * Marks the book as in shelf before adding it, and requires addBookToShelf to report success.
     */
    private fun shelve(book: Book): Book {
        book.isInShelf = true
        assertTrue(runBlocking { Api.addBookToShelf(book) })
        shelf.add(book)
        return book
    }

    private fun collect(into: MutableList<List<BookInfo>>) = object : BookCallback {
        override fun onSuccess(result: ArrayList<BookInfo>) {
            // Each callback's result is copied into its own list, so `into` keeps one entry per
            // page delivered.
            into.add(ArrayList(result))
        }

        override fun onError(msg: String) {
            errors.add(msg)
        }
    }

    private fun search(key: String): List<BookInfo> {
        val pages = ArrayList<List<BookInfo>>()
        // Pages delivered during the call are flattened into a single list in arrival order.
        onMain { Api.getBooksFromSearch(key, collect(pages)) }
        return pages.flatten()
    }

    @Test
    fun searchAsksEverySiteByItsMethodAndMarksShelfBooks() {
        shelve(Book(name = "青石剑歌", author = "周离"))
        val found = search("剑")
        // a relative link gets the site address, an absolute one stays
        assertEquals(listOf("$address/mangg.net/book/4/", "$address/zwdu.com/book/3/"), found.map { it.url })
        // The two hits come from different sites in this order, each carrying its own source name
        // and newest chapter.
        assertEquals(listOf("追书网", "八一中文网"), found.map { it.sourceName })
        assertEquals(listOf("第二章 剑鸣", "第四章 集市"), found.map { it.newestChapterName })
        // Both hits have the shelved book's author, and both count as in shelf.
        assertTrue(found.all { it.isInShelf && it.author == "周离" })

        // a site whose method is not 1 is searched with the form POST
        val sites = runBlocking { SourceManager.loadBookSourceConfigs() }
        // Editing the loaded config at key 1 in place is enough for the next search to use it. 星河
        // is not shelved here, so its hit is not in shelf.
        sites.put(1, sites.get(1).copy(method = 2, searchPath = "/search.php"))
        val posted = search("星河").single()
        assertEquals("林远" to false, posted.author to posted.isInShelf)
    }

    @Test
    fun storySortBooksAreMergedSortedAndReturnedOnceEveryPageIsIn() {
        shelve(Book(name = "星河旅人", author = "林远"))
        // 玄幻 has two pages. Books are returned only after both arrive, merged and sorted, with the
        // shelved 星河旅人 first and marked.
        val sort = runBlocking { SourceManager.getStorySortInfo() }.first { it.name == "玄幻" }
        val pages = ArrayList<List<BookInfo>>()
        val books = onMain { BookApi.getStoryBooks(sort, collect(pages)) }
        assertEquals(2, pages.size)
        assertEquals(listOf("星河旅人", "青石剑歌"), books.map { it.name })
        assertEquals("$address/mangg.net/book/1/", books[0].url)
        assertEquals(listOf(true, false), books.map { it.isInShelf })
        assertEquals("少年林舟驾着旧飞船，追寻父亲留下的星图。", books[0].desc)

        // a page that does not answer gives no books and an error
        val missing = StorySort("无", arrayListOf(BookItem("$address/mangg.net/sort/none/", 1)))
        assertTrue(onMain { BookApi.getStoryBooks(missing, collect(pages)) }.isEmpty())
        // The page that does not answer reports through onError exactly once.
        assertEquals(1, errors.size)
    }

    @Test
    fun chapterListFollowsMoreChaptersMarksCachedAndIsKeptForAShelfBook() {
        val book = shelve(BookConverter.convert(search("星河").single()))
        val chapters = onMain { Api.getChapters(book) { it.endsWith("/2.html") } }
        // Five chapters come back, including those reached by following the list's further
        // chapters.
        assertEquals(listOf("第一章 旧船", "第二章 星图", "第三章 起航", "第四章 风暴", "第五章 灯塔"), chapters.map { it.chapterName })
        assertEquals("$address/mangg.net/book/1/5.html", chapters[4].chapterUrl)
        assertEquals(listOf(false, true, false, false, false), chapters.map { it.isCached })
        // Because the book is on the shelf, the same list is saved under its id in ChapterDao.
        assertEquals(chapters.map { it.chapterUrl }, runBlocking { ChapterDao.getChapters(book.id!!) }.map { it.chapterUrl })
    }

    @Test
    fun chapterTextIsFetchedFromAGbkSiteCachedAndNotFetchedAgain() {
        val book = shelve(BookConverter.convert(search("长街").single()))
        val chapter = onMain { Api.getChapters(book, null) }[0]
        // The site serves GBK text, which must decode to the expected Chinese with the two
        // paragraphs joined by a newline.
        val text = onMain { Api.getChapterContent(chapter) }
        assertEquals("面馆开在长街的拐角，招牌是爷爷亲手写的。\n清晨五点，骨汤已经在锅里翻滚。", text)
        assertTrue(chapter.isCached)
        assertTrue(runBlocking { ChapterDao.getChapters(book.id!!) }[0].isCached)

        // With the sites stopped, the second read can only come from the cache.
        StandInSites.stop()
        assertEquals(text, onMain { Api.getChapterContent(chapter) })
    }

    @Test
    fun replaceRulesApplyInOrderAndAnUnknownSiteGivesNothing() {
        // The loaded rules are replaced in place. 青石 becomes 玉石, then 玉石 becomes 金石, so the rules
        // run in order and the text ends with 金石.
        runBlocking { SourceManager.loadReplaceConfigs() }.apply {
            clear()
            add(ReplaceConfig("青石", "玉石"))
            add(ReplaceConfig("玉石", "金石"))
        }
        val chapter = Chapter("八一中文网", "第一章 青石", "$address/zwdu.com/book/3/1.html")
        assertTrue(onMain { Api.getChapterContent(chapter) }.startsWith("溪水里的金石在月光下"))
        // A URL on a site with no config gives the empty string.
        assertEquals("", onMain { Api.getChapterContent(Chapter(chapterUrl = "$address/other.net/book/1/1.html")) })
    }

    @Test
    fun historyOfTodayIsFetchedOnceADayHasDistinctTitlesAndBadJsonGivesThePlaceholder() {
        val key = AppUtils.toCacheKey("historyToday")
        // Cache entries carry the day as MMdd, so saving under today's date is what the next call
        // reads as today's entry.
        val today = SimpleDateFormat("MMdd", Locale.CHINA).format(System.currentTimeMillis())
        ContentCache.save(key, today, "not json")
        // Unparsable JSON yields a single placeholder item built from an empty string and 0.
        assertEquals(listOf(HistoryItem("", 0)), onMain { Api.getHistoryToday(2) })

        // An empty cached value leads to a fetch, and the two items returned have distinct titles.
        ContentCache.save(key, today, "")
        val two = onMain { Api.getHistoryToday(2) }
        assertEquals(2, two.map { it.title }.distinct().size)
        // With the sites stopped, a request for five still returns all three items of the day.
        // They include the earlier two and all have content.
        StandInSites.stop()
        val all = onMain { Api.getHistoryToday(5) }
        assertEquals(3, all.size)
        assertTrue(all.containsAll(two) && all.all { it.content.isNotEmpty() })

        // fewer distinct titles than asked for gives the distinct titles there are
        ContentCache.save(key, today, """[{"title":"a"},{"title":"a"},{"title":"a"},{"title":"b"}]""")
        // Four entries hold only two distinct titles, so a request for three gives a and b, in
        // either order.
        assertEquals(listOf("a", "b"), onMain { Api.getHistoryToday(3) }.map { it.title }.sorted())
    }
}
