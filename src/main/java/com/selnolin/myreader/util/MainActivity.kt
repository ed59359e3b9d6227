package com.selnolin.myreader.util

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.util.HashMap

class MainActivity : AppCompatActivity() {

    /**
     * Created on the first getCache() call and reused afterwards.
     */
    private val cacheLazy by lazy { Cache.get(File("")) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val v = "value"
        getCache().put("key", v)

        getCache().read("key")
    }

    private fun getCache(): Cache {
        return cacheLazy
    }



    private var viewCache: HashMap<Int, View?>? = null

    fun clearCachedViews() {
        viewCache?.clear()
    }

    fun findCachedView(id: Int): View? {
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        // Cached views stay until clearCachedViews(); null results are looked up again each call.
        return cache[id] ?: findViewById<View>(id).also { cache[id] = it }
    }
}
