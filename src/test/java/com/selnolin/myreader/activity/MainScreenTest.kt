/*
 * Drives MainActivity under Robolectric against the StandInSites and StandInServer data. It checks
 * the first tab's StackRoomFragment, the cache-folder write, that the view is rebuilt after a
 * detach, list rows and their content, pull-to-refresh, and opening a book with its shelf mark.
 * Setup registers PicassoProvider and empties the book table. Teardown stops whatever server was
 * started and empties the table again.
 */
package com.selnolin.myreader.activity

import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.selnolin.booklibrary.clearTables
import com.selnolin.booklibrary.db.dao.BookDao
import com.selnolin.booklibrary.model.BookInfo
import com.selnolin.booklibrary.sources.SourceManager
import com.selnolin.myreader.R
import com.selnolin.myreader.base.StackRoomFragment
import com.selnolin.myreader.getCacheDir
import com.selnolin.myreader.util.BookConverter
import com.selnolin.standin.DEFAULT_DATA
import com.selnolin.standin.StandInServer
import com.selnolin.testsupport.StandInSites
import com.squareup.picasso.PicassoProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private var server: StandInServer? = null

    @Before
    fun setUp() {
        // Picasso is used by the list rows and is set up through this provider.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        clearTables("book")
    }

    @After
    fun tearDown() {
        // Only the second test starts its own server; StandInSites.stop is called every time.
        server?.stop()
        StandInSites.stop()
        clearTables("book")
    }

    private fun idleUntil(done: () -> Boolean) {
        // Each round gives the looper 20 ms of time and then sleeps 10 ms, up to 1000 rounds, so a
        // wait fails after roughly 30 seconds.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    @Test
    fun showsStackRoomForFirstSortAndCachesInAppCacheFolder() {
        StandInSites.start()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The fragment is added asynchronously, so the test waits for it before reading it.
        idleUntil { main.supportFragmentManager.findFragmentById(R.id.activity_main_container) != null }
        val fragment = main.supportFragmentManager.findFragmentById(R.id.activity_main_container) as StackRoomFragment
        val first = runBlocking { SourceManager.getStorySortInfo() }[0]
        // The fragment is handed the first story sort from SourceManager under the storySort
        // argument.
        assertEquals(first, fragment.requireArguments().getSerializable("storySort"))
        // The app's start-up writes value under the file key directly in the app cache directory.
        assertEquals("value", File(getCacheDir(main), "key").readText())

        // a view made again after a detach gets the list too
        main.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        main.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        // commitNow makes detach and attach run at once, so the rebuilt recycler is already in the
        // layout.
        val recycler = main.findViewById<RecyclerView>(R.id.fragment_stack_room_recycler)
        assertTrue(recycler.adapter != null && recycler.layoutManager != null)
    }

    @Test
    fun stackRoomListsRefreshesOpensBookAndMarksShelf() {
        // a stand-in of our own, so the refresh can be served changed data on the same port
        server = StandInServer().start()
        StandInSites.pointAppAt(server!!.address)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        // Waits until the list has at least one item loaded from the server.
        idleUntil { main.findViewById<RecyclerView>(R.id.fragment_stack_room_recycler)?.adapter?.itemCount ?: 0 > 0 }
        val recycler = main.findViewById<RecyclerView>(R.id.fragment_stack_room_recycler)
        fun row(position: Int) = recycler.findViewHolderForAdapterPosition(position)!!.itemView
        fun title(position: Int) = row(position).findViewById<TextView>(R.id.activity_stack_room_list_item_title).text.toString()
        // Rows get view holders only after layout, which needs more looper time.
        idleUntil { recycler.findViewHolderForAdapterPosition(0) != null }
        val titles = (0 until recycler.adapter!!.itemCount).map { title(it) }
        assertTrue(titles.toString(), "星河旅人" in titles)
        // Row positions follow the server data, so the row is found by its title.
        val star = titles.indexOf("星河旅人")
        assertEquals("林远", row(star).findViewById<TextView>(R.id.activity_stack_room_list_item_other).text.toString())
        assertEquals("少年林舟驾着旧飞船，追寻父亲留下的星图。",
            row(star).findViewById<TextView>(R.id.activity_stack_room_list_item_desc).text.toString())
        val cover = row(star).findViewById<ImageView>(R.id.activity_stack_room_list_item_icon).drawable
        // The cover shows the default icon drawable.
        assertEquals(R.drawable.ic_default_icon, shadowOf(cover).createdFromResId)

        // pull to refresh loads what the site serves now
        val port = server!!.address.substringAfterLast(':').toInt()
        server!!.stop()
        val changed = File.createTempFile("standin", ".json")
        // The changed data is the default data with one title replaced.
        changed.writeText(File(DEFAULT_DATA).readText().replace("星河旅人", "星河归人"))
        // Serves the changed file on the same port.
        server = StandInServer(port, changed).start()
        val refresh = main.findViewById<SwipeRefreshLayout>(R.id.fragment_stack_room_refresh)
        // Robolectric draws no frames, so a drag's spinner animation never ends: call the listener it would
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The listener sets the refreshing state at once.
        assertTrue(refresh.isRefreshing)
        // The refresh is done when the spinner has stopped and the new title is in the list.
        idleUntil { !refresh.isRefreshing && (0 until recycler.adapter!!.itemCount).any { title(it) == "星河归人" } }

        // tapping a row opens that book; after adding it to the shelf, returning marks it
        val app = RuntimeEnvironment.getApplication()
        val index = (0 until recycler.adapter!!.itemCount).first { title(it) == "星河归人" }
        // The click starts the activity through the application context, so the intent is read
        // from the app's shadow.
        row(index).performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(BookInfoActivity::class.java.name, opened.component!!.className)
        // The tapped row's BookInfo travels in the intent under EXTRA_BOOK_INFO.
        val book = opened.getSerializableExtra(BookInfoActivity.EXTRA_BOOK_INFO) as BookInfo
        assertEquals("星河归人", book.name)
        assertFalse(book.isInShelf)
        assertTrue(runBlocking { BookDao.addBook(BookConverter.convert(book)) })
        // Pausing and resuming the activity is what prompts the list to check the shelf again.
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        // Clicks again each round until the opened book reports that it is on the shelf.
        idleUntil {
            row(index).performClick()
            (shadowOf(app).nextStartedActivity.getSerializableExtra(BookInfoActivity.EXTRA_BOOK_INFO) as BookInfo).isInShelf
        }
        // Removes the temporary data file.
        changed.delete()
    }
}
