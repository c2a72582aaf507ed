/*
 * Stores up to twenty video entries as one JSON array string under a single key in private shared
 * preferences. save writes the list, load rebuilds it while dropping entries with a blank url, and
 * clear removes the key so the next load returns an empty list.
 */
package com.garvidex.app

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists the Home list in shared preferences, keeping only entries with a URL on load.
 */
class HomeFeedCache(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun load(): List<VideoItem> {
        // When nothing has been stored yet, an empty list comes back without any parsing.
        val raw = prefs.getString(KEY_FEED, null) ?: return emptyList()
        return try {
            val array = JSONArray(raw)
            buildList(array.length()) {
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    add(
                        VideoItem(
                            title = obj.optString("title"),
                            uploader = obj.optString("uploader"),
                            durationSeconds = obj.optLong("duration"),
                            url = obj.optString("url"),
                            thumbnailUrl = obj.optString("thumb"),
                        )
                    )
                }
            }.filter { it.url.isNotBlank() }
        } catch (_: Exception) {
            // Malformed JSON or a non-object element ends up here, so a corrupt cache reads as
            // empty instead of throwing.
            emptyList()
        }
    }

    fun save(items: List<VideoItem>) {
        val array = JSONArray()
        // Only the first MAX_CACHED_ITEMS entries are written, so a list of 35 items stores 20.
        items.take(MAX_CACHED_ITEMS).forEach { item ->
            array.put(
                JSONObject().apply {
                    put("title", item.title)
                    put("uploader", item.uploader)
                    put("duration", item.durationSeconds)
                    put("url", item.url)
                    put("thumb", item.thumbnailUrl)
                }
            )
        }
        // The whole array replaces the previous value, and apply writes it asynchronously.
        prefs.edit().putString(KEY_FEED, array.toString()).apply()
    }

    fun clear() {
        prefs.edit().remove(KEY_FEED).apply()
    }

    companion object {
        private const val PREFS_NAME = "garvidex_home_feed_cache"
        private const val KEY_FEED = "cached_feed"
        const val MAX_CACHED_ITEMS = 20
    }
}
