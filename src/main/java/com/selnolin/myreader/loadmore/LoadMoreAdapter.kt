/*
 * Base RecyclerView adapter that appends one footer row after the subclass's data rows and draws
 * that footer according to loadState. Subclasses supply the item and footer holders, their binders
 * and the data count. The last position is the footer even when the data is empty. Setting
 * loadState rebinds every row through notifyDataSetChanged, and onBindViewHolder then picks the
 * footer binder for the current state.
 */
package com.selnolin.myreader.loadmore

import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

abstract class LoadMoreAdapter<I : RecyclerView.ViewHolder, F : RecyclerView.ViewHolder>() : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val LOADING = 1
        const val LOADING_COMPLETE = 2
        const val LOADING_END = 3
    }

    private val typeItem = 1
    private val typeFooter = 2

    var loadState = LOADING_COMPLETE
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    // One extra position for the load-more footer
    override fun getItemCount(): Int = getDataCount() + 1

    override fun getItemViewType(position: Int): Int {
        // Example: with 3 data rows itemCount is 4, so position 3 is the footer and positions 0 to
        // 2 are items.
        return if (position + 1 == itemCount) typeFooter else typeItem
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == typeFooter) {
            createFooterViewHolder(parent)
        } else {
            createItemViewHolder(parent)
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        val layoutManager = recyclerView.layoutManager
        // Only a GridLayoutManager already set when the adapter is attached gets this lookup;
        // other layout managers are left unchanged.
        if (layoutManager is GridLayoutManager) {
            // The footer spans the whole row in a grid
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return if (getItemViewType(position) == typeFooter) layoutManager.spanCount else 1
                }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == typeFooter) {
            when (loadState) {
                LOADING -> {
                    bindLoadingFooter(holder as F, position)
                }
                LOADING_COMPLETE -> {
                    bindLoadCompleteFooter(holder as F, position)
                }
                else -> {
                    bindLoadEndFooter(holder as F, position)
                }
            }
        } else {
            bindItemViewHolder(holder as I, position)
        }
    }


    abstract fun createItemViewHolder(parent: ViewGroup): I
    abstract fun createFooterViewHolder(parent: ViewGroup): F
    abstract fun bindItemViewHolder(holder: I, position: Int)

    abstract fun bindLoadingFooter(holder: F, position: Int)
    abstract fun bindLoadCompleteFooter(holder: F, position: Int)
    abstract fun bindLoadEndFooter(holder: F, position: Int)

    abstract fun getDataCount(): Int
}
