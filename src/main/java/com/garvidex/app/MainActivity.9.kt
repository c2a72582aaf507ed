/*
 * Lets the user queue a whole playlist for download and drives the search-suggestion dropdown and
 * voice input for the search box. For a playlist, it fetches the items, shows a single-choice
 * quality dialog, checks the estimated total size against free space, adds each video to a
 * persistent download queue and schedules a worker to drain it. Suggestions show saved history
 * when the input is empty, hide for URL-like input, and otherwise merge history matches with
 * remote suggestions after a debounce. suggestionJob is shared by refresh and hide, and each
 * cancels the previous lookup so a stale result cannot replace a newer one.
 */
package com.garvidex.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.speech.SpeechRecognizer
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.UUID

class MainActivity : AppCompatActivity() {

    private lateinit var repository: YoutubeRepository
    private lateinit var settings: AppSettings

    private lateinit var searchInput: EditText

    private lateinit var statusText: TextView

    private lateinit var suggestionsHeader: TextView
    private lateinit var clearHistory: TextView
    private lateinit var suggestionsHeaderRow: View
    /**
     * Pending debounced suggestion lookup; replaced on every refresh and cancelled on every hide.
     */
    private var suggestionJob: Job? = null
    /**
     * True only while pickSuggestion writes the chosen keyword into the input.
     */
    private var suppressSuggestionRefresh = false

    private var speechRecognizer: SpeechRecognizer? = null
    /**
     * Decides whether the voice button stops the current session instead of starting a new one.
     */
    private var listening = false

    // 추천 드롭다운(검색 히스토리 + YouTube 연관 검색어).
    private lateinit var searchHistory: SearchHistory
    private lateinit var suggestionsList: RecyclerView
    private lateinit var suggestionsAdapter: SuggestionAdapter

    /**
     * Runs in lifecycleScope, so the fetch and dialog are cancelled with the activity; the loading
     * status is cleared whatever the fetch returns.
     */
    private fun offerPlaylistDownload(playlistUrl: String) {
        lifecycleScope.launch {
            statusText.text = getString(R.string.status_loading)
            val result = repository.getPlaylistItems(playlistUrl)
            statusText.text = ""

            val items = result?.items
            // A null result and an empty playlist both end here with a toast and no dialog.
            if (items.isNullOrEmpty()) {
                Toast.makeText(this@MainActivity, R.string.playlist_empty, Toast.LENGTH_SHORT).show()
                return@launch
            }

            // Parallel to labels: index i of one must match index i of the other, so both lists
            // change together.
            val qualityOptions = listOf(
                DownloadQuality.DASH_1440,
                DownloadQuality.DASH_1080,
                DownloadQuality.BEST,
                DownloadQuality.P1080,
                DownloadQuality.P720,
                DownloadQuality.P480,
                DownloadQuality.P360,
                DownloadQuality.P144,
                DownloadQuality.AUDIO
            )
            val labels = arrayOf(
                "1440p · MP4",
                "1080p · MP4",
                getString(R.string.settings_quality_best),
                "1080p",
                "720p",
                "480p",
                "360p",
                "144p",
                getString(R.string.quality_audio)
            )
            // Preselects the last used quality, then the default; a quality not offered here, such
            // as DASH_2160, gives -1 and falls back to index 2 (BEST).
            val defaultIndex = qualityOptions.indexOf(settings.lastUsedQuality ?: settings.defaultQuality)
                .takeIf { it >= 0 } ?: 2

            var selected = defaultIndex
            val message = buildString {
                append(getString(R.string.playlist_download_message, items.size))
                // hasMore means the fetched list is only part of the playlist, so the message adds
                // the capped-batch note.
                if (result != null && result.hasMore) {
                    append("\n")
                    append(getString(R.string.playlist_batch_capped, 100))
                }
                append("\n")
                append(getString(R.string.playlist_batch_quality_note))
            }
            AlertDialog.Builder(this@MainActivity)
                .setTitle(R.string.playlist_download_title)
                .setMessage(message)
                .setSingleChoiceItems(labels, defaultIndex) { _, which -> selected = which }
                .setPositiveButton(R.string.playlist_download_title) { _, _ ->
                    val chosen = qualityOptions[selected]
                    // Remembered so the next playlist dialog preselects this choice.
                    settings.lastUsedQuality = chosen
                    enqueuePlaylist(items, chosen)
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

    private fun enqueuePlaylist(items: List<VideoItem>, quality: DownloadQuality) {
        val queue = DownloadQueue(this)
        val batchId = UUID.randomUUID().toString()
        // The space check is skipped when the estimate is 0, which happens when no item has a
        // known duration.
        val required = estimateQueueTotalBytes(items, quality)
        if (required > 0 && required > freeSpaceBytes()) {
            Toast.makeText(this, R.string.queue_not_enough_space, Toast.LENGTH_LONG).show()
            return
        }
        WorkManager.getInstance(this)
        var enqueued = 0
        var skipped = 0
        items.forEach { item ->
            val videoId = WatchHistory.extractVideoId(item.url).ifBlank { item.url }
            val added = queue.enqueue(
                QueueItem(
                    videoId,
                    item.url,
                    item.title,
                    quality,
                    QualitySelector.safeFileName(item.title),
                    settings.downloadSubfolder,
                    QueueStatus.QUEUED,
                    0L,
                    -1L,
                    null,
                    batchId
                )
            )
            // enqueue returns false for entries it declines; for example, 10 items with 3 declined
            // gives enqueued 7 and skipped 3.
            if (added) enqueued++ else skipped++
        }
        if (enqueued > 0) {
            // The drain worker is scheduled only when something new was added, with the Wi-Fi-only
            // setting passed through.
            DownloadWorker.enqueueDrainWork(this, settings.wifiOnlyDownloads)
        }
        if (enqueued > 0 || skipped > 0) {
            val msg = if (skipped > 0) {
                getString(R.string.playlist_batch_queued_skipped, enqueued, skipped)
            } else {
                getString(R.string.playlist_batch_queued, enqueued)
            }
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Estimates total bytes as bitrate × seconds / 8 per item; e.g. a 600-second 720p video gives
     * 2,500,000 × 600 / 8 = 187,500,000 bytes.
     */
    private fun estimateQueueTotalBytes(items: List<VideoItem>, quality: DownloadQuality): Long {
        val bitsPerSec = when (quality) {
            DownloadQuality.AUDIO -> 128_000L
            DownloadQuality.P144 -> 300_000L
            DownloadQuality.P360 -> 700_000L
            DownloadQuality.P480 -> 1_100_000L
            DownloadQuality.P720, DownloadQuality.BEST -> 2_500_000L
            DownloadQuality.P1080 -> 4_000_000L
            DownloadQuality.DASH_1080, DownloadQuality.DASH_WEBM_1080 -> 6_000_000L
            DownloadQuality.DASH_1440, DownloadQuality.DASH_WEBM_1440 -> 12_000_000L
            DownloadQuality.DASH_2160, DownloadQuality.DASH_WEBM_2160 -> 24_000_000L
        }
        // Items with a duration of zero or less add nothing, so they lower the estimate instead of
        // blocking the queue.
        return items.sumOf { item ->
            if (item.durationSeconds > 0) (bitsPerSec * item.durationSeconds) / 8 else 0L
        }
    }

    // ── 추천 드롭다운 ──────────────────────────────────────────────────────

    /** 빈 입력이면 히스토리, 텍스트면 디바운스 후 연관 검색어. URL 입력은 드롭다운을 숨김. */
    private fun refreshSuggestions() {
        val query = searchInput.text.toString().trim()
        // Cancelled first so that a lookup for older text cannot finish after this refresh.
        suggestionJob?.cancel()
        if (query.isEmpty()) {
            showSuggestions(searchHistory.load(), getString(R.string.recent_searches_header), showClear = true)
            return
        }
        // URL-like input hides the dropdown instead of suggesting keywords.
        if (normalizeToWatchUrl(query) != null) {   // URL 입력
            hideSuggestions()
            return
        }
        suggestionJob = lifecycleScope.launch {
            // Debounce: the text is read again after 300 ms, and the job quits if it changed or
            // was cleared.
            delay(300)
            val current = searchInput.text.toString().trim()
            if (current.isEmpty() || current != query) return@launch
            val remote = repository.suggestions(current)
            val localMatches = searchHistory.load().filter { it.startsWith(current, ignoreCase = true) }
            // History prefix matches come first, then remote ones not already present
            // (case-insensitive), capped at 8; typing "cat" with history ["cat videos"] and remote
            // ["Cat Videos", "cats"] gives ["cat videos", "cats"].
            val combined = (localMatches + remote.filterNot { r -> localMatches.any { it.equals(r, true) } }).take(8)
            showSuggestions(combined, getString(R.string.suggestions_header), showClear = false)
        }
    }

    private fun showSuggestions(items: List<String>, header: String, showClear: Boolean) {
        // An empty list hides the dropdown instead of showing a header with no rows.
        if (items.isEmpty()) {
            hideSuggestions()
            return
        }
        suggestionsHeader.text = header
        clearHistory.visibility = if (showClear) View.VISIBLE else View.GONE
        suggestionsHeaderRow.visibility = View.VISIBLE
        suggestionsAdapter.submit(items)
        suggestionsList.visibility = View.VISIBLE
    }

    private fun hideSuggestions() {
        // Cancelling here stops a late lookup from reopening the dropdown after it was hidden.
        suggestionJob?.cancel()
        suggestionsHeaderRow.visibility = View.GONE
        suggestionsList.visibility = View.GONE
    }

    /** 드롭다운 항목 선택 → 입력에 채우고 즉시 검색. 입력을 채우는 동안 추천 갱신을 일시 억제. */
    private fun pickSuggestion(keyword: String) {
        // Set only around setText and reset straight after, so it covers just the change this
        // method makes.
        suppressSuggestionRefresh = true
        searchInput.setText(keyword)
        searchInput.setSelection(keyword.length)
        suppressSuggestionRefresh = false
        hideSuggestions()
        // The search runs right away with the picked keyword.
        doSearch()
    }

    private fun onVoiceButtonClicked() {
        // Returns silently when the device offers no speech recognition.
        if (!SpeechRecognizer.isRecognitionAvailable(this)) return
        if (listening) {
            speechRecognizer?.stopListening()
            return
        }
        // The runtime microphone permission is checked only on API 23 and above; after requesting
        // it the method returns, so listening does not start in this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.RECORD_AUDIO),
                1002
            )
            return
        }
        startListening()
    }

}
