/*
 * Checks the app's small helpers under Robolectric with fixed inputs and exact expected results.
 * It covers the md5 digest; StringUtils rules for truncation, blanks, URL coding, emoji and random
 * strings; the permission check; dp and px conversion at hdpi; and BookConverter's mapping from
 * BookInfo to Book.
 */
package com.selnolin.myreader.util

import android.Manifest
import org.robolectric.RuntimeEnvironment
import com.selnolin.booklibrary.model.Book
import com.selnolin.booklibrary.model.BookInfo
import com.selnolin.myreader.checkPermission
import com.selnolin.myreader.dip
import com.selnolin.myreader.md5
import com.selnolin.myreader.px2dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun md5KeepsLeadingZeros() {
        // The expected digest starts with 0, so each byte must be written as two hex digits.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", md5("a"))
    }

    @Test
    fun stringRules() {
        // Text longer than the limit is cut to that many characters with ... appended; text
        // exactly at the limit is left alone.
        assertEquals("abcd...", StringUtils.truncate("abcdef", 4))
        assertEquals("abcd", StringUtils.truncate("abcd", 4))
        assertNull(StringUtils.truncate(null, 4))

        // Only spaces, empty and null count as blank; a tab or newline does not.
        assertTrue(StringUtils.isBlank("   ") && StringUtils.isBlank("") && StringUtils.isBlank(null))
        assertFalse(StringUtils.isBlank("\t\n") || StringUtils.isBlank(" a "))
        assertTrue(StringUtils.isEqualOrBothBlank("", "  "))
        assertFalse(StringUtils.isEqualOrBothBlank("a", " a"))

        // stripAfterAt keeps the text before the first @, and null gives the empty string.
        assertEquals("a", StringUtils.stripAfterAt("a@b@c"))
        assertEquals("", StringUtils.stripAfterAt(null))
        assertTrue(StringUtils.containsEmoji("书\uD83D\uDE00") && StringUtils.containsEmoji("☀"))
        assertFalse(StringUtils.containsEmoji("书名 abc"))
        assertEquals("a+%E4%B9%A6", StringUtils.encodeUrl("a 书"))
        // 书 encodes to two GBK bytes, and decoding them with the same charset gives the character
        // back. A malformed escape such as %zz is returned unchanged.
        assertEquals("%CA%E9", StringUtils.encodeUrlWithCharset("书", "GBK"))
        assertEquals("书", StringUtils.decodeUrlWithCharset("%CA%E9", "GBK"))
        assertEquals("%zz", StringUtils.decodeUrl("%zz"))
    }

    @Test
    fun randomAlphanumericGivesLengthFromLettersAndDigits() {
        val s = StringUtils.randomAlphanumeric(200)
        assertEquals(200, s.length)
        assertTrue(s.matches(Regex("[A-Za-z0-9]+")))
        // 200 characters make it all but certain that digits, upper case and lower case each
        // appear.
        assertTrue(s.any { it.isDigit() } && s.any { it.isUpperCase() } && s.any { it.isLowerCase() })
        assertEquals("", StringUtils.randomAlphanumeric(0))
    }

    @Test
    fun checkPermissionIsTrueWhenAnyIsMissing() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The result is true when any listed permission is not granted, whatever its position. An
        // empty array gives false.
        assertFalse(app.checkPermission(arrayOf(Manifest.permission.CAMERA)))
        assertTrue(app.checkPermission(arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS)))
        assertTrue(app.checkPermission(arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA)))
        assertFalse(app.checkPermission(arrayOf()))
    }

    @Test
    @Config(qualifiers = "hdpi")
    fun dipTruncatesAndPx2dpRounds() {
        // At hdpi the density is 1.5. So 3 dp is 4.5 px, truncated to 4; 5 px is 3.33 dp, rounded
        // to 3; and 5.3 px is 3.53 dp, rounded to 4.
        assertEquals(4, app.dip(3f))
        assertEquals(3, app.px2dp(5f))
        assertEquals(4, app.px2dp(5.3f))
    }

    @Test
    fun bookConverterCarriesEachField() {
        val info = BookInfo("源", "玄幻", "书名", "http://s/b/1/", "http://s/c.jpg", "简介", "作者",
            "第九章", "http://s/b/1/9.html", "http://s/b/1/list", "http://s", "2024-01-02", "连载", "t", true)
        // The positional Book arguments take the values of `info` in another order, with a null
        // id, an empty sixth value and a null twelfth. The 2024-01-02, 连载, t and true of `info` do
        // not appear in the Book.
        val expected = Book(null, "源", "玄幻", "书名", "第九章", "", "http://s/c.jpg", "作者", "简介",
            "http://s/b/1/9.html", "http://s/b/1/list", null, "http://s", "http://s/b/1/")
        assertEquals(expected, BookConverter.convert(info))
    }
}
