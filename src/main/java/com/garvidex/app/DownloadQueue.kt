/*
 * Keeps the download queue, with each item's status and progress, as a JSON array in private
 * SharedPreferences. Every public method holds one lock that all instances share. Each one does a
 * full load, modify and save cycle, so concurrent calls from any instances never interleave their
 * writes.
 * Items marked DONE stay stored until clearFinished or remove takes them out.
 */
package com.garvidex.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** persists the download queue to SharedPreferences */
class DownloadQueue(context: Context) {
  private val prefs: SharedPreferences =
    context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

  fun load(): List<QueueItem> = synchronized(LOCK) {
    val raw = prefs.getString(KEY_QUEUE, null) ?: return emptyList()
    // getJSONObject throws on any slot that is not an object, so one bad element empties the whole
    // result. DownloadIndex instead skips that element.
    return try {
      val array = JSONArray(raw)
      (0 until array.length()).map { fromJson(array.getJSONObject(it)) }
    } catch (_: Exception) { emptyList() }
  }

  fun enqueue(item: QueueItem): Boolean = synchronized(LOCK) {
    val current = load().toMutableList()
    // An id may be queued again once its earlier item is DONE. Only items that are not DONE count
    // toward MAX_ITEMS, so with 100 active items enqueue returns false even if some DONE items are
    // stored.
    if (current.any { it.id == item.id && it.status != QueueStatus.DONE }) return false
    val active = current.count { it.status != QueueStatus.DONE }
    if (active >= MAX_ITEMS) return false
    current.add(item)
    save(current)
    return true
  }

  fun update(id: String, transform: (QueueItem) -> QueueItem): Unit = synchronized(LOCK) {
    val current = load().toMutableList()
    // An unknown id is ignored silently, and only the last matching item, the one enqueued most
    // recently, is transformed.
    val index = current.indexOfLast { it.id == id }
    if (index < 0) return
    current[index] = transform(current[index])
    save(current)
  }

  fun remove(id: String) = synchronized(LOCK) {
    save(load().filter { it.id != id })
  }

  fun clearFinished() = synchronized(LOCK) {
    save(load().filter { it.status != QueueStatus.DONE })
  }

  private fun save(items: List<QueueItem>) {
    val array = JSONArray()
    for (item in items) array.put(toJson(item))
    prefs.edit().putString(KEY_QUEUE, array.toString()).apply()
  }

  private fun toJson(item: QueueItem): JSONObject = JSONObject().apply {
    put("id", item.id)
    put("pageUrl", item.pageUrl)
    put("title", item.title)
    put("quality", item.quality.name)
    put("fileName", item.fileName)
    put("subfolder", item.subfolder)
    put("status", item.status.name)
    put("bytesDownloaded", item.bytesDownloaded)
    put("totalBytes", item.totalBytes)
    put("batchId", item.batchId)
    // error is written only when it is non-null, and fromJson uses has("error") to restore null.
    if (item.error != null) put("error", item.error)
  }

  private fun fromJson(json: JSONObject): QueueItem {
    return QueueItem(
      id = json.optString("id"),
      pageUrl = json.optString("pageUrl"),
      title = json.optString("title"),
      quality = try {
        // An unknown or missing quality name falls back to BEST instead of failing the load.
        DownloadQuality.valueOf(json.optString("quality", "BEST"))
      } catch (_: IllegalArgumentException) { DownloadQuality.BEST },
      fileName = json.optString("fileName"),
      subfolder = json.optString("subfolder"),
      status = try {
        // Likewise, an unknown status name becomes QUEUED.
        QueueStatus.valueOf(json.optString("status", "QUEUED"))
      } catch (_: IllegalArgumentException) { QueueStatus.QUEUED },
      bytesDownloaded = json.optLong("bytesDownloaded"),
      totalBytes = json.optLong("totalBytes"),
      error = if (json.has("error")) json.optString("error") else null,
      batchId = json.optString("batchId", "")
    )
  }

  companion object {
    private const val PREFS_NAME = "garvidex_download_queue"
    private const val KEY_QUEUE = "queue"
    const val MAX_ITEMS = 100
    /** Every instance works on the same stored queue, so all of them take this one lock. */
    private val LOCK = Any()
  }
}
