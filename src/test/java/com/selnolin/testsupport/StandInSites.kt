/*
 * Runs the loopback StandInServer for tests and rewrites the app's stored and cached site data so
 * that it points there. start always stops any earlier server first, so at most one is held.
 * pointAppAt writes through repositories and SharedPreferences, so it needs Robolectric's app
 * context to exist. onMain runs Dispatchers.Main work from a test by pumping the paused main
 * Looper.
 */
package com.selnolin.testsupport

import android.content.Context
import android.os.Looper
import com.selnolin.booklibrary.api.HISTORY_PREFS
import com.selnolin.booklibrary.api.HISTORY_URL_KEY
import com.selnolin.booklibrary.core.AppContextProvider
import com.selnolin.booklibrary.db.dao.BookSourceConfigRepository
import com.selnolin.booklibrary.db.dao.BookSourceRepository
import com.selnolin.booklibrary.db.dao.ReplaceConfigRepository
import com.selnolin.booklibrary.db.dao.StorySortDao
import com.selnolin.booklibrary.sources.BookItem
import com.selnolin.booklibrary.sources.DefaultSources
import com.selnolin.booklibrary.sources.ReplaceRules
import com.selnolin.booklibrary.sources.SourceManager
import com.selnolin.booklibrary.sources.StorySort
import com.selnolin.standin.StandInServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * Starts the stand-in sites of stubs/com/selnolin/standin on a free loopback port and points the app at them:
 * the default site records and story sorts are saved with its address (https://m.x and https://www.x become
 * its /x), the default parsing rules and replace rules saved again, SourceManager's caches set to these, and the
 * history-of-today address setting set.
 */
object StandInSites {
    private var server: StandInServer? = null

    /** Starts a new stand-in, points the app at it and returns its address (http://127.0.0.1:port). */
    fun start(): String {
        // A server left running by an earlier start is stopped, so only one is held in server.
        stop()
        val started = StandInServer().start()
        server = started
        pointAppAt(started.address)
        return started.address
    }

    fun stop() {
        // With no server, stop does nothing, so it may be called twice, as RemoteFetcherTest does.
        server?.stop()
        server = null
    }

    /** A default site address on the stand-in at [address]. */
    fun local(address: String, url: String) = url.replace(Regex("^https?://(m|www)\\."), "$address/")

    fun pointAppAt(address: String) = runBlocking {
        val records = SourceManager.defaultBookSourceConfigs()
            .map { it.copy(url = local(address, it.url), baseUrl = local(address, it.baseUrl)) }
        BookSourceConfigRepository.saveBookSourceConfigs(records)
        val sorts = DefaultSources.defaultStorySorts()
            .map { sort -> StorySort(sort.name, ArrayList(sort.list.map { BookItem(local(address, it.url), it.key) })) }
        sorts.forEach { StorySortDao.deleteConfig(it.name, null) }
        StorySortDao.saveStorySortConfigs(sorts)

        val rules = SourceManager.defaultBookSources()
        BookSourceRepository.saveBookSources(rules)
        ReplaceConfigRepository.saveReplaceConfigs(ReplaceRules.getRules())

        val sites = SourceManager.loadBookSourceConfigs()
        sites.clear()
        records.forEach { sites.put(it.id, it) }
        val rulesCache = SourceManager.loadBookSources()
        rulesCache.clear()
        rules.forEach { rulesCache.put(it.id, it) }
        SourceManager.loadReplaceConfigs().apply {
            clear()
            addAll(ReplaceRules.getRules())
        }
        SourceManager.storySortInfo.clear()
        SourceManager.storySortInfo.addAll(sorts)

        // commit writes synchronously, so the history address is set before start returns.
        AppContextProvider.getContext().getSharedPreferences(HISTORY_PREFS, Context.MODE_PRIVATE).edit()
            .putString(HISTORY_URL_KEY, "$address/history/today").commit()
    }

    /**
     * Runs [block] on Dispatchers.Main (as the app's screens call the Api) from a Robolectric test, idling the
     * main Looper until it ends; fails after 30 s.
     */
    fun <T> onMain(block: suspend CoroutineScope.() -> T): T {
        // Dispatchers.Main posts to the main Looper, which under Robolectric runs posted work only
        // when idled, hence the loop below.
        val job = CoroutineScope(Dispatchers.Main).async(block = block)
        val end = System.currentTimeMillis() + 30_000
        while (!job.isCompleted) {
            check(System.currentTimeMillis() < end) { "main-thread work did not finish" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // The job has already completed, so await returns at once and rethrows any exception that
        // block threw.
        return runBlocking { job.await() }
    }
}
