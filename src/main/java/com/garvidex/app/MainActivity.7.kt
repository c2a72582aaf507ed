/*
 * Drives the app's main screen: loading category searches, opening external apps or web pages, the
 * account-style menu, showing and hiding the search chrome, bottom-tab tinting and the download
 * quality sheet. The flags topSectionHidden, searchMode and suppressSuggestionRefresh are shared
 * state that the visibility and search methods read and set, so their order of updates matters. A
 * StreamSet kept in currentStreams feeds the quality sheet. The sheet turns options from
 * qualitySheetOptions into rows, and a tap sends the chosen folder and name to downloadAudio,
 * downloadSubtitle or downloadVideo. The lateinit views and helpers must be assigned before any of
 * these methods run, or they throw.
 */
package com.garvidex.app

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    companion object

    private lateinit var repository: YoutubeRepository
    private lateinit var watchHistory: WatchHistory

    private lateinit var statusText: TextView
    private lateinit var loadingBar: ProgressBar
    private lateinit var feedSection: ViewGroup
    private lateinit var resultsAdapter: SearchResultsAdapter
    private lateinit var searchInput: EditText

    /**
     * Holds the stream set for the loaded video; when it is null, the no-argument
     * showDownloadQualitySheet returns without doing anything.
     */
    internal var currentStreams: StreamSet? = null
    private var qualitySheetDialog: BottomSheetDialog? = null
    /**
     * While true, the chips and shortcuts rows stay hidden even when the top section is shown.
     */
    private var searchMode = false

    private lateinit var settings: AppSettings
    private lateinit var topSearchRow: View
    private lateinit var chipsScroll: View
    private lateinit var shortcutsRow: View
    private lateinit var bottomTabLabels: List<TextView>
    private lateinit var bottomTabIcons: List<ImageView>
    private lateinit var emptyWatermark: TextView
    private var topSectionHidden = false
    /**
     * Raised only around programmatic setText calls, so a text change made by code can be told
     * apart from one the user typed.
     */
    private var suppressSuggestionRefresh = false
    /**
     * Kept so the home feed can be rebuilt after watch history is cleared, without fetching it
     * again.
     */
    private var cachedFeedItems: List<VideoItem> = emptyList()

    /**
     * Closes any open player and leaves search mode before highlighting the chip. It then writes
     * the query into the search box with the cursor at the end and starts the search in the
     * activity's lifecycle scope, so the search is cancelled if the activity is destroyed.
     */
    private fun loadCategory(query: String, chip: TextView) {
        if (isVideoLoaded()) closePlayer()
        searchMode = false
        setTopSectionHidden(false)
        selectChip(chip)
        suppressSuggestionRefresh = true
        searchInput.setText(query)
        searchInput.setSelection(query.length)
        suppressSuggestionRefresh = false
        hideSuggestions()
        lifecycleScope.launch { repository.search(query) }
    }

    /**
     * Tries each package in the given order and starts the first one that has a launch intent.
     * Packages that aren't installed give a null intent and are skipped. If none can be started, a
     * toast is shown and the web URL opens in a browser instead.
     */
    private fun openService(webUrl: String, vararg packages: String) {
        for (pkg in packages) {
            val launch = packageManager.getLaunchIntentForPackage(pkg) ?: continue
            try {
                startActivity(launch)
                return
            } catch (_: ActivityNotFoundException) {
                // Fall through to the next candidate or browser.
            }
        }
        Toast.makeText(this, R.string.opening_in_browser, Toast.LENGTH_SHORT).show()
        openWeb(webUrl)
    }

    /**
     * If no app can handle the VIEW intent, the error is shown in the status line rather than
     * crashing.
     */
    private fun openWeb(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
            statusText.text = getString(R.string.status_error)
        }
    }

    /**
     * The names and urls arrays are matched by position, so the tapped index picks the URL at the
     * same index; both arrays must keep the same length and order.
     */
    private fun showSitesDialog() {
        val names = arrayOf("Google", "TikTok", "Dailymotion", "Vimeo")
        val urls = arrayOf(
            "https://www.google.com",
            "https://www.tiktok.com",
            "https://www.dailymotion.com",
            "https://vimeo.com"
        )
        AlertDialog.Builder(this)
            .setTitle(R.string.sites_title)
            .setItems(names) { _, which -> openWeb(urls[which]) }
            .setNegativeButton(R.string.me_close, null)
            .show()
    }

    /**
     * Builds the menu from resource strings and adds the clear-history and stop-audio entries only
     * when they apply. A tap is resolved by comparing the item's text with the same getString
     * results, so if two of these strings had the same text, the first matching branch would win.
     */
    private fun showMeDialog() {
        val versionLabel = getString(
            R.string.me_version_format,
            "1.13.12",
            26
        )
        val items = mutableListOf(
            getString(R.string.me_settings),
            getString(R.string.me_check_updates),
            getString(R.string.me_visit_site)
        )
        if (watchHistory.load().isNotEmpty()) {
            items.add(getString(R.string.history_clear))
        }
        if (PlaybackService.isPlaying) {
            items.add(getString(R.string.stop_background_audio))
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setMessage(versionLabel)
            .setItems(items.toTypedArray()) { _, which ->
                when (items[which]) {
                    getString(R.string.me_settings) -> openSettings()
                    getString(R.string.me_check_updates) -> {
                        (application as GarviDexApp).updateManager.checkNow()
                        statusText.text = getString(R.string.me_checking)
                    }
                    getString(R.string.me_visit_site) -> openWeb("https://project-home.example")
                    getString(R.string.history_clear) -> {
                        watchHistory.clear()
                        showHomeFeed(cachedFeedItems)
                        Toast.makeText(this, R.string.history_cleared, Toast.LENGTH_SHORT).show()
                    }
                    getString(R.string.stop_background_audio) -> stopBackgroundAudio()
                }
            }
            .setNegativeButton(R.string.me_close, null)
            .show()
    }

    private fun openSettings() {
        startActivity(Intent(this, SettingsActivity::class.java))
    }

    private fun openDownloadsFolder() {
        try {
            startActivity(Intent(DownloadManager.ACTION_VIEW_DOWNLOADS))
        } catch (_: ActivityNotFoundException) {
            statusText.text = getString(R.string.status_no_file_manager)
        }
    }

    /**
     * Does nothing if the state isn't changing. When hiding, it first drops focus, suggestions and
     * the keyboard. If the keyboard is still open with the input focused, it returns without
     * recording the change, so a later call can try again. The chips and shortcuts only reappear
     * when searchMode is also off.
     */
    private fun setTopSectionHidden(hidden: Boolean) {
        if (hidden == topSectionHidden) return
        if (hidden) {
            searchInput.clearFocus()
            hideSuggestions()
            hideKeyboard()
        }
        if (hidden && isKeyboardOpen() && searchInput.hasFocus()) return
        topSectionHidden = hidden
        topSearchRow.visibility = if (hidden) View.GONE else View.VISIBLE
        chipsScroll.visibility = if (hidden || searchMode) View.GONE else View.VISIBLE
        shortcutsRow.visibility = if (hidden || searchMode) View.GONE else View.VISIBLE
    }

    /**
     * Animates the chips and shortcuts rows inside feedSection, using a delayed transition started
     * before the visibility change. It leaves topSearchRow and topSectionHidden unchanged.
     */
    internal fun setSearchChromeHidden(hidden: Boolean) {
        TransitionManager.beginDelayedTransition(feedSection, AutoTransition())
        chipsScroll.visibility = if (hidden) View.GONE else View.VISIBLE
        shortcutsRow.visibility = if (hidden) View.GONE else View.VISIBLE
    }

    /**
     * The watermark shows only when the feed is visible, no loading bar is showing and the adapter
     * has no items; any one of these being false hides it.
     */
    internal fun updateEmptyWatermark() {
        val feedVisible = feedSection.visibility == View.VISIBLE
        val showWatermark = feedVisible &&
            !loadingBar.isVisible &&
            resultsAdapter.itemCount == 0
        emptyWatermark.visibility = if (showWatermark) View.VISIBLE else View.GONE
    }

    /**
     * Returns false when the decor view has no root insets yet, for example before it is attached
     * to the window.
     */
    private fun isKeyboardOpen(): Boolean {
        val insets = ViewCompat.getRootWindowInsets(window.decorView) ?: return false
        return insets.isVisible(WindowInsetsCompat.Type.ime())
    }

    private fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(searchInput.windowToken, 0)
    }

    /**
     * Assumes bottomTabLabels and bottomTabIcons have the same length and order. An index outside
     * their range leaves every tab in the inactive color.
     */
    private fun selectBottomTab(index: Int) {
        val red = ContextCompat.getColor(this, R.color.lt_red)
        val inactive = ContextCompat.getColor(this, R.color.lt_text_primary)
        for (i in bottomTabLabels.indices) {
            val color = if (i == index) red else inactive
            bottomTabLabels[i].setTextColor(color)
            bottomTabIcons[i].imageTintList = ColorStateList.valueOf(color)
        }
    }

    /**
     * Uses integer division, so the size is truncated. For example, 5,500,000 bytes gives 5 in the
     * MB format, 1,048,575 bytes gives 1023 in the KB format, and zero or negative sizes give an
     * empty string.
     */
    private fun formatEstimatedSize(sizeBytes: Long): String {
        if (sizeBytes <= 0L) return ""
        return if (sizeBytes >= 1024L * 1024L) {
            getString(R.string.download_size_mb, sizeBytes / (1024L * 1024L))
        } else {
            getString(R.string.download_size_kb, sizeBytes / 1024L)
        }
    }

    private fun showDownloadQualitySheet() {
        val streams = currentStreams ?: return
        showDownloadQualitySheet(streams)
    }

    /**
     * If there are no options, a failure toast is shown and no sheet opens. Otherwise any tracked
     * sheet is dismissed first, then a new one is built and stored in qualitySheetDialog.
     */
    private fun showDownloadQualitySheet(streams: StreamSet) {
        val options = qualitySheetOptions(streams)
        if (options.isEmpty()) {
            Toast.makeText(this, R.string.status_download_failed, Toast.LENGTH_SHORT).show()
            return
        }
        dismissQualitySheet()
        val dialog = BottomSheetDialog(this)
        val sheet = layoutInflater.inflate(R.layout.download_quality_sheet, null)
        val optionsContainer = sheet.findViewById<LinearLayout>(R.id.qualitySheetOptions)
        val renameField = sheet.findViewById<EditText>(R.id.qualitySheetRename)
        renameField.setText(QualitySelector.safeFileName(streams.title))
        val folderValues = listOf(
            "LittleTube",
            "Videos",
            ""
        )
        val folderLabels = listOf(
            getString(R.string.settings_folder_garvidex),
            getString(R.string.settings_folder_videos),
            getString(R.string.settings_folder_none)
        )
        val folderSpinner = sheet.findViewById<Spinner>(R.id.qualitySheetFolder)
        folderSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            folderLabels
        ).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        // If the saved subfolder is not one of folderValues, indexOf returns -1 and the spinner
        // falls back to the first entry.
        folderSpinner.setSelection(folderValues.indexOf(settings.downloadSubfolder).takeIf { it >= 0 } ?: 0)
        sheet.findViewById<TextView>(R.id.qualitySheetFreeSpace).text =
            getString(R.string.sheet_free_space, formatBytes(freeSpaceBytes()))
        // Preselection uses the last quality the user picked, or the default quality if none has
        // been saved yet.
        val lastUsed = settings.lastUsedQuality ?: settings.defaultQuality
        val videoSelection = QualitySelector.selectVideo(streams.videoStreams, lastUsed)
        // Each option is paired with its sublabel view and passed to probeExactSizes after the
        // sheet is shown.
        val rows = mutableListOf<Pair<QualityOption, TextView>>()
        for (opt in options) {
            val row = layoutInflater.inflate(R.layout.download_quality_row, optionsContainer, false)
            val label = row.findViewById<TextView>(R.id.qualityRowLabel)
            val sublabel = row.findViewById<TextView>(R.id.qualityRowSublabel)
            val check = row.findViewById<ImageView>(R.id.qualityRowCheck)
            label.text = opt.label
            sublabel.text = opt.sublabel
            sublabel.visibility = if (opt.sublabel.isEmpty()) View.GONE else View.VISIBLE
            row.isEnabled = opt.enabled
            // Disabled rows are dimmed to half opacity and their clicks are ignored by the
            // listener below.
            row.alpha = if (opt.enabled) 1f else 0.5f
            // Mark the video row matching the preselected stream.
            val isSelected = opt.enabled &&
                opt.quality != DownloadQuality.AUDIO &&
                opt.subtitleStream == null &&
                videoSelection?.stream?.url == opt.streamUrl
            check.visibility = if (isSelected) View.VISIBLE else View.GONE
            row.setOnClickListener {
                if (!opt.enabled) return@setOnClickListener
                // The folder is read at tap time; an invalid spinner position falls back to the
                // first folder value.
                val selectedFolder = folderValues.getOrNull(folderSpinner.selectedItemPosition)
                    ?: folderValues[0]
                val selectedName = renameField.text?.toString().orEmpty()
                // Audio is checked first, then a subtitle stream. Any other option downloads video
                // only when it carries a quality, so an option with a null quality and no subtitle
                // starts nothing.
                when {
                    opt.quality == DownloadQuality.AUDIO -> downloadAudio(
                        streams,
                        subfolder = selectedFolder,
                        displayName = selectedName
                    )
                    opt.subtitleStream != null -> downloadSubtitle(
                        streams,
                        opt.subtitleStream,
                        subfolder = selectedFolder,
                        displayName = selectedName
                    )
                    else -> opt.quality?.let { quality ->
                        downloadVideo(
                            streams,
                            videoStream = opt.stream,
                            quality = quality,
                            subfolder = selectedFolder,
                            displayName = selectedName
                        )
                    }
                }
                // A quality is saved only when the option has one. Otherwise the listener returns
                // here, before dismiss, and the sheet stays open.
                settings.lastUsedQuality = opt.quality ?: return@setOnClickListener
                dialog.dismiss()
            }
            optionsContainer.addView(row)
            rows.add(opt to sublabel)
        }
        dialog.setContentView(sheet)
        // The field is cleared only if it still points to this dialog, so a late dismissal of an
        // older sheet can't clear a newer one.
        dialog.setOnDismissListener { if (qualitySheetDialog === dialog) qualitySheetDialog = null }
        qualitySheetDialog = dialog
        dialog.show()
        probeExactSizes(dialog, rows)
    }
}
