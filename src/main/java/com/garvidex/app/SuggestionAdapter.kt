/*
 * Feeds the search box's dropdown: one text row per suggestion (recent searches or completions),
 * and a tap on a row hands its text to the callback. submit replaces the whole list.
 */
package com.garvidex.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/** [onPick] receives the tapped suggestion exactly as it was shown. */
class SuggestionAdapter(
    private val onPick: (String) -> Unit
) : RecyclerView.Adapter<SuggestionAdapter.SuggestionViewHolder>() {

    private var items: List<String> = emptyList()

    /** Shows [newItems] in the given order, replacing what was shown before. */
    fun submit(newItems: List<String>) {
        items = newItems
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuggestionViewHolder =
        SuggestionViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_suggestion, parent, false)
        )

    override fun onBindViewHolder(holder: SuggestionViewHolder, position: Int) {
        val keyword = items[position]
        holder.text.text = keyword
        // Reassigned on every bind so a recycled row picks its current text, not an earlier one.
        holder.itemView.setOnClickListener { onPick(keyword) }
    }

    override fun getItemCount(): Int = items.size

    class SuggestionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.suggestionText)
    }
}
