/*
 * Reads and writes the chapter table for shelf books, mostly through the DaoSupport helpers.
 * saveChapters stores a book's whole list with each chapter's index as chapterOrder, and the
 * readers sort by that column, so lists come back in saved order. Every call runs on
 * DatabaseManager.dispatcherOf(Dispatchers.IO) and closes the database afterwards.
 */
package com.selnolin.booklibrary.db.dao

import android.content.ContentValues
import android.database.Cursor
import base.crash.log.CrashHandler
import com.selnolin.booklibrary.database.DatabaseManager
import com.selnolin.booklibrary.model.Chapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 书架上书籍的章节；chapterOrder 记录保存时的顺序
 */
object ChapterDao {
    private const val PAGE_SIZE = 50

    suspend fun getChapters(bookId: String): ArrayList<Chapter> =
        readRows("getChapters", "SELECT * FROM chapter WHERE bookId = ? ORDER BY chapterOrder", arrayOf(bookId), ::cursorToChapter)

    /**
     * @param page 从 0 开始的页码，每页 [PAGE_SIZE] 章
     * @param orderBy "desc" 按保存顺序倒序，其他值正序
     */
    suspend fun getChaptersPaging(bookId: String, page: Int, orderBy: String): ArrayList<Chapter> {
        // Only one of two fixed words reaches the SQL text. For example, page 2 gives LIMIT 50
        // OFFSET 100, which is the 101st to 150th chapters in that direction.
        val direction = if (orderBy.equals("desc", true)) "DESC" else "ASC"
        return readRows(
            "getChaptersPaging", "SELECT * FROM chapter WHERE bookId = ? ORDER BY chapterOrder $direction LIMIT ? OFFSET ?",
            arrayOf(bookId, PAGE_SIZE.toString(), (page * PAGE_SIZE).toString()), ::cursorToChapter
        )
    }

    /**
     * 记录章节是否已缓存；bookId 为空时只按 chapterUrl 查找
     * @return 是否更新成功
     */
    suspend fun updateChapter(chapter: Chapter): Boolean = withContext(DatabaseManager.dispatcherOf(Dispatchers.IO)) {
        var res = false
        try {
            val values = ContentValues()
            values.put("isCached", chapter.isCached)
            // An empty bookId updates every row with this chapterUrl, across all books.
            val (where, args) = if (chapter.bookId.isEmpty()) {
                "chapterUrl = ?" to arrayOf(chapter.chapterUrl)
            } else {
                "bookId = ? and chapterUrl = ?" to arrayOf(chapter.bookId, chapter.chapterUrl)
            }
            val count = DatabaseManager.getWritableDatabase()?.update("chapter", values, where, args)
            // A null database or zero matched rows gives false; an exception is logged and also
            // gives false.
            res = count != null && count > 0
        } catch (e: Exception) {
            CrashHandler.saveCrashInfo2File("updateChapter ${e.message.orEmpty()}")
        } finally {
            DatabaseManager.close()
        }
        res
    }

    /**
     * 用 chapters 替换这本书的章节列表
     * @return 是否保存成功
     */
    suspend fun saveChapters(bookId: String, chapters: List<Chapter>): Boolean =
        replaceRows("saveChapters", "chapter", "bookId = ?", arrayOf(bookId), chapters.mapIndexed { i, chapter ->
            val values = ContentValues()
            values.put("bookId", bookId)
            values.put("sourceName", chapter.sourceName)
            values.put("chapterName", chapter.chapterName)
            values.put("chapterUrl", chapter.chapterUrl)
            values.put("isCached", chapter.isCached)
            // Indexes restart at 0 on each save, since replaceRows first deletes the book's old
            // rows.
            values.put("chapterOrder", i)
            values
        })

    /**
     * The arguments follow Chapter's constructor order. A missing column throws inside readRows,
     * which logs it and returns the chapters read so far.
     */
    private fun cursorToChapter(cursor: Cursor): Chapter = Chapter(
        cursor.getString(cursor.getColumnIndexOrThrow("sourceName")),
        cursor.getString(cursor.getColumnIndexOrThrow("chapterName")),
        cursor.getString(cursor.getColumnIndexOrThrow("chapterUrl")),
        cursor.getInt(cursor.getColumnIndexOrThrow("isCached")) != 0,
        cursor.getString(cursor.getColumnIndexOrThrow("bookId"))
    )
}
