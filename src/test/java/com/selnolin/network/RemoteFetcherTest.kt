/*
 * Checks RemoteFetcher against the loopback server that StandInSites starts before each test and
 * stops after each one. A GBK page must give equal results whether its charset comes from the
 * page's meta tag, is named as "gbk", or the site's home address is passed as the second argument.
 * A UTF-8 form POST must return search results. A 404, or a connection to a stopped server, must
 * come back as a result with a non-zero code rather than as a thrown exception.
 */
package com.selnolin.network

import com.selnolin.booklibrary.encoding.RemoteFetcher
import com.selnolin.testsupport.StandInSites
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteFetcherTest {
    private lateinit var address: String

    @Before
    fun setUp() {
        address = StandInSites.start()
    }

    @After
    fun tearDown() = StandInSites.stop()

    @Test
    fun pagesAreDecodedWithTheGivenOrTheMetaCharset() = runBlocking {
        val gbkPage = "$address/zwdu.com/book/3/1.html"
        val byMeta = RemoteFetcher.fetch(gbkPage)
        assertEquals(0, byMeta.code)
        assertTrue(byMeta.body, byMeta.body.contains("溪水里的青石在月光下轻轻作响"))
        // assertEquals compares whole results, so the code and the decoded body must match across
        // all three ways of fetching.
        assertEquals(byMeta, RemoteFetcher.fetchHtml(gbkPage, "gbk"))
        assertEquals(byMeta, RemoteFetcher.fetch(gbkPage, "$address/zwdu.com/"))
        // a page without meta charset: UTF-8 when it reads as UTF-8
        assertTrue(RemoteFetcher.fetch("$address/history/today").body.contains("年"))

        val form = FormBody.Builder().add("action", "search").add("q", "雾港").build()
        // The form is encoded as UTF-8 fields, and the query must match a book name on the search
        // page.
        val posted = RemoteFetcher.postForm("$address/mangg.net/search.php", "utf-8", form)
        assertTrue(posted.body, posted.body.contains("雾港夜行"))
    }

    @Test
    fun failuresComeBackAsANonZeroCode() = runBlocking {
        assertEquals(404, RemoteFetcher.fetch("$address/nowhere.net/").code)
        // With the server stopped, the connection is refused; the test expects a non-zero code
        // with a non-empty body, not an exception.
        StandInSites.stop()
        val refused = RemoteFetcher.fetchHtml("$address/zwdu.com/", "gbk")
        assertNotEquals(0, refused.code)
        assertTrue(refused.body.isNotEmpty())
    }
}
