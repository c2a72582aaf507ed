/*
 * Runs the main screen's switch between the home feed and a video player, and the player's speed,
 * lock, fullscreen and watch-history behaviour. Playback speed is held in two fields: customSpeed,
 * when set, overrides the preset chosen by currentSpeedIndex. isControllerLocked decides whether
 * fullscreen changes may change the screen orientation. While a video plays, a coroutine in
 * lifecycleScope saves the watch position every 15 seconds. closePlayer saves one last time, stops
 * that coroutine and playback, and only then clears the stream state and views.
 */
package com.garvidex.app

import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    internal lateinit var watchHistory: WatchHistory
    private lateinit var searchInput: EditText
    internal lateinit var playerSection: View
    internal lateinit var feedSection: ViewGroup

    internal lateinit var playerView: PlayerView
    private lateinit var playerScrollContent: View
    internal lateinit var videoTitle: TextView
    internal lateinit var videoMeta: TextView

    internal lateinit var playerManager: PlayerManager

    private lateinit var chipAll: TextView
    private lateinit var chipShorts: TextView
    private lateinit var chipMusic: TextView
    private lateinit var chipAction: TextView

    private lateinit var bottomNav: View

    /**
     * Null means no video is open, and saveWatchPosition then does nothing.
     */
    internal var currentStreams: StreamSet? = null

    // Historial: guardado periódico de posición
    private var historySaveJob: Job? = null

    internal var searchMode = false
    /**
     * Set to true only while showHome clears the search field in code.
     */
    private var suppressSuggestionRefresh = false

    // Caché del feed de inicio
    private var cachedFeedItems: List<VideoItem> = emptyList()

    // Thumbnail de la URL resuelta actualmente — se guarda en el historial.
    internal var currentThumbnailUrl: String = ""

    // Fullscreen
    private var isFullscreen = false
    private lateinit var playerFrame: View
    private lateinit var playerFullscreenButton: ImageButton
    private lateinit var playerLockButton: ImageButton
    private lateinit var playerSpeedButton: Button
    /**
     * Index into PLAYBACK_SPEEDS, used only while customSpeed is null.
     */
    private var currentSpeedIndex = 0
    private var isControllerLocked = false
    private var isTelevision = false
    /**
     * When not null, this dialog-chosen speed takes priority over the preset index.
     */
    private var customSpeed: Float? = null

    companion object {
        /**
         * Presets in ascending order; 1.0f sits at index 3, which resetPlaybackSpeed finds by
         * value.
         */
        private val PLAYBACK_SPEEDS = floatArrayOf(0.25f, 0.50f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f, 3.0f)
    }

    private fun updateSpeedButton() {
        val speed = customSpeed ?: PLAYBACK_SPEEDS[currentSpeedIndex]
        val label = formatSpeedLabel(speed)
        playerSpeedButton.text = label
    }

    /**
     * Whole speeds drop their decimals, so 2.0 gives "2×". Other speeds are formatted to two
     * places and then stripped of trailing zeros and the point, so 1.5 gives "1.50", then "1.5×",
     * and 0.25 stays "0.25×". String.format uses the default locale, so the decimal separator can
     * differ.
     */
    internal fun formatSpeedLabel(speed: Float): String {
        val rounded = speed.toInt()
        return if (speed == rounded.toFloat()) {
            "${rounded}×"
        } else {
            String.format("%.2f", speed).trimEnd('0').trimEnd('.') + "×"
        }
    }

    private fun resetPlaybackSpeed() {
        customSpeed = null
        // Resolves to index 3, so later preset steps start again from normal speed.
        currentSpeedIndex = PLAYBACK_SPEEDS.indexOfFirst { it == 1.0f }
        playerManager.setPlaybackSpeed(1.0f)
        // This can run before the views are bound, so the label is updated only once the button
        // exists.
        if (::playerSpeedButton.isInitialized) {
            updateSpeedButton()
        }
    }

    private fun showCustomSpeedDialog() {
        val currentSpeed = customSpeed ?: PLAYBACK_SPEEDS[currentSpeedIndex]

        val labelView = TextView(this).apply {
            text = formatSpeedLabel(currentSpeed)
            textSize = 20f
            setPadding(0, 0, 0, 16)
        }

        val seekBar = SeekBar(this).apply {
            // Progress 0..275 maps to 0.25..3.0 in steps of 0.01.
            max = 275 // 0.25→3.0 = 2.75 × 100
            // Converts a speed to a slider position, for example 1.5 × 100 − 25 = 125. coerceIn
            // keeps any stored speed within the bar.
            progress = ((currentSpeed * 100).toInt() - 25).coerceIn(0, max)
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar?, value: Int, fromUser: Boolean) {
                    // Only previews the label; nothing changes until OK is pressed.
                    labelView.text = formatSpeedLabel(value / 100f + 0.25f)
                }

                override fun onStartTrackingTouch(bar: SeekBar?) {}

                override fun onStopTrackingTouch(bar: SeekBar?) {}
            })
        }

        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val pad = 48
            setPadding(pad, 32, pad, 16)
            addView(labelView)
            addView(seekBar)
        }

        AlertDialog.Builder(this)
            .setTitle(R.string.speed_custom)
            .setMessage(R.string.speed_custom_hint)
            .setView(container)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val rawProgress = seekBar.progress  // 0-275
                // Inverse of the mapping above: progress 125 gives 1.25 + 0.25 = 1.5.
                val finalSpeed = (rawProgress / 100f) + 0.25f
                // Stored as customSpeed so that it overrides the preset index from now on.
                customSpeed = finalSpeed
                applyPlaybackSpeed()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun togglePlayerLock() {
        isControllerLocked = !isControllerLocked

        if (isControllerLocked) {
            if (!isTelevision) {
                // Freezes the current orientation while locked; skipped on television.
                requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LOCKED
            }
            // A timeout of 0 stops PlayerView from hiding the controller on its own, so it stays
            // on screen while locked.
            playerView.controllerShowTimeoutMs = 0
            playerView.showController()
            playerLockButton.setImageResource(R.drawable.ic_lock)
            playerLockButton.contentDescription = getString(R.string.player_unlock)
            Toast.makeText(this, R.string.player_locked, Toast.LENGTH_SHORT).show()
        } else {
            // On unlock, fullscreen goes back to sensor landscape and any other state goes back to
            // free rotation.
            requestedOrientation = if (isFullscreen && !isTelevision) {
                android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            } else {
                android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
            playerView.controllerShowTimeoutMs = 2000
            playerLockButton.setImageResource(R.drawable.ic_lock_open)
            playerLockButton.contentDescription = getString(R.string.player_lock)
            Toast.makeText(this, R.string.player_unlocked, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Same state reset as unlocking, but without a toast. It always frees orientation, because
     * closePlayer has already left fullscreen.
     */
    private fun clearPlayerLockQuietly() {
        if (!isControllerLocked) return
        isControllerLocked = false
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        playerView.controllerShowTimeoutMs = 2000
        if (::playerLockButton.isInitialized) {
            playerLockButton.setImageResource(R.drawable.ic_lock_open)
            playerLockButton.contentDescription = getString(R.string.player_lock)
        }
    }

    internal fun startHistorySaving() {
        // Cancels any earlier loop so that two loops never save at once.
        historySaveJob?.cancel()
        historySaveJob = lifecycleScope.launch {
            // The first save comes 15 s after start. The loop ends when the job is cancelled or
            // the lifecycle scope is destroyed.
            while (isActive) {
                delay(15_000)
                saveWatchPosition()
            }
        }
    }

    private fun stopHistorySaving() {
        historySaveJob?.cancel()
        historySaveJob = null
    }

    private fun saveWatchPosition() {
        val streams = currentStreams ?: return
        if (!isVideoLoaded()) return
        // Milliseconds are truncated to whole seconds, so 95 800 ms is stored as 95.
        val position = playerManager.player.currentPosition / 1000
        watchHistory.save(
            url = streams.pageUrl,
            title = streams.title,
            uploader = streams.uploader,
            thumbnailUrl = currentThumbnailUrl,
            durationSeconds = streams.durationSeconds,
            positionSeconds = position
        )
    }

    internal fun setFullscreen(fullscreen: Boolean) {
        isFullscreen = fullscreen
        if (fullscreen) {
            dismissQualitySheet()
            videoTitle.visibility = View.GONE
            videoMeta.visibility = View.GONE
            hideRelatedSection()
            playerScrollContent.visibility = View.GONE
            bottomNav.visibility = View.GONE
            val metrics = resources.displayMetrics
            val screenHeightDp = (metrics.heightPixels / metrics.density).toInt()
            // Player height is the screen height in dp minus 32, with a minimum of 220. A 411 dp
            // tall landscape screen gives 379 dp, which is then converted to pixels.
            playerFrame.layoutParams.height = dpToPx((screenHeightDp - 32).coerceAtLeast(220))
            playerFrame.requestLayout()
            playerFullscreenButton.setImageResource(R.drawable.ic_fullscreen_exit)
            // A locked controller keeps the orientation it froze, so no landscape request is made
            // here.
            if (!isTelevision && !isControllerLocked) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
            hideSystemBars()
        } else {
            playerFrame.layoutParams.height = dpToPx(220)
            playerFrame.requestLayout()
            videoTitle.visibility = View.VISIBLE
            videoMeta.visibility = View.VISIBLE
            showRelatedSectionIfAny()
            playerScrollContent.visibility = View.VISIBLE
            bottomNav.visibility = View.VISIBLE
            playerFullscreenButton.setImageResource(R.drawable.ic_fullscreen)
            // Same rule in reverse: orientation is freed only when not locked.
            if (!isControllerLocked) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
            showSystemBars()
        }
        playerView.showController()
    }

    /**
     * Truncates toward zero; 220 dp at density 2.75 gives 605 px.
     */
    private fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    private fun hideSystemBars() {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }

    private fun showSystemBars() {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.show(WindowInsetsCompat.Type.systemBars())
    }

    private fun selectChip(chip: TextView) {
        // Exactly one chip, the one passed in, gets the selected style; the other three are reset.
        listOf(chipAll, chipShorts, chipMusic, chipAction).forEach { c ->
            if (c == chip) {
                c.setBackgroundResource(R.drawable.chip_selected)
                c.setTextColor(ContextCompat.getColor(this, R.color.lt_surface))
            } else {
                c.setBackgroundResource(R.drawable.chip_unselected)
                c.setTextColor(ContextCompat.getColor(this, R.color.lt_text_primary))
            }
        }
    }

    private fun closePlayer() {
        // Leaves fullscreen first so that the frame height, the bars and the bottom navigation are
        // restored before the section is hidden.
        if (isFullscreen) setFullscreen(false)
        clearPlayerLockQuietly()
        dismissQualitySheet()
        hidePlayerPoster()
        hidePlayerError()
        hideEndScreen()
        hideRelatedSection()
        // Must come before currentStreams is cleared and playback stops, because the save reads
        // both the streams and the player position.
        saveWatchPosition()
        stopHistorySaving()
        playerManager.stopPlayback()
        currentStreams = null
        currentThumbnailUrl = ""
        // Restaurar botón de descarga
        playerView.findViewById<View>(R.id.playerDownloadButton)?.visibility = View.VISIBLE
        playerView.visibility = View.GONE
        videoTitle.text = ""
        videoMeta.text = ""
        playerSection.visibility = View.GONE
        setTopSectionHidden(false)
        feedSection.visibility = View.VISIBLE
        // On television, focus returns to the search field so D-pad navigation has a target.
        if (isTelevision) searchInput.requestFocus()
    }

    private fun showHome() {
        // Tears the player down only if a video is loaded; otherwise it goes straight to the feed.
        if (isVideoLoaded()) closePlayer()
        searchMode = false
        setTopSectionHidden(false)
        // The flag wraps only this programmatic clear of the field.
        suppressSuggestionRefresh = true
        searchInput.setText("")
        suppressSuggestionRefresh = false
        hideSuggestions()
        selectChip(chipAll)
        // Reuses the last loaded feed and loads it again only when the cache is empty.
        if (cachedFeedItems.isNotEmpty()) {
            showHomeFeed(cachedFeedItems)
        } else {
            loadHomeFeed()
        }
    }

}
