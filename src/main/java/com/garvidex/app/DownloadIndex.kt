/*
 * Stores records of downloaded files in private SharedPreferences as one JSON array string, newest
 * first. Each public method re-reads the whole array through load and works on a copy. Writes go
 * back through save. A record is keyed by its file name, and the list is capped at MAX_ENTRIES.
 */
package com.garvidex.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** persists download metadata */
class DownloadIndex(context: Context) {
  private val prefs: SharedPreferences =
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

  fun load(): List<DownloadIndexEntry> {
    // A missing key means nothing has been recorded yet. Malformed JSON is caught below and also
    // gives an empty list.
    val raw = prefs.getString(KEY_ENTRIES, null) ?: return emptyList()
    return try {
      val entries = mutableListOf<DownloadIndexEntry>()
      val array = JSONArray(raw)
      for (i in 0 until array.length()) {
        // optJSONObject skips slots that are not objects. Missing fields default to an empty
        // string, false or 0.
        array.optJSONObject(i)?.let { obj ->
          DownloadIndexEntry(
            pageUrl = obj.optString("pageUrl"),
            title = obj.optString("title"),
            fileName = obj.optString("fileName"),
            isAudio = obj.optBoolean("isAudio"),
            downloadedAt = obj.optLong("downloadedAt")
          )?.let(entries::add)
        }
      }
      // Records without a page URL or file name are dropped, the same rule that record enforces on
      // the way in.
      entries.filter { it.pageUrl.isNotEmpty() && it.fileName.isNotEmpty() }
    } catch (_: Exception) { emptyList() }
  }

  fun record(pageUrl: String, title: String, fileName: String, isAudio: Boolean) {
    if (pageUrl.isEmpty() || fileName.isEmpty()) return
    val entry = DownloadIndexEntry(pageUrl, title, fileName, isAudio, System.currentTimeMillis())
    // Any older record with the same file name is replaced. The new entry goes to the front, so
    // take keeps the newest: with 200 stored plus one new name, the oldest of the 201 is dropped.
    val list = load().filter { it.fileName != fileName }
    save((listOf(entry) + list).take(MAX_ENTRIES))
  }

  fun findByFileName(fileName: String): DownloadIndexEntry? {
    return load().firstOrNull { it.fileName == fileName }
  }

  fun removeByFileName(fileName: String) {
    save(load().filter { it.fileName != fileName })
  }

  private fun save(entries: List<DownloadIndexEntry>) {
    val array = JSONArray()
    for (e in entries) {
      array.put(JSONObject().apply {
        put("pageUrl", e.pageUrl)
        put("title", e.title)
        put("fileName", e.fileName)
        put("isAudio", e.isAudio)
        put("downloadedAt", e.downloadedAt)
      })
    }
    // apply writes to disk in the background, but the in-memory prefs change at once, so a load
    // right after this sees the new list.
    prefs.edit().putString(KEY_ENTRIES, array.toString()).apply()
  }

  companion object {
    private const val PREFS_NAME = "garvidex_download_index"
    private const val KEY_ENTRIES = "entries"
    const val MAX_ENTRIES = 200
  }
}
