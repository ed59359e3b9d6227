/*
 * Sets up the main screen: on creation it writes an entry to a Cache opened on the
 * getCacheDir(this) directory and reads it back, then loads the story sort categories in a
 * coroutine and shows a StackRoomFragment for the first one. A separate map remembers views by id
 * until it is cleared.
 */
package com.selnolin.myreader.activity

import android.os.Bundle
import android.view.View
import com.selnolin.booklibrary.sources.SourceManager
import com.selnolin.myreader.R
import com.selnolin.myreader.base.StackRoomFragment
import com.selnolin.myreader.getCacheDir
import com.selnolin.myreader.util.Cache
import java.io.File
import java.util.HashMap
import kotlinx.coroutines.launch

class MainActivity : BaseActivity() {

    /**
     * Created on the first getCache() call and reused afterwards.
     */
    private val cacheLazy by lazy { Cache.get(File(getCacheDir(this))) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This is the first getCache() call, so the Cache is built here.
        getCache().put("key", "value")

        getCache().read("key")

        // 书库：显示第一个分类
        launch {
            // If there are no categories, firstOrNull() gives null and no fragment is shown.
            SourceManager.getStorySortInfo().firstOrNull()?.let {
                // replace() removes any fragment already in the container, so calling this again
                // swaps in the new category's fragment.
                supportFragmentManager.beginTransaction()
                    .replace(R.id.activity_main_container, StackRoomFragment.newInstance(it))
                    .commit()
            }
        }
    }

    override fun getLayoutResId(): Int = R.layout.activity_main

    /**
     * Returns the lazy value, so each call gets the same Cache instance.
     */
    private fun getCache(): Cache {
        return cacheLazy
    }



    private var viewCache: HashMap<Int, View?>? = null

    fun clearCachedViews() {
        // If findCachedView() has never run, the map is still null and nothing happens. Otherwise
        // the emptied map is kept and filled again by later lookups.
        viewCache?.clear()
    }

    fun findCachedView(id: Int): View? {
        // The map is created on the first lookup and kept in viewCache.
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        // Cached views stay until clearCachedViews(); null results are looked up again each call.
        return cache[id] ?: findViewById<View>(id).also { cache[id] = it }
    }
}
