/*
 * Shows the details of a book passed in the launching intent and lets the user add it to the
 * shelf. On each start, the serialized BookInfo extra is read into currentBookInfo, then used to
 * fill the views: cover, name, author, shortened update time, newest chapter and description. If
 * the book is already shelved, the add button is disabled. Clicking add converts that same info
 * with BookConverter and sends it to Api.addBookToShelf in a main-dispatcher coroutine, switching
 * the button to its added state on success.
 */
package com.selnolin.myreader.activity

import android.os.Bundle
import android.text.TextUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.squareup.picasso.Picasso
import com.tencent.bugly.crashreport.CrashReport
import com.selnolin.booklibrary.model.Book
import com.selnolin.booklibrary.model.BookInfo
import com.selnolin.myreader.AppUtils
import com.selnolin.myreader.R
import com.selnolin.myreader.api.Api
import com.selnolin.myreader.util.BookConverter
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BookInfoActivity: BaseActivity() {
    companion object {
        /**
         * Intent key under which the caller must put a Serializable BookInfo.
         */
        const val EXTRA_BOOK_INFO = "bookInfo"
    }

    /**
     * Stays null when the extra is absent; every use goes through ?.let, so the screen stays
     * unfilled and the add click does nothing.
     */
    private var currentBookInfo: BookInfo? = null

    /**
     * Each view is resolved by findViewById on first access, so none may be touched before the
     * content view holding these ids is set.
     */
    private val backButton: ImageView by lazy { findViewById<ImageView>(R.id.book_info_top_navigation_bar_back) }
    private val titleText: TextView by lazy { findViewById<TextView>(R.id.top_navigation_bar_title) }
    private val iconImage: ImageView by lazy { findViewById<ImageView>(R.id.activity_book_info_icon) }
    private val nameText: TextView by lazy { findViewById<TextView>(R.id.activity_book_info_name) }
    private val authorText: TextView by lazy { findViewById<TextView>(R.id.activity_book_info_author) }
    private val updateTimeText: TextView by lazy { findViewById<TextView>(R.id.activity_book_info_update_time) }
    private val chapterName: TextView by lazy { findViewById<TextView>(R.id.activity_book_info_chapter_name) }
    private val descText: TextView by lazy { findViewById<TextView>(R.id.activity_book_info_desc) }
    private val addButton: LinearLayout by lazy { findViewById<LinearLayout>(R.id.activity_book_info_add) }
    private val addIcon: AppCompatImageView by lazy { findViewById<AppCompatImageView>(R.id.activity_book_info_add_icon) }
    private val addName: TextView by lazy { findViewById<TextView>(R.id.activity_book_info_add_name) }

    private fun loadBookInfo() {
        if (intent.hasExtra(EXTRA_BOOK_INFO)) {
            // Runs again on every onStart, re-reading the same intent extra each time.
            currentBookInfo = intent.getSerializableExtra(EXTRA_BOOK_INFO) as BookInfo?
        }
    }

    private fun addToShelf(book: Book) {
        // The flag is set before the request and stays true even if the call fails.
        book.isInShelf = true
        // Runs on the main dispatcher so the result branch can update the views directly.
        launch(Dispatchers.Main) {
            if (Api.addBookToShelf(book)) {
                addButton.isEnabled = false
                addIcon.setImageResource(R.drawable.ic_added)
                addName.setText(R.string.added_bookshelf)
            } else {
               AppUtils.showToast(this@BookInfoActivity, "error")
            }
        }
    }

    // Shortens a full or date-only timestamp to "MM-dd HH:mm"; returns the input as is if neither pattern parses.
    private fun formatDate(s: String?): String {
        if (s == null) {
            return ""
        }
        // One formatter instance is re-patterned for each attempt instead of building new ones.
        val sdf = DateFormat.getInstance() as SimpleDateFormat

        // The full pattern is tried first because parse reads only a leading match and ignores
        // trailing text. A date-only pattern would also accept a full timestamp and silently drop
        // its time.
        sdf.applyPattern("yyyy-MM-dd HH:mm:ss")
        var milli = try {
            sdf.parse(s)?.time
        } catch (e: ParseException) {
            null
        }
        if (milli != null) {
            sdf.applyPattern("MM-dd HH:mm")
            return sdf.format(milli)
        }

        // A date-only string parses here at midnight, so its output always ends in "00:00".
        sdf.applyPattern("yyyy-MM-dd")
        milli = try {
            sdf.parse(s)?.time
        } catch (e: ParseException) {
            null
        }
        if (milli != null) {
            sdf.applyPattern("MM-dd HH:mm")
            return sdf.format(milli)
        }

        // Empty or unparseable text comes back unchanged, so "" stays "".
        return s
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        backButton.setOnClickListener {
            finish()
        }
        addButton.setOnClickListener {
            currentBookInfo?.let {
                addToShelf(BookConverter.convert(it))
            }
        }
    }

    override fun onStart() {
        super.onStart()
        loadBookInfo()
        currentBookInfo?.let {
            try {
                Picasso.get().load(it.coverUrl)
                    .placeholder(R.drawable.ic_default_icon)
                    .error(R.drawable.ic_default_icon)
                    .into(this.iconImage)
            } catch (e: Exception) {
                // A failed image request is reported to Bugly rather than crashing, and the text
                // fields below still get filled.
                CrashReport.postCatchedException(e)
            }
            nameText.text = it.name
            authorText.text = it.author
            run {
                val updateTime = formatDate(it.updateTime)
                // An empty result, from a null or empty updateTime, leaves the view's layout text
                // in place.
                if (updateTime.isNotEmpty()) {
                    updateTimeText.text = String.format(getString(R.string.update_time), updateTime)
                }
            }
            chapterName.text = String.format(
                getString(R.string.newest_chapter),
                formatDate(it.newestChapterName)
            )
            // A fixed placeholder literal replaces a null or empty description.
            descText.text = if (TextUtils.isEmpty(it.desc)) "无" else it.desc

            // Mirrors the success state of addToShelf so a shelved book cannot be added again.
            if (it.isInShelf) {
                addButton.isEnabled = false
                addIcon.setImageResource(R.drawable.ic_added)
                addName.setText(R.string.added_bookshelf)
            }
        }
    }

    override fun getLayoutResId(): Int = R.layout.activity_book_info
}
