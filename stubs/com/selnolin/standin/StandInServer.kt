// Stand-in for the two novel sites of the default sources (追书网 under /mangg.net, 八一中文网 under /zwdu.com,
// its pages in GBK) and for the history-of-today address (/history/today), which cannot be reached here.
// One small HTTP server on 127.0.0.1 that builds every answer from standin-data.json beside this file:
// search (GET, or the form POST action=search&q=...), category pages, book pages with a "more chapters"
// link to the next list page, chapter pages, and today's history as JSON. Not part of the app.
package com.selnolin.standin

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date

const val DEFAULT_DATA = "stubs/com/selnolin/standin/standin-data.json"

/** Chapters on one list page of a book. */
private const val PAGE_SIZE = 3

private class Data(val books: List<BookData>, val history: List<HistoryData>)
private class BookData(
    val id: Int, val site: String, val category: String, val name: String, val author: String,
    val status: String, val updateTime: String, val desc: String, val chapters: List<ChapterData>
)
private class ChapterData(val title: String, val text: String)
private class HistoryData(val date: String, val title: String, val content: String)

/**
 * @param port 0 takes a free port
 * @param dataFile the books and history to serve
 */
class StandInServer(port: Int = 0, dataFile: File = File(DEFAULT_DATA)) {
    private val data = Gson().fromJson(dataFile.readText(), Data::class.java)
    private val sites = listOf(MobileSite(), DesktopSite()).associateBy { it.key }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)

    /** http://127.0.0.1:port */
    val address: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): StandInServer {
        server.createContext("/") { handle(it) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        exchange.use {
            val parts = it.requestURI.path.split("/").filter { p -> p.isNotEmpty() }
            val site = sites[parts.firstOrNull()]
            val rest = parts.drop(1)
            val home = "http://" + it.requestHeaders.getFirst("Host") + "/" + parts.firstOrNull()
            val page: String? = when {
                parts == listOf("history", "today") -> return reply(it, 200, "application/json", todayHistory(), Charsets.UTF_8)
                site == null -> null
                rest.firstOrNull() == "search.php" -> searchKey(it).let { k ->
                    site.search(home, booksOf(site).filter { b -> k.isNotEmpty() && (k in b.name || k in b.author) })
                }
                rest.firstOrNull() == "book" -> bookPage(site, home, rest)
                rest.isNotEmpty() -> booksOf(site).filter { b -> b.category == rest.last() }.takeIf { l -> l.isNotEmpty() }?.let { l -> site.sort(home, l) }
                else -> null
            }
            if (page == null) reply(it, 404, "text/plain", "not found", Charsets.UTF_8)
            else reply(it, 200, "text/html; charset=${site!!.charset.name()}", site.page(page), site.charset)
        }
    }

    private fun booksOf(site: Site) = data.books.filter { it.site == site.key }

    /** /book/{id}/ is list page 1, /book/{id}/index_{p}.html page p, /book/{id}/{n}.html chapter n. */
    private fun bookPage(site: Site, home: String, rest: List<String>): String? {
        val book = booksOf(site).firstOrNull { it.id.toString() == rest.getOrNull(1) } ?: return null
        val file = rest.getOrNull(2) ?: "index_1.html"
        val number = file.removePrefix("index_").removeSuffix(".html").toIntOrNull() ?: return null
        if (file.startsWith("index_")) {
            val from = (number - 1) * PAGE_SIZE
            if (number < 1 || from >= book.chapters.size) return null
            val to = minOf(from + PAGE_SIZE, book.chapters.size)
            val next = if (to < book.chapters.size) "index_${number + 1}.html" else null
            return site.book(home, book, from until to, next)
        }
        val chapter = book.chapters.getOrNull(number - 1) ?: return null
        return site.chapter(chapter)
    }

    private fun searchKey(exchange: HttpExchange): String {
        val query = if (exchange.requestMethod == "POST") exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        else exchange.requestURI.rawQuery ?: ""
        val params = query.split("&").map { it.split("=", limit = 2) }.filter { it.size == 2 }
            .associate { it[0] to URLDecoder.decode(it[1], "UTF-8") }
        return params["q"] ?: params["keyword"] ?: ""
    }

    /** The events of today's month and day; when the data has none for today, those of the latest day before it. */
    private fun todayHistory(): String {
        val today = SimpleDateFormat("MMdd").format(Date())
        val day = data.history.map { it.date }.filter { it <= today }.maxOrNull() ?: data.history.maxOf { it.date }
        val items = data.history.filter { it.date == day }.mapIndexed { i, h ->
            mapOf("title" to h.title, "order" to i + 1, "content" to h.content)
        }
        return Gson().toJson(items)
    }

    private fun reply(exchange: HttpExchange, code: Int, type: String, text: String, charset: Charset) {
        val bytes = text.toByteArray(charset)
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** One site's page shapes, read by its rules in DefaultSources. */
    private abstract class Site(val key: String, val charset: Charset) {
        abstract fun page(body: String): String
        abstract fun search(home: String, books: List<BookData>): String
        abstract fun sort(home: String, books: List<BookData>): String
        abstract fun book(home: String, book: BookData, chapters: IntRange, next: String?): String
        abstract fun chapter(chapter: ChapterData): String

        fun paragraphs(text: String) = text.split("\n").joinToString("<br><br>") { "&nbsp;&nbsp;&nbsp;&nbsp;" + esc(it) }
        fun chapterUrl(home: String, book: BookData, index: Int) = "$home/book/${book.id}/${index + 1}.html"
    }

    /** 追书网: a mobile site in UTF-8, with links relative to the site. */
    private class MobileSite : Site("mangg.net", Charsets.UTF_8) {
        override fun page(body: String) =
            "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>追书网</title></head><body>$body</body></html>"

        override fun search(home: String, books: List<BookData>) = books.joinToString("", "<ul class=\"search-list\">", "</ul>") {
            "<li class=\"search-item\"><a class=\"cover\" href=\"/book/${it.id}/\"><img src=\"$home/cover/${it.id}.jpg\"></a>" +
                "<h3 class=\"name\"><a href=\"/book/${it.id}/\">${esc(it.name)}</a></h3><p class=\"intro\">${esc(it.desc)}</p>" +
                "<p class=\"info\">作者：${esc(it.author)}</p><p class=\"info\">最新：${esc(it.chapters.last().title)}</p>" +
                "<p class=\"info\">更新：${it.updateTime}</p><p class=\"info\">状态：${it.status}</p></li>"
        }

        override fun sort(home: String, books: List<BookData>) = books.joinToString("", "<ul class=\"sort-list\">", "</ul>") {
            "<li><img class=\"cover\" src=\"$home/cover/${it.id}.jpg\"><a class=\"name\" href=\"/book/${it.id}/\">${esc(it.name)}</a>" +
                "<p class=\"author\">作者：${esc(it.author)}</p><p class=\"update\">更新：${it.updateTime}</p>" +
                "<p class=\"intro\">简介：${esc(it.desc)}</p></li>"
        }

        override fun book(home: String, book: BookData, chapters: IntRange, next: String?) =
            "<div class=\"book\"><h1>${esc(book.name)}</h1><p class=\"update\">更新时间：${book.updateTime}</p>" +
                "<p class=\"newest\">最新章节：<a href=\"${chapterUrl(home, book, book.chapters.lastIndex)}\">${esc(book.chapters.last().title)}</a></p></div>" +
                chapters.joinToString("", "<ul class=\"chapter-list\">", "</ul>") {
                    "<li><a href=\"${chapterUrl(home, book, it)}\">${esc(book.chapters[it].title)}</a></li>"
                } + (next?.let { "<div class=\"page\"><a class=\"next\" href=\"/book/${book.id}/$it\">更多章节</a></div>" } ?: "")

        override fun chapter(chapter: ChapterData) =
            "<h1 class=\"title\">${esc(chapter.title)}</h1><div id=\"chaptercontent\">${paragraphs(chapter.text)}</div>"
    }

    /** 八一中文网: a desktop site in GBK, with absolute links. */
    private class DesktopSite : Site("zwdu.com", Charset.forName("GBK")) {
        override fun page(body: String) = "<!DOCTYPE html><html><head>" +
            "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=gbk\"><title>八一中文网</title></head><body>$body</body></html>"

        override fun search(home: String, books: List<BookData>) = books.joinToString("", "<div class=\"result-list\">", "</div>") {
            "<div class=\"result-item\"><div class=\"result-game-item-pic\"><a href=\"$home/book/${it.id}/\">" +
                "<img class=\"result-game-item-pic-link-img\" src=\"$home/cover/${it.id}.jpg\"></a></div>" +
                "<div class=\"result-game-item-detail\"><h3><a class=\"result-game-item-title-link\" href=\"$home/book/${it.id}/\">${esc(it.name)}</a></h3>" +
                "<p class=\"result-game-item-desc\">${esc(it.desc)}</p><div class=\"result-game-item-info\">" +
                "<p class=\"result-game-item-info-tag\"><span>作者：</span><span>${esc(it.author)}</span></p>" +
                "<p class=\"result-game-item-info-tag\"><span>更新时间：</span><span>${it.updateTime}</span></p>" +
                "<p class=\"result-game-item-info-tag\"><span>最新章节：</span><a href=\"${chapterUrl(home, it, it.chapters.lastIndex)}\">${esc(it.chapters.last().title)}</a></p>" +
                "</div></div></div>"
        }

        override fun sort(home: String, books: List<BookData>) = books.joinToString("", "<div id=\"hotcontent\">", "</div>") {
            "<div class=\"item\"><div class=\"image\"><a href=\"$home/book/${it.id}/\"><img src=\"$home/cover/${it.id}.jpg\"></a></div>" +
                "<dl><dt><span>${esc(it.author)}</span><a href=\"$home/book/${it.id}/\">${esc(it.name)}</a><em>更新：${it.updateTime}</em></dt>" +
                "<dd>${esc(it.desc)}</dd></dl></div>"
        }

        override fun book(home: String, book: BookData, chapters: IntRange, next: String?) =
            "<div id=\"info\"><h1>${esc(book.name)}</h1><p>作&nbsp;&nbsp;者：${esc(book.author)}</p>" +
                "<p class=\"time\">最后更新：${book.updateTime}</p>" +
                "<p class=\"newest\">最新章节：<a href=\"${chapterUrl(home, book, book.chapters.lastIndex)}\">${esc(book.chapters.last().title)}</a></p></div>" +
                chapters.joinToString("", "<div id=\"list\"><dl>", "</dl></div>") {
                    "<dd><a href=\"${chapterUrl(home, book, it)}\">${esc(book.chapters[it].title)}</a></dd>"
                } + (next?.let { "<div class=\"listpage\"><a class=\"nextpage\" href=\"$home/book/${book.id}/$it\">下一页</a></div>" } ?: "")

        override fun chapter(chapter: ChapterData) =
            "<div class=\"bookname\"><h1>${esc(chapter.title)}</h1></div><div id=\"content\">${paragraphs(chapter.text)}</div>"
    }
}

private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

/** Starts the stand-in: args[0] the port (0 or none: a free one), args[1] the data file. */
fun main(args: Array<String>) {
    val server = StandInServer(
        args.getOrNull(0)?.toInt() ?: 0,
        File(args.getOrNull(1) ?: DEFAULT_DATA)
    ).start()
    println("stand-in serving on ${server.address}")
}
