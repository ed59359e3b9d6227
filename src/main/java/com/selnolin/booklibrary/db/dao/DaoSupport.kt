/*
 * Shared SQLite helpers for the DAOs. readRows maps query rows, replaceRows swaps a set of rows
 * inside one transaction, and the JSON pair stores each record as one Gson string row. Each helper
 * moves to DatabaseManager.dispatcherOf(Dispatchers.IO), logs exceptions to CrashHandler instead
 * of throwing, and closes the database when done.
 */
package com.selnolin.booklibrary.db.dao

import android.content.ContentValues
import android.database.Cursor
import base.crash.log.CrashHandler
import com.google.gson.Gson
import com.selnolin.booklibrary.database.DatabaseManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One Gson instance serves every JSON table and maps by field name, so a stored record's field
 * names are its JSON keys.
 */
private val gson = Gson()

/**
 * 在数据库线程上执行查询并逐行转换；出错时记录到崩溃日志
 */
internal suspend fun <T> readRows(tag: String, sql: String, args: Array<String>, row: (Cursor) -> T): ArrayList<T> =
    withContext(DatabaseManager.dispatcherOf(Dispatchers.IO)) {
        val list = ArrayList<T>()
        var cursor: Cursor? = null
        try {
            // A null database yields an empty list; an exception after some rows returns the rows
            // already added.
            cursor = DatabaseManager.getReadableDatabase()?.rawQuery(sql, args)
            while (cursor != null && cursor.moveToNext()) {
                list.add(row(cursor))
            }
        } catch (e: Exception) {
            CrashHandler.saveCrashInfo2File("$tag ${e.message.orEmpty()}")
        } finally {
            cursor?.close()
            DatabaseManager.close()
        }
        list
    }

/**
 * 在一个事务里删除 where 选中的行并写入 rows，全部写入才提交
 * @return 是否保存成功
 */
internal suspend fun replaceRows(tag: String, table: String, where: String?, args: Array<String>?, rows: List<ContentValues>): Boolean =
    withContext(DatabaseManager.dispatcherOf(Dispatchers.IO)) {
        var res = false
        try {
            val db = DatabaseManager.getWritableDatabase()
            if (db != null) {
                db.beginTransaction()
                try {
                    // A null where clears the whole table. If an insert throws,
                    // setTransactionSuccessful is skipped and endTransaction rolls back the delete
                    // as well, so the old rows stay and the result is false.
                    db.delete(table, where, args)
                    rows.forEach { db.insertOrThrow(table, null, it) }
                    db.setTransactionSuccessful()
                    res = true
                } finally {
                    db.endTransaction()
                }
            }
        } catch (e: Exception) {
            CrashHandler.saveCrashInfo2File("$tag ${e.message.orEmpty()}")
        } finally {
            DatabaseManager.close()
        }
        res
    }

/**
 * 每条记录存一行 Gson JSON 的表：按保存顺序读回
 */
internal suspend fun <T> loadJsonRows(table: String, type: Class<T>): ArrayList<T> =
    readRows("load $table", "SELECT json FROM $table ORDER BY rowid", arrayOf()) { gson.fromJson(it.getString(0), type) }

/**
 * 用 list 替换表中的全部记录
 */
internal suspend fun saveJsonRows(table: String, list: List<Any>): Boolean =
    replaceRows("save $table", table, null, null, list.map { ContentValues().apply { put("json", gson.toJson(it)) } })
