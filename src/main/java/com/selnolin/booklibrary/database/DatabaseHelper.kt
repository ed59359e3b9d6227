/*
 * Defines the reader.db schema at version 1: book and chapter tables for shelf data, storySort,
 * and three single-column JSON tables.
 */
package com.selnolin.booklibrary.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * 创建各 DAO 用到的数据表；书源、解析规则和替换规则每条记录存一列 Gson JSON
 */
class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, "reader.db", null, 1) {
    /**
     * Runs only when reader.db is first created, so edits here don't reach databases that already
     * exist.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE book (id TEXT PRIMARY KEY, sourceName TEXT, category TEXT, name TEXT, newestChapterName TEXT," +
                " updateTime TEXT, coverUrl TEXT, author TEXT, description TEXT, newestChapterUrl TEXT, chapterBaseUrl TEXT," +
                " readChapterUrl TEXT, baseUrl TEXT, bookUrl TEXT, moreChaptersUrl TEXT, hasMoreChapters INTEGER," +
                " isInShelf INTEGER, stickyPost INTEGER DEFAULT 0)"
        )
        // The table has no key: ChapterDao.saveChapters deletes a book's rows before inserting,
        // and chapterOrder keeps the list order.
        db.execSQL(
            "CREATE TABLE chapter (bookId TEXT, sourceName TEXT, chapterName TEXT, chapterUrl TEXT," +
                " isCached INTEGER DEFAULT 0, chapterOrder INTEGER)"
        )
        db.execSQL("CREATE TABLE storySort (name TEXT, url TEXT, key INTEGER)")
        // Each row holds one Gson-serialised record; DaoSupport reads the rows back in rowid
        // order.
        listOf("bookSource", "bookSourceConfig", "replaceConfig").forEach {
            db.execSQL("CREATE TABLE $it (json TEXT)")
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}
