/*
 * Groups stateless string helpers. The URL helpers never throw: each catches any exception,
 * reports it through CrashReport and returns its input unchanged. isEqualOrBothBlank relies on
 * isBlank, so both share its space-only notion of blankness.
 */
package com.selnolin.myreader.util

import com.tencent.bugly.crashreport.CrashReport
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Arrays
import java.util.Random
import java.util.regex.Pattern

object StringUtils {

    /**
     * 去除name值域包名
     *
     * @return
     */
    fun stripAfterAt(jid: String?): String {
        // Keeps the text before the first "@": "user@host" gives "user", "@host" gives "", and
        // null gives "".
        return jid?.let {
            if (it.contains("@")) {
                it.substring(0, it.indexOf("@"))
            } else it
        }?: ""
    }

    /**
     * get decode url
     *
     * @param decoded
     * @return
     */
    fun decodeUrl(decoded: String): String {
        // Malformed input such as "%zz" makes decode throw, so "%zz" comes back unchanged.
        return try {
            URLDecoder.decode(decoded, "UTF-8")
        } catch (e: Exception) {
            CrashReport.postCatchedException(e)
            decoded
        }
    }

    /**
     * @param decoded
     * @param charsetName
     * @return
     */
    fun decodeUrlWithCharset(decoded: String, charsetName: String): String {
        return try {
            URLDecoder.decode(decoded, charsetName)
        } catch (e: Exception) {
            CrashReport.postCatchedException(e)
            decoded
        }
    }

    /**
     * get encode url
     *
     * @param encoded
     * @return
     */
    fun encodeUrl(encoded: String): String {
        return try {
            URLEncoder.encode(encoded, "UTF-8")
        } catch (e: Exception) {
            CrashReport.postCatchedException(e)
            encoded
        }
    }

    /**
     * @param encoded
     * @param charsetName
     * @return
     */
    fun encodeUrlWithCharset(encoded: String, charsetName: String): String {
        // An unsupported charsetName lands in the catch branch, which returns the text unencoded.
        return try {
            URLEncoder.encode(encoded, charsetName)
        } catch (e: Exception) {
            CrashReport.postCatchedException(e)
            encoded
        }
    }

    /**
     * @param length
     * @return
     */
    fun randomAlphanumeric(length: Int): String {
        var res = ""
        val random = Random()
        var temp = ""
        for (i in 0 until length) {
            // 随机一个字母大小写，数字
            temp = ArrayList(Arrays.asList("char", "num")).get(random.nextInt(2) % 2)
            // 数字+大写字母+小写字母
            if ("char".equals(temp, ignoreCase = true)) {
                // 65 and 97 are the ASCII codes of 'A' and 'a', so 65 + 2 gives 'C'.
                val choice = if (random.nextInt(2) % 2 == 0) 65
                // 大写字母
                else 97// 小写字母

                res += (choice + random.nextInt(26)).toChar()
            } else if ("num".equals(temp, ignoreCase = true)) {
                res += random.nextInt(10).toString()
            }
        }

        return res
    }

    /**
     * is has emoji
     * @param string
     * @return
     */
    fun containsEmoji(string: String): Boolean {
        val pattern = Pattern.compile("[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]",
                Pattern.UNICODE_CASE or Pattern.CASE_INSENSITIVE)
        val matcher = pattern.matcher(string)
        // True if any character falls in one of the listed ranges.
        return matcher.find()
    }


    /**
     * 判断字符串为空
     *
     * @param str
     * @return
     */
    fun isBlank(str: String?): Boolean {
        // Only spaces are removed, so "   " is blank but a string holding a tab is not.
        return if (null != str) {
            "" == str.replace(" ", "")
        } else {
            true
        }
    }

    /**
     * @param str1
     * @param str2
     * @return
     */
    fun isEqualOrBothBlank(str1: String, str2: String): Boolean {
        // Blank values match each other, so " " equals "". Non-blank values are compared exactly,
        // so "a " differs from "a".
        return isBlank(str1) && isBlank(str2) || !isBlank(str1) && !isBlank(str2) && str1 == str2
    }

    /**
     * 截断字符串
     * @param strlocation
     * @param maxLength
     * @return
     */
    fun truncate(strlocation: String?, maxLength: Int): String? {
        when {
            strlocation == null -> return null
            // "abcdef" with 3 gives "abc...", three characters past maxLength, and a negative
            // maxLength makes substring throw.
            strlocation.length > maxLength -> return strlocation.substring(0, maxLength) + "..."
            else -> return strlocation
        }
    }
}
