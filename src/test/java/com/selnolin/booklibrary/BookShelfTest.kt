/*
 * Checks shelf operations through Api and BookDao against a real database under Robolectric, with
 * the book table emptied before each test. book builds a BookInfo with a URL made from its name
 * and converts it with BookConverter. Pinning returns the book's new stickyPost, and the shelf
 * lists books in order of that value, highest first.
 */
package com.selnolin.booklibrary

import com.selnolin.booklibrary.db.dao.BookDao
import com.selnolin.booklibrary.model.BookInfo
import com.selnolin.myreader.api.Api
import com.selnolin.myreader.util.BookConverter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BookShelfTest {
    @Before
    fun setUp() = clearTables("book")

    private fun book(name: String) =
        BookConverter.convert(BookInfo(sourceName = "site", name = name, author = "au", url = "http://127.0.0.1/$name"))

    @Test
    fun addSaveListPinAndDelete() = runBlocking {
        val one = book("one")
        assertTrue(Api.addBookToShelf(one))
        // Adding the book gives the same object an id.
        assertNotNull(one.id)
        one.newestChapterName = "chapter 9"
        assertTrue(Api.saveBookToShelf(one))
        // The saved change to newestChapterName is read back, and the row equals the object in
        // memory.
        assertEquals(one, BookDao.getBook("one", "au"))

        val two = book("two")
        assertTrue(Api.addBookToShelf(two))
        // With no other pins, the first pin gets stickyPost 1.
        assertEquals(1, Api.updateStickyPost(two, true))
        // The pinned book comes before the unpinned one.
        assertEquals(listOf("two", "one"), Api.getBookShelf().map { it.name })

        assertTrue(Api.deleteBook(two))
        assertEquals(listOf(one), Api.getBookShelf())
    }

    @Test
    fun pinSumStaleBookAndBookWithoutId() = runBlocking {
        val books = listOf("a", "b", "c").map { book(it).also { b -> BookDao.addBook(b) } }
        assertEquals(1, BookDao.updateStickyPost(books[0], true))
        assertEquals(2, BookDao.updateStickyPost(books[1], true))
        // pins 1 and 2 give 1 + 2 + 1
        assertEquals(4, BookDao.updateStickyPost(books[2], true))
        assertEquals(0, BookDao.updateStickyPost(books[2], false))
        // b keeps 2, a keeps 1 and c is back at 0, so the order is b, a, c.
        assertEquals(listOf("b", "a", "c"), BookDao.getAllBooks().map { it.name })

        // name no longer matches the row: nothing is updated
        assertEquals(0, BookDao.updateStickyPost(books[1].copy(name = "renamed"), true))
        assertEquals(0, BookDao.updateStickyPost(books[1].copy(author = "other"), false))
        // Neither changed copy matched a row, so b's pin is unchanged.
        assertEquals(2, BookDao.getBook("b", "au")!!.stickyPost)

        val noId = book("x")
        // A book that was never added has no id, so saving it fails and no row is made.
        assertFalse(Api.saveBookToShelf(noId))
        assertNull(BookDao.getBook("x", "au"))
    }
}
