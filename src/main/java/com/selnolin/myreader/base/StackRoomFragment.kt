/*
 * Shows a pull-to-refresh list of books for one StorySort category. newInstance stores the
 * category in the arguments, readArguments restores it, and setupViews wires the RecyclerView and
 * the SwipeRefreshLayout. On the first onResume, loadData fetches books through BookApi into the
 * shared books list that StackRoomAdapter reads from. Later resumes run updateData, which only
 * recomputes each book's isInShelf flag against BookDao. Tapping a row opens BookInfoActivity with
 * that BookInfo.
 */
package com.selnolin.myreader.base

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import com.squareup.picasso.Picasso
import com.tencent.bugly.crashreport.CrashReport
import com.selnolin.booklibrary.api.BookApi
import com.selnolin.booklibrary.db.dao.BookDao
import com.selnolin.booklibrary.model.BookInfo
import com.selnolin.booklibrary.model.callback.BookCallback
import com.selnolin.booklibrary.sources.StorySort
import com.selnolin.myreader.AppUtils
import com.selnolin.myreader.R
import com.selnolin.myreader.activity.BookInfoActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class StackRoomFragment:BaseFragment() {
    companion object {
        /**
         * The category is stored under the key "storySort", the same key readArguments reads, so
         * the two must change together.
         */
        fun newInstance(storySort:StorySort):StackRoomFragment{
            val bundle= Bundle()
            bundle.putSerializable("storySort",storySort)
            return StackRoomFragment().apply{
                arguments= bundle
            }
        }
    }
    /**
     * Created on first use in setupViews; as an inner class it reads the fragment's books list
     * directly.
     */
    private val adapter by lazy {
        StackRoomAdapter()
    }
    private lateinit var rootView: View
    private lateinit var storySort: StorySort
    /**
     * The adapter's only backing list: getItemCount and onBindViewHolder index into it, so each
     * change must be followed by notifyDataSetChanged on the main thread.
     */
    private val books=ArrayList<BookInfo>()

    /**
     * Looked up on every access rather than cached; reading it before onCreateView assigns
     * rootView throws UninitializedPropertyAccessException.
     */
    private val recyclerView: RecyclerView
        get() = rootView.findViewById(R.id.fragment_stack_room_recycler)
    /**
     * Lets onResume tell the first resume, which does the full fetch, from later ones, which only
     * refresh the shelf flags.
     */
    private var isFirstLoad=true
    private val refreshView: SwipeRefreshLayout
        get() = rootView.findViewById(R.id.fragment_stack_room_refresh)



    private fun readArguments(){

        // With no arguments the category falls back to an empty StorySort, so storySort is
        // initialized once this returns and before onResume calls loadData.
        storySort=(arguments?.getSerializable("storySort")?: StorySort("",ArrayList())) as StorySort
    }

    private fun setupViews(){
        val context=context

        // Without an attached context the list gets no layout manager, adapter or divider, while
        // the refresh layout below is still configured.
        if (context != null) {
            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.adapter = adapter
            val divider = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
            ContextCompat.getDrawable(context, R.drawable.decoration_shape)?.let {
                divider.setDrawable(it)
            }
            recyclerView.addItemDecoration(divider)
        }
        // The spinner scales in and travels from 10 to 150 pixels below the top.
        refreshView.setProgressViewOffset(true, 10, 150)
        refreshView.setProgressBackgroundColorSchemeResource(R.color.backgroundColorDark)
        refreshView.setColorSchemeResources(R.color.fontColor2, R.color.fontColor3)
        // A pull runs the same fetch as the first load.
        refreshView.setOnRefreshListener { loadData() }
    }




    private fun loadData(){
        // The spinner is shown before the coroutine starts and is hidden only after the returned
        // list has been handled.
        refreshView.setRefreshing(true)
        launch(Dispatchers.Main) {
            // getStoryBooks both passes books to the callback and returns a list; the callback
            // appends to books, and the returned list is handled below.
            val result=BookApi.getStoryBooks(storySort,object: BookCallback{
                override fun onSuccess(result: ArrayList<BookInfo>) {
                    books.addAll(result)
                    adapter.notifyDataSetChanged()
                    Log.e("devtag","result:"+Gson().toJson(result))
                }

                override fun onError(msg: String) {
                    Log.e("devtag","msg:"+msg)
                }
            })

            // A non-empty return replaces the whole list; an empty return keeps the current rows,
            // so 20 rows on screen stay 20.
            if(!result.isEmpty()){
                books.clear()
                books.addAll(result)
                adapter.notifyDataSetChanged()
            }
            refreshView.setRefreshing(false)
        }
    }
    private fun updateData(){
        launch{
            // A book counts as in the shelf when some stored book has the same name and the same
            // author; the flag is written onto the BookInfo objects held in books.
            val localBooks= BookDao.getAllBooks()
            // 标记已在书架中的书
            books.forEach {readBook->
                readBook.isInShelf = localBooks.find{ localBook->
                   readBook.name==localBook.name&&readBook.author==localBook.author
                }!= null
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The views are looked up in rootView, which onCreateView has already assigned by this point.
        readArguments()
        setupViews()

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView=inflater.inflate(R.layout.fragment_stack_room,container,false)
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Only the first resume fetches from BookApi; returning to this screen later only
        // re-checks the shelf state of the books already loaded.
        if(isFirstLoad)
            loadData()
        else
            updateData()
        isFirstLoad=false
    }




    inner class StackRoomAdapter : RecyclerView.Adapter<StackRoomAdapter.BaseHolder>() {
        open inner class BaseHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
        // 列表项 书籍
        inner class BookHolder(itemView: View) : BaseHolder(itemView) {

            /**
             * Each view is found once per holder, on its first access, and then reused on every
             * rebind.
             */
            val iconImage: AppCompatImageView by lazy {
                itemView.findViewById<AppCompatImageView>(R.id.activity_stack_room_list_item_icon)
            }
            val titleText: TextView by lazy {
                itemView.findViewById<TextView>(R.id.activity_stack_room_list_item_title)
            }
            val infoText: TextView by lazy {
                itemView.findViewById<TextView>(R.id.activity_stack_room_list_item_other)
            }
            val descText: TextView by lazy {
                itemView.findViewById<TextView>(R.id.activity_stack_room_list_item_desc)
            }


        }

        // 列表项 广告
        inner class AdHolder(itemView: View) : BaseHolder(itemView) {
            val iconImage: ImageView by lazy {
                itemView.findViewById<AppCompatImageView>(R.id.search_list_item1_icon)
            }
            val titleText: TextView by lazy {
                itemView.findViewById<TextView>(R.id.search_list_item1_title)
            }
            val descText: TextView by lazy {
                itemView.findViewById<TextView>(R.id.search_list_item1_desc)
            }
            val sourceText:TextView by lazy {
                itemView.findViewById<TextView>(R.id.search_list_item1_source)
            }
        }

        override fun onBindViewHolder(holder: BaseHolder, position: Int) {
            // getItemViewType returns 0 for every position, so each row is bound as a book and the
            // cast to BookHolder matches the holder that onCreateViewHolder built.
            if(getItemViewType(position) == 0){
                val bookHolder = holder as BookHolder
                val item = books[position]


                // Picasso shows the default icon while the cover loads and when the load fails;
                // anything thrown while building the request is reported to Bugly instead of
                // failing the bind.
                try{
                    Picasso.get().load(item.coverUrl)
                        .placeholder(R.drawable.ic_default_icon)
                        .error(R.drawable.ic_default_icon)
                        .into(bookHolder.iconImage)
                }catch (e:Exception){
                    CrashReport.postCatchedException(e)
                }
                bookHolder.titleText.text=item.name
                bookHolder.infoText.text=item.author
                bookHolder.descText.text=item.desc
                holder.itemView.setOnClickListener {
                    // The application context is not an activity, so FLAG_ACTIVITY_NEW_TASK is
                    // required to start BookInfoActivity from it; the clicked BookInfo travels as
                    // the EXTRA_BOOK_INFO extra.
                    val intent = Intent(AppUtils.getAppContext(), BookInfoActivity::class.java)
                    intent.putExtra(BookInfoActivity.EXTRA_BOOK_INFO,
                       item
                    )
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    AppUtils.getAppContext().startActivity(intent)
                }

            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseHolder {
            // View type 0 inflates the book row; any other type inflates the ad row layout.
            if (viewType == 0) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.activity_stack_room_list_item, parent, false)
                return BookHolder(view)
            } else {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.activity_ad_list_item, parent, false)
                return AdHolder(view)
            }
        }

        override fun getItemCount(): Int {
            return books.size
        }
        override fun getItemViewType(position: Int): Int {
            return 0
        }
    }

}
