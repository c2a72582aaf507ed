/*
 * Stores recent playback positions as one JSON array string in private SharedPreferences. Every
 * change reads the whole list through load, edits it in memory and writes it back through saveAll.
 * This keeps the newest entry first and each pageUrl at most once. save decides whether a position
 * is worth keeping, and a position near the start or end removes the entry instead.
 */
package com.garvidex.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** Последние позиции просмотра; хранит до [MAX_ENTRIES] записей. */
class WatchHistory(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun load(): List<WatchHistoryEntry> {
        // When nothing has been stored yet, the history is empty rather than an error.
        val raw = prefs.getString(KEY_ENTRIES, null) ?: return emptyList()
        return try {
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { i ->
                val obj = array.optJSONObject(i) ?: return@mapNotNull null
                WatchHistoryEntry(
                    videoId = obj.optString("videoId"),
                    pageUrl = obj.optString("pageUrl"),
                    title = obj.optString("title"),
                    uploader = obj.optString("uploader"),
                    thumbnailUrl = obj.optString("thumbnailUrl"),
                    durationSeconds = obj.optLong("durationSeconds"),
                    positionSeconds = obj.optLong("positionSeconds"),
                    updatedAt = obj.optLong("updatedAt"),
                )
            }.filter { it.pageUrl.isNotEmpty() }
        } catch (_: Exception) {
            // Any parse failure, such as corrupted JSON, is treated as no history.
            emptyList()
        }
    }

    /**
     * Сохраняет последнюю позицию: выносит запись в начало, убирает дубликаты
     * и обрезает список до [MAX_ENTRIES]. Удаляет (фильтрует) запись, если позиция слишком
     * мала или слишком близка к концу видео.
     */
    fun save(
        pageUrl: String,
        title: String,
        uploader: String,
        thumbnailUrl: String,
        durationSeconds: Long,
        positionSeconds: Long,
    ) {
        // Entries are keyed by pageUrl, so an empty one can be neither stored nor matched.
        if (pageUrl.isEmpty()) return
        val current = load().toMutableList()

        // Example: with a duration of 600, a position below 5 or at 590 and above drops the entry.
        // A duration of 0 means unknown, so only the minimum applies.
        val shouldDrop = positionSeconds < MIN_SAVE_POSITION_SECONDS ||
            (durationSeconds > 0 && positionSeconds >= durationSeconds - END_MARGIN_SECONDS)

        if (shouldDrop) {
            saveAll(current.filter { it.pageUrl != pageUrl })
            return
        }

        val entry = WatchHistoryEntry(
            videoId = extractVideoId(pageUrl),
            pageUrl = pageUrl,
            title = title,
            uploader = uploader,
            thumbnailUrl = thumbnailUrl,
            durationSeconds = durationSeconds,
            positionSeconds = positionSeconds,
            updatedAt = System.currentTimeMillis(),
        )
        // Putting the new entry first and removing its old copy keeps the list in
        // most-recent-first order, and take then drops the oldest entries beyond the cap.
        val reordered = listOf(entry) + current.filter { it.pageUrl != pageUrl }
        saveAll(reordered.take(MAX_ENTRIES))
    }

    fun find(pageUrl: String): WatchHistoryEntry? = load().find { it.pageUrl == pageUrl }

    fun clear() {
        prefs.edit().remove(KEY_ENTRIES).apply()
    }

    private fun saveAll(entries: List<WatchHistoryEntry>) {
        val array = JSONArray()
        for (entry in entries) {
            array.put(JSONObject().apply {
                put("videoId", entry.videoId)
                put("pageUrl", entry.pageUrl)
                put("title", entry.title)
                put("uploader", entry.uploader)
                put("thumbnailUrl", entry.thumbnailUrl)
                put("durationSeconds", entry.durationSeconds)
                put("positionSeconds", entry.positionSeconds)
                put("updatedAt", entry.updatedAt)
            })
        }
        // Overwrites the whole array. apply writes to disk asynchronously, but the in-memory
        // preferences update at once, so a following load sees the change.
        prefs.edit().putString(KEY_ENTRIES, array.toString()).apply()
    }

    companion object {
        private const val PREFS_NAME = "garvidex_watch_history"
        private const val KEY_ENTRIES = "entries"
        const val MAX_ENTRIES = 50
        const val HISTORY_SAVE_INTERVAL_MS = 15_000L
        /** Не сохранять запись, если до конца видео не больше этого отступа. */
        const val END_MARGIN_SECONDS = 10L
        /** Не сохранять запись, если позиция меньше этого. */
        const val MIN_SAVE_POSITION_SECONDS = 5L
        const val MIN_RESUME_POSITION_SECONDS = 10L

        fun extractVideoId(pageUrl: String): String {
            // Only the text after the first v= is used. For ?v=abcdefghijk&t=30 this gives
            // abcdefghijk, and any result that is not exactly 11 characters long becomes empty.
            val raw = pageUrl.substringAfter("v=", "")
            if (raw.isEmpty()) return ""
            val cleaned = raw.substringBefore("&").substringBefore("?")
            return if (cleaned.length == 11) cleaned else ""
        }
    }
}
