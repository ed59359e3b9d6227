/*
 * Fragment base that runs coroutines on a main-thread scope, which is cancelled in onDestroy, and
 * caches view lookups by id until onDestroyView clears them. Because the cache is cleared, a
 * recreated view is searched afresh.
 */
package com.selnolin.myreader.base

import android.view.View
import androidx.fragment.app.Fragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import java.util.HashMap
import kotlin.coroutines.CoroutineContext

open class BaseFragment : Fragment(), CoroutineScope {

    private val scope = MainScope()

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    override fun onDestroy() {
        super.onDestroy()
        cancel()
    }

    private var viewCache: HashMap<Int, View?>? = null

    fun clearCachedViews() {
        viewCache?.clear()
    }

    fun findCachedView(id: Int): View? {
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        // A stored null is not treated as a hit, so ids missing from the tree go back to
        // findViewById each time; with no view, null is returned and nothing is cached.
        return cache[id] ?: view?.let { root -> root.findViewById<View>(id).also { cache[id] = it } }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCachedViews()
    }

}
