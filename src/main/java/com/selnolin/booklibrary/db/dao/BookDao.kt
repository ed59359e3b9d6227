/*
 * Reads and writes rows of the "book" table as Book objects, with each suspending call moved onto
 * the IO dispatcher. Each method with its own body gets a database from DatabaseManager and calls
 * DatabaseManager.close in its finally block. Errors are caught and logged, then returned as null,
 * false, 0 or an empty list. toContentValues and cursorToBook map between Book fields and table
 * columns in both directions.
 */
package com.selnolin.booklibrary.db.dao

import android.content.ContentValues
import android.database.Cursor

import com.tencent.bugly.crashreport.CrashReport
import com.selnolin.booklibrary.database.DatabaseManager
import com.selnolin.booklibrary.model.Book
import base.crash.log.CrashHandler
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 用于书籍的数据库操作
 * */
object BookDao {
    /**
     * Matches on both name and author and builds a Book from the first matching row only. It
     * returns null when no database is available, no row matches, or an exception is thrown.
     */
    internal suspend fun getBook(name: String, author: String): Book? = withContext(Dispatchers.IO) {
        var cursor: Cursor? = null
        try {
            // The early return happens inside try, so the finally block still runs and
            // DatabaseManager.close is called even when no database was obtained.
            val db = DatabaseManager.getReadableDatabase() ?: return@withContext null
            cursor = db.query("book", null, "name = ? and author = ?", arrayOf(name, author), null, null, null)
            if (cursor != null && cursor.moveToNext()) {
                return@withContext cursorToBook(cursor)
            }
        } catch (e: Exception) {
            CrashReport.postCatchedException(e)
            CrashHandler.saveCrashInfo2File("getBook ${e.message ?: ""}")
        } finally {
            cursor?.close()
            DatabaseManager.close()
        }
        null
    }

    /**
     * @return 是否更新成功
     * */
    internal suspend fun saveBook(book: Book): Boolean = withContext(Dispatchers.IO) {
        val bookId = book.id
        var res = false
        // A book with a null id is never written, and the method returns false without opening the
        // database.
        if (bookId != null) {
            try {
                val db = DatabaseManager.getWritableDatabase()
                if (db != null) {
                    val value = book.toContentValues()
                    val whereArgs = arrayOf(book.id ?: "")
                    // Every column is rewritten from the Book, matched on id; the result is true
                    // only if at least one row changed.
                    res = db.update("book", value, "id = ?", whereArgs) > 0
                }
            } catch (e: Exception) {
                CrashReport.postCatchedException(e)
                CrashHandler.saveCrashInfo2File("saveBook ${e.message ?: ""}")
            } finally {
                DatabaseManager.close()
            }
        }
        res
    }

    /**
     * @return 新的置顶值（现有置顶值之和加1），取消置顶或更新失败时为0
     * */
    internal suspend fun updateStickyPost(book: Book, stickyPost: Boolean): Int = withContext(Dispatchers.IO) {
        var rs = 0
        try {
            val db = DatabaseManager.getWritableDatabase()
            if (db != null) {
                val stickyPostSum = if (stickyPost) {
                    val c = db.query("book", arrayOf("SUM(stickyPost) as stickyPostSum"), null, null, null, null, null)
                    try {
                        if (c != null && c.moveToNext()) {
                            c.getInt(c.getColumnIndex("stickyPostSum")) + 1
                        } else {
                            1
                        }
                    } finally {
                        c?.close()
                    }
                } else {
                    0
                }
                val values = ContentValues()
                values.put("stickyPost", stickyPostSum)
                // The row must match id, name and author together, so a Book whose name or author
                // differs from the stored row updates nothing and yields 0.
                val whereArgs = arrayOf(book.id ?: "", book.name, book.author)
                // The computed value is returned only if a row actually changed; otherwise the
                // caller gets 0, the same as for unpinning.
                rs = if (db.update("book", values, "id = ? and name = ? and author = ?", whereArgs) > 0) {
                    stickyPostSum
                } else {
                    0
                }
            }
        } catch (e: Exception) {
            CrashHandler.saveCrashInfo2File("updateStickyPost ${e.message ?: ""}")
        } finally {
            DatabaseManager.close()
        }
        rs
    }

    /**
     * @return 书架上的全部书籍，置顶的在前
     * */
    internal suspend fun getBooks(): ArrayList<Book> = withContext(Dispatchers.IO) {
        val list = ArrayList<Book>()
        var cursor: Cursor? = null
        try {
            val db = DatabaseManager.getReadableDatabase() ?: return@withContext list
            // Sorting stickyPost descending puts the most recently pinned books first and unpinned
            // books (0) last. SQL leaves the order among equal values unspecified.
            cursor = db.query("book", null, null, null, null, null, "stickyPost DESC")
            while (cursor != null && cursor.moveToNext()) {
                list.add(cursorToBook(cursor))
            }
        } catch (e: Exception) {
            CrashReport.postCatchedException(e)
            CrashHandler.saveCrashInfo2File("getBooks ${e.message ?: ""}")
        } finally {
            cursor?.close()
            DatabaseManager.close()
        }
        list
    }

    /**
     * Delegates to getBooks, so it returns the same sorted list.
     */
    internal suspend fun getAllBooks(): ArrayList<Book> = getBooks()

    /**
     * 没有 id 的书先得到一个新 id
     * @return 是否添加成功
     * */
    internal suspend fun addBook(book: Book): Boolean = withContext(Dispatchers.IO) {
        var res = false
        try {
            val db = DatabaseManager.getWritableDatabase()
            if (db != null) {
                // The id is set on the caller's Book object itself, so the caller keeps the new id
                // even if the insert then fails.
                if (book.id == null) {
                    book.id = UUID.randomUUID().toString()
                }
                // SQLiteDatabase.insert returns -1 on error, so any other row id counts as
                // success.
                res = db.insert("book", null, book.toContentValues()) != -1L
            }
        } catch (e: Exception) {
            CrashReport.postCatchedException(e)
            CrashHandler.saveCrashInfo2File("addBook ${e.message ?: ""}")
        } finally {
            DatabaseManager.close()
        }
        res
    }

    /**
     * @return 是否删除成功
     * */
    internal suspend fun deleteBook(book: Book): Boolean = withContext(Dispatchers.IO) {
        var res = false
        try {
            val db = DatabaseManager.getWritableDatabase()
            if (db != null) {
                // Rows are deleted by id alone; a null id is passed as an empty string.
                res = db.delete("book", "id = ?", arrayOf(book.id ?: "")) > 0
            }
        } catch (e: Exception) {
            CrashReport.postCatchedException(e)
            CrashHandler.saveCrashInfo2File("deleteBook ${e.message ?: ""}")
        } finally {
            DatabaseManager.close()
        }
        res
    }

    /**
     * The Book property desc is stored in the "description" column; all other properties use a
     * column of the same name.
     */
    private fun Book.toContentValues(): ContentValues {
        val values = ContentValues()
        values.put("id", id)
        values.put("sourceName", sourceName)
        values.put("category", category)
        values.put("name", name)
        values.put("newestChapterName", newestChapterName)
        values.put("updateTime", updateTime)
        values.put("coverUrl", coverUrl)
        values.put("author", author)
        values.put("description", desc)
        values.put("newestChapterUrl", newestChapterUrl)
        values.put("chapterBaseUrl", chapterBaseUrl)
        values.put("readChapterUrl", readChapterUrl)
        values.put("baseUrl", baseUrl)
        values.put("bookUrl", bookUrl)
        values.put("moreChaptersUrl", moreChaptersUrl)
        values.put("hasMoreChapters", hasMoreChapters)
        values.put("isInShelf", isInShelf)
        values.put("stickyPost", stickyPost)
        return values
    }

    /**
     * Columns are looked up by name, and getColumnIndexOrThrow throws if one is missing, which the
     * calling methods catch. Only id, sourceName and readChapterUrl keep a database null; other
     * text columns become "". Integer flags count as true when nonzero. The argument order must
     * match the Book constructor.
     */
    private fun cursorToBook(cursor: Cursor): Book {
        fun orNull(column: String): String? = cursor.getString(cursor.getColumnIndexOrThrow(column))
        fun text(column: String): String = orNull(column) ?: ""
        fun flag(column: String): Int = cursor.getInt(cursor.getColumnIndexOrThrow(column))
        return Book(
            orNull("id"), orNull("sourceName"), text("category"), text("name"), text("newestChapterName"),
            text("updateTime"), text("coverUrl"), text("author"), text("description"), text("newestChapterUrl"),
            text("chapterBaseUrl"), orNull("readChapterUrl"), text("baseUrl"), text("bookUrl"), text("moreChaptersUrl"),
            flag("hasMoreChapters") != 0, flag("isInShelf") != 0, flag("stickyPost")
        )
    }
}
