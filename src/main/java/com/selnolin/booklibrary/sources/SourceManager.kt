/*
 * Keeps process-wide in-memory caches of book sources, source configs, replace configs and story
 * sorts, each filled on first request. Every load function moves to the IO dispatcher, takes the
 * shared cacheLock and returns its cache at once if it already holds entries. Otherwise it reads
 * its repository, and when that yields nothing, an init helper fills the cache from built-in
 * defaults and saves those defaults back. Callers get the cached collection itself, not a copy, so
 * any change one caller makes is seen by all later callers.
 */
package com.selnolin.booklibrary.sources

import android.util.SparseArray
import com.selnolin.booklibrary.db.dao.BookSourceConfigRepository
import com.selnolin.booklibrary.db.dao.BookSourceRepository
import com.selnolin.booklibrary.db.dao.ReplaceConfigRepository
import com.selnolin.booklibrary.db.dao.StorySortDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object SourceManager {

    /**
     * Keyed by each BookSource id and filled only by loadBookSourceConfigs.
     */
    private val bookSourceConfigs by lazy {
        SparseArray<BookSource>()
    }

    private val bookSources by lazy {
        SparseArray<BookSourceRules>()
    }

    private val replaceConfigs by lazy {
        ArrayList<ReplaceConfig>()
    }

    /**
     * Public but stays empty until getStorySortInfo has run once.
     */
    val storySortInfo by lazy {
        ArrayList<StorySort>()
    }

    // Held while a cache is checked and filled, so concurrent first calls fill it once.
    private val cacheLock = Mutex()

    /**
     * Builds a new list on each call, so changing it never touches the cache.
     */
    fun defaultBookSources(): ArrayList<BookSourceRules> {
        val list = ArrayList<BookSourceRules>()
        list.apply {
            add(DefaultSources.source1())
            add(DefaultSources.source2())
        }
        return list
    }

    /**
     * Ids 1 and 3 become the SparseArray keys when these configs seed the cache.
     */
    fun defaultBookSourceConfigs(): ArrayList<BookSource> {
        val list = ArrayList<BookSource>()
        list.apply {
            add(BookSource(1, "追书网", "https://m.mangg.net", "https://www.mangg.net", "/search.php?q=%s"))
            add(BookSource(3, "八一中文网", "https://m.zwdu.com/", "https://www.zwdu.com/", "/search.php?keyword=%s"))
        }

        return list
    }

    suspend fun loadBookSources(): SparseArray<BookSourceRules> {
        return withContext(Dispatchers.IO) { cacheLock.withLock {
            // Emptiness is the only loaded marker: if both the repository and the defaults yielded
            // nothing, the next call would query the repository again.
            if (bookSources.size() != 0) {
                return@withContext bookSources
            }
            BookSourceRepository.loadBookSources().let {
                if (it.size > 0) {
                    // SparseArray.put replaces an earlier entry with the same id, so with
                    // duplicate ids the last one read is kept.
                    it.forEach {
                        bookSources.put(it.id, it)
                    }
                } else {
                    initBookSources(bookSources)
                }
            }
            return@withContext bookSources
        } }
    }

    suspend fun loadBookSourceConfigs(): SparseArray<BookSource> {
        return withContext(Dispatchers.IO) { cacheLock.withLock {
            if (bookSourceConfigs.size() != 0) {
                return@withContext bookSourceConfigs
            }
            BookSourceConfigRepository.loadBookSourceConfigs().let {
                if (it.size > 0) {
                    it.forEach {
                        bookSourceConfigs.put(it.id, it)
                    }
                } else {
                    initBookSourceConfigs(bookSourceConfigs)
                }
            }
            return@withContext bookSourceConfigs
        } }
    }

    suspend fun loadReplaceConfigs(): ArrayList<ReplaceConfig> {
        return withContext(Dispatchers.IO) { cacheLock.withLock {
            // Same pattern as the two SparseArray loaders, but a list keeps duplicates and the
            // repository's order.
            if (replaceConfigs.isNotEmpty()) {
                return@withContext replaceConfigs
            }
            ReplaceConfigRepository.loadReplaceConfigs().let {
                if (it.size > 0) {
                    replaceConfigs.addAll(it)
                } else {
                    initReplaceConfigs(replaceConfigs)
                }
            }
            return@withContext replaceConfigs
        } }
    }

    suspend fun getStorySortInfo(): ArrayList<StorySort> {
        return withContext(Dispatchers.IO) { cacheLock.withLock {
            if (storySortInfo.isNotEmpty()) {
                return@withContext storySortInfo
            }
            // Runs under the same lock as the other loaders, so only one cache fills at a time.
            StorySortDao.getStorySortConfigs().let {
                if (it.size > 0) {
                    storySortInfo.addAll(it)
                } else {
                    initStorySortInfo(storySortInfo)
                }
            }
            return@withContext storySortInfo
        } }
    }

    /**
     * Called while cacheLock is held, and Mutex is not reentrant, so these helpers must never take
     * the lock themselves.
     */
    private suspend fun initBookSources(array: SparseArray<BookSourceRules>) {
        defaultBookSources().run {
            forEach {
                array.put(it.id, it)
            }
            BookSourceRepository.saveBookSources(this)
        }
    }

    private suspend fun initBookSourceConfigs(array: SparseArray<BookSource>) {
        defaultBookSourceConfigs().run {
            forEach {
                array.put(it.id, it)
            }
            BookSourceConfigRepository.saveBookSourceConfigs(this)
        }
    }

    private suspend fun initReplaceConfigs(list: ArrayList<ReplaceConfig>) {
        // The same configs list is both cached and saved, so the stored rows match what callers
        // see.
        val configs = ReplaceRules.getRules()
        configs.forEach {
            list.add(it)
        }
        ReplaceConfigRepository.saveReplaceConfigs(configs)
    }

    private suspend fun initStorySortInfo(list: ArrayList<StorySort>) {
        val storySorts = DefaultSources.defaultStorySorts()
        list.addAll(storySorts)
        StorySortDao.saveStorySortConfigs(storySorts)
    }
}
