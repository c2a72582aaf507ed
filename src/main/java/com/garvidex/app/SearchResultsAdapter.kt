/*
 * Feeds a RecyclerView of search results in three modes: plain results, results preceded by a
 * header row and pinned header items, or placeholder skeleton rows while loading. Each submit or
 * skeleton call replaces the relevant state and forces a full refresh. One offset rule maps
 * positions to items, and itemAt, getItemViewType and getItemCount must all follow it. Result rows
 * load thumbnails through the shared loader and cancel them on recycle. They also wire click and
 * D-pad handlers so focus steps row, download button, menu button. formatDuration turns seconds
 * into the clock-style text shown in each row's meta line.
 */
package com.garvidex.app

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class SearchResultsAdapter(
    private val onItemClick: (VideoItem) -> Unit,
    private val onMenuClick: (VideoItem, android.view.View) -> Unit,
    private val onDownloadClick: (VideoItem) -> Unit,
    private val thumbnailLoader: ThumbnailLoader
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View-type ids returned by getItemViewType and switched on in onCreateViewHolder.
     */
    companion object {
        private const val VIEW_TYPE_HEADER = 0
        private const val VIEW_TYPE_ITEM = 1
        private const val VIEW_TYPE_SKELETON = 2
    }

    /**
     * Regular results, placed after the header row and the headerItems.
     */
    private var items: List<VideoItem> = emptyList()
    private var headerText: String? = null
    private var headerItems: List<VideoItem> = emptyList()
    /**
     * A nonzero value means skeleton mode, which overrides the lists for both row count and view
     * type.
     */
    private var skeletonCount: Int = 0

    /**
     * Clears header and skeleton state so only newItems are shown.
     */
    fun submit(newItems: List<VideoItem>) {
        headerText = null
        headerItems = emptyList()
        skeletonCount = 0
        items = newItems
        notifyDataSetChanged()
    }

    /** Results with a pinned section header and extra items shown before them */
    fun submitWithHeader(header: String, headerItems: List<VideoItem>, newItems: List<VideoItem>) {
        headerText = header
        this.headerItems = headerItems
        skeletonCount = 0
        items = newItems
        notifyDataSetChanged()
    }

    /** Switch into skeleton/loading mode */
    fun showSkeletons(count: Int) {
        headerText = null
        headerItems = emptyList()
        items = emptyList()
        skeletonCount = count
        notifyDataSetChanged()
    }

    /** Leave skeleton mode */
    fun hideSkeletons() {
        // Skips the full refresh when skeleton mode is already off.
        if (skeletonCount == 0) return
        skeletonCount = 0
        notifyDataSetChanged()
    }

    /**
     * Example: with a header and 2 header items, position 0 is the header and gives null, 1 and 2
     * map to headerItems[0] and [1], and 3 maps to items[0]. Positions past the end give null
     * through getOrNull.
     */
    private fun itemAt(position: Int): VideoItem? {
        val offset = if (headerText != null) 1 else 0
        return when {
            position < offset -> null // header row
            position < offset + headerItems.size -> headerItems[position - offset]
            else -> items.getOrNull(position - offset - headerItems.size)
        }
    }

    /**
     * The skeleton check comes first because in skeleton mode every row must be a placeholder,
     * whatever the header state.
     */
    override fun getItemViewType(position: Int): Int = when {
        skeletonCount > 0 -> VIEW_TYPE_SKELETON
        headerText != null && position == 0 -> VIEW_TYPE_HEADER
        else -> VIEW_TYPE_ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_HEADER -> HeaderViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_section_header, parent, false)
            )
            VIEW_TYPE_SKELETON -> SkeletonViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_skeleton, parent, false)
            )
            else -> ResultViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_result, parent, false)
            )
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is ResultViewHolder) {
            // Cancels any pending thumbnail load so a reused view does not later receive the image
            // of its earlier item.
            thumbnailLoader.cancel(holder.thumbnail)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is SkeletonViewHolder -> return
            is HeaderViewHolder -> {
                holder.title.text = headerText
            }
            is ResultViewHolder -> {
                // A position with no item leaves the row unbound.
                val item = itemAt(position) ?: return
                thumbnailLoader.load(item.thumbnailUrl, holder.thumbnail)
                // The avatar shows the uploader's first letter upper-cased, or nothing when the
                // uploader name is empty.
                holder.avatar.text = item.uploader.firstOrNull()?.uppercaseChar()?.toString() ?: ""
                holder.title.text = item.title
                val durStr = formatDuration(item.durationSeconds)
                // Example: uploader Foo and 125 seconds give "Foo • 2:05". With no positive
                // duration only the uploader is shown.
                holder.meta.text = if (durStr.isEmpty()) item.uploader else "${item.uploader} • $durStr"

                // Listeners are reassigned on every bind so a recycled holder acts on its current
                // item rather than an earlier one.
                holder.itemView.setOnClickListener { onItemClick(item) }
                holder.downloadButton.setOnClickListener { onDownloadClick(item) }
                holder.menuButton.setOnClickListener { view -> onMenuClick(item, view) }

                // D-pad: right from row → focus download button
                holder.itemView.setOnKeyListener { _, keyCode, event ->
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.action == KeyEvent.ACTION_DOWN) {
                        holder.downloadButton.requestFocus()
                        true
                    } else false
                }
                // D-pad: download → right → menu, left → row
                holder.downloadButton.setOnKeyListener { _, keyCode, event ->
                    if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_RIGHT -> { holder.menuButton.requestFocus(); true }
                        KeyEvent.KEYCODE_DPAD_LEFT -> { holder.itemView.requestFocus(); true }
                        else -> false
                    }
                }
                // D-pad: menu → left → back to download
                holder.menuButton.setOnKeyListener { _, keyCode, event ->
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.action == KeyEvent.ACTION_DOWN) {
                        holder.downloadButton.requestFocus()
                        true
                    } else false
                }
            }
        }
    }

    override fun getItemCount(): Int {
        // In skeleton mode the row count is the placeholder count alone.
        if (skeletonCount > 0) return skeletonCount
        // Example: a header, 2 header items and 5 results give 8 rows.
        return items.size + headerItems.size + (if (headerText != null) 1 else 0)
    }

    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.sectionHeaderTitle)
    }

    /**
     * Placeholder row with no bound data; onBindViewHolder returns straight away for it.
     */
    class SkeletonViewHolder(view: View) : RecyclerView.ViewHolder(view)

    class ResultViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val thumbnail: ImageView = view.findViewById(R.id.resultThumbnail)
        val avatar: TextView = view.findViewById(R.id.resultAvatar)
        val title: TextView = view.findViewById(R.id.resultTitle)
        val meta: TextView = view.findViewById(R.id.resultMeta)
        val downloadButton: ImageButton = view.findViewById(R.id.rowDownloadButton)
        val menuButton: ImageButton = view.findViewById(R.id.rowMenuButton)
    }
}

fun formatDuration(totalSeconds: Long): String {
    // Zero or negative input yields an empty string, which the adapter treats as no duration.
    if (totalSeconds <= 0) return ""
    val h = totalSeconds / 3600
    val m = (totalSeconds % 3600) / 60
    val s = totalSeconds % 60
    // Example: 3725 gives 1:02:05. 65 gives 1:05, because the hours part is left out when it is
    // zero.
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
