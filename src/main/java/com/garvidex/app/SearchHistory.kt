/*
 * Keeps recent search queries in private SharedPreferences as one newline-joined string. save
 * reads the current list through load, drops case-insensitive duplicates, puts the new query first
 * and writes the capped list back with an asynchronous apply.
 */
package com.garvidex.app

import android.content.Context
import android.content.SharedPreferences

class SearchHistory(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Returns up to [MAX_HISTORY] recent queries, newest first. */
    fun load(): List<String> {
        val raw = prefs.getString(KEY_RECENT, null) ?: return emptyList()
        // Blank segments are dropped, so an empty stored string yields an empty list.
        return raw.split('\n').filter { it.isNotBlank() }
    }

    /** Saves [query] to the front of the history list, deduplicating (case-insensitive). */
    fun save(query: String) {
        val trimmed = query.trim()
        if (trimmed.isEmpty()) return
        val current = load().filter { !it.equals(trimmed, ignoreCase = true) }
        // Example: with 10 entries stored, saving a new query keeps it plus the first 9, so the
        // oldest entry falls off.
        val updated = (listOf(trimmed) + current).take(MAX_HISTORY)
        prefs.edit().putString(KEY_RECENT, updated.joinToString("\n")).apply()
    }

    /** Clears all stored history. */
    fun clear() {
        prefs.edit().remove(KEY_RECENT).apply()
    }

    companion object {
        private const val PREFS_NAME = "garvidex_search_history"
        private const val KEY_RECENT = "recent_searches"
        const val MAX_HISTORY = 10
    }
}
