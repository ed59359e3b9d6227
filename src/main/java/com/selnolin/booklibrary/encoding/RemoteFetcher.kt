/*
 * Runs OkHttp GET and form POST requests on Dispatchers.IO through one lazily built client and
 * wraps every outcome in ApiResponse. decode turns the bytes into text and relies on the
 * CharsetUtils patterns and UTF-8 check when no encoding is given.
 */
package com.selnolin.booklibrary.encoding

import com.selnolin.booklibrary.model.ApiResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.Buffer
import java.nio.charset.Charset

/**
 * 网络请求：在 IO 线程执行，成功返回 code 0 和页面文本，失败返回非 0 的 code 和错误信息，不抛出异常
 */
object RemoteFetcher {
    private val client by lazy { OkHttpClient() }

    suspend fun fetch(url: String): ApiResponse = request(Request.Builder().url(url), null)

    suspend fun fetch(url: String, referer: String): ApiResponse =
        request(Request.Builder().url(url).header("Referer", referer), null)

    suspend fun fetchHtml(url: String, encoding: String): ApiResponse = request(Request.Builder().url(url), encoding)

    suspend fun postForm(url: String, encoding: String, body: FormBody): ApiResponse =
        request(Request.Builder().url(url).post(body), encoding)

    private suspend fun request(builder: Request.Builder, encoding: String?): ApiResponse = withContext(Dispatchers.IO) {
        try {
            // use closes the response, and with it the body, even when decoding throws.
            client.newCall(builder.build()).execute().use {
                if (it.isSuccessful) ApiResponse(0, decode(it.body!!.bytes(), encoding))
                else ApiResponse(it.code, "HTTP ${it.code} ${it.message}")
            }
        } catch (e: Exception) {
            // Exceptions from the call or from decoding, such as an unknown charset name passed to
            // Charset.forName, end here as code -1 with the exception text.
            ApiResponse(-1, e.toString())
        }
    }

    /**
     * 按给定编码解码；没有给定时用页面 meta 中的 charset，再没有时看是否像 UTF-8，否则按 GBK
     */
    private fun decode(bytes: ByteArray, encoding: String?): String {
        // ISO-8859-1 maps each byte to one char, so an ASCII meta tag is found whatever the page's
        // real encoding; an empty encoding counts as none.
        val charset = encoding?.takeIf { it.isNotEmpty() } ?: metaCharset(String(bytes, Charsets.ISO_8859_1))
            ?: if (Buffer().write(bytes).isProbablyUtf8()) "UTF-8" else "GBK"
        return String(bytes, Charset.forName(charset))
    }

    private fun metaCharset(html: String): String? {
        val matcher = patternCharset.matcher(html)
        while (matcher.find()) {
            val split = patternSplit.split(matcher.group())
            if (split.size > 1) {
                return split[1]
            }
        }
        return null
    }
}
