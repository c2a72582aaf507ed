package com.garvidex.app

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.launch
import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.VideoStream

// This file shows part 10 of 14 of the MainActivity class. This part covers speech recognition,
// playback toggling and seeking, download gating, and starting downloads.
// Used here, declared in other parts:
//   private fun showDownloadQualitySheet(streams: StreamSet)
//   private fun doSearch()
//   private fun playRowAsMusic(item: VideoItem)
//   private fun hasLegacyStoragePermission(): Boolean
//   private fun requestLegacyStoragePermission()
class MainActivity : AppCompatActivity() {

    private lateinit var centerPlayPauseIcon: ImageView
    internal var currentStreams: StreamSet? = null
    internal var pendingDownloadIsAudio = false
    lateinit var playerManager: PlayerManager
    private lateinit var playerView: PlayerView
    internal lateinit var repository: YoutubeRepository
    private lateinit var searchInput: EditText
    private lateinit var seekBackLabel: TextView
    private lateinit var seekForwardLabel: TextView
    private lateinit var settings: AppSettings
    internal lateinit var statusText: TextView
    private var suppressSuggestionRefresh = false
    internal var pendingDownloadTitle = ""
    internal var pendingDownloadPageUrl = ""

    /**
     * Holds the recognizer from a successful start until the first result or error destroys it and
     * sets this back to null.
     */
    private var speechRecognizer: android.speech.SpeechRecognizer? = null
    /**
     * Becomes true only after startListening succeeds. The first result or error callback sets it
     * to false, so any later callback from the same session returns at once and does nothing.
     */
    private var listening: Boolean = false

    private fun startListening() {
        // A fresh recognizer is created for every attempt.
        val sr = try {
            android.speech.SpeechRecognizer.createSpeechRecognizer(this)
        } catch (_: Exception) {
            null
        }
        // The factory may return null or throw. Both cases end here with the error status, and no
        // listener or listening state is set up.
        if (sr == null) {
            statusText.text = getString(R.string.status_error)
            return
        }
        // Asks for free-form speech in the device's default locale, as a BCP 47 tag, and for a
        // single hypothesis. onResults reads only the first entry.
        val intent = Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL, android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE, java.util.Locale.getDefault().toLanguageTag())
            putExtra(android.speech.RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        }
        sr.setRecognitionListener(object : android.speech.RecognitionListener {
            override fun onReadyForSpeech(params: android.os.Bundle?) {
                statusText.text = getString(R.string.status_listening)
            }

            override fun onBeginningOfSpeech() = Unit

            override fun onRmsChanged(rmsdB: Float) = Unit

            override fun onBufferReceived(buffer: ByteArray?) = Unit

            override fun onEndOfSpeech() = Unit

            override fun onError(error: Int) {
                if (!listening) return
                listening = false
                // The recognizer is destroyed and cleared before the outcome is handled, so the
                // next startListening begins from a clean state.
                speechRecognizer?.destroy()
                speechRecognizer = null
                statusText.text = getString(R.string.status_error)
            }

            override fun onResults(results: android.os.Bundle?) {
                if (!listening) return
                listening = false
                speechRecognizer?.destroy()
                speechRecognizer = null
                val titles = results?.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION)
                // Takes the first hypothesis and trims it. A null bundle, a missing list or a
                // blank string all give an empty query, which shows the error status and skips the
                // search.
                val query = titles?.firstOrNull()?.trim().orEmpty()
                if (query.isEmpty()) {
                    statusText.text = getString(R.string.status_error)
                    return
                }
                // The flag is raised only while the recognized text is written into searchInput
                // and cleared again before doSearch runs. Anything that checks it during setText
                // can tell that the text came from voice input.
                suppressSuggestionRefresh = true
                searchInput.setText(query)
                // Moves the caret to the end of the inserted query, for example to position 5 for
                // "cats ".
                searchInput.setSelection(query.length)
                suppressSuggestionRefresh = false
                doSearch()
            }

            override fun onPartialResults(partialResults: android.os.Bundle?) = Unit

            override fun onEvent(eventType: Int, params: android.os.Bundle?) = Unit
        })
        // If startListening throws, the recognizer is destroyed and never stored, so listening
        // stays false and no callback from it will act.
        try {
            sr.startListening(intent)
        } catch (_: Exception) {
            sr.destroy()
            statusText.text = getString(R.string.status_error)
            return
        }
        speechRecognizer = sr
        listening = true
        statusText.text = getString(R.string.status_listening)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request code 1002 is handled here; other codes go only to super. An empty
        // grantResults, as after a cancelled dialog, counts as denied.
        if (requestCode == 1002) {
            if (grantResults.isNotEmpty() && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                startListening()
            } else {
                statusText.text = getString(R.string.status_voice_permission_denied)
            }
        }
    }

    /**
     * Decides from isPlaying at the moment of the call and returns the new intended state. That
     * matches the willPlay argument of showCenterPlayPauseIcon.
     */
    private fun togglePlayPause(): Boolean {
        val player = playerManager.player
        val shouldPlay = !player.isPlaying
        if (shouldPlay) {
            player.play()
        } else {
            player.pause()
        }
        return shouldPlay
    }

    private fun seekBy(deltaMs: Long, label: TextView) {
        val player = playerManager.player
        // Clamps only at zero. For example, position 3000 with delta -10000 gives -7000, which
        // becomes 0.
        val target = (player.currentPosition + deltaMs).coerceAtLeast(0L)
        player.seekTo(target)
        showSeekFeedback(label)
    }

    private fun showSeekFeedback(label: TextView) {
        // Cancelling the pending hide before posting again restarts the 700 ms timer. With
        // repeated taps, the label stays visible until 700 ms after the last one.
        playerView.removeCallbacks(hideSeekFeedbackRunnable)
        // Both labels are hidden first so that only the label for the latest direction shows.
        seekBackLabel.visibility = View.GONE
        seekForwardLabel.visibility = View.GONE
        label.visibility = View.VISIBLE
        playerView.postDelayed(hideSeekFeedbackRunnable, 700)
    }

    /**
     * Seek feedback and the center icon share this one runnable, and it hides all three views. A
     * seek 500 ms after a toggle therefore hides the icon at 1200 ms rather than 700 ms.
     */
    private val hideSeekFeedbackRunnable = Runnable {
        seekBackLabel.visibility = View.GONE
        seekForwardLabel.visibility = View.GONE
        centerPlayPauseIcon.visibility = View.GONE
    }

    private fun showCenterPlayPauseIcon(willPlay: Boolean) {
        // willPlay = new state after toggle: true means now playing -> show pause icon, false -> play icon
        centerPlayPauseIcon.setImageResource(if (willPlay) R.drawable.ic_pause else R.drawable.ic_play)
        centerPlayPauseIcon.visibility = View.VISIBLE
        playerView.removeCallbacks(hideSeekFeedbackRunnable)
        playerView.postDelayed(hideSeekFeedbackRunnable, 700)
    }

    private fun shareCurrentVideo() {
        // Without loaded streams there is nothing to share, so the call returns silently.
        val streams = currentStreams ?: return
        val shareText = "${streams.title}\n${streams.pageUrl}"
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, shareText)
        }
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_video)))
    }

    private fun downloadStreams(
        streams: StreamSet,
        quality: DownloadQuality,
        audioStream: AudioStream? = null,
        fileNameOverride: String? = null,
        subfolderOverride: String? = null
    ) {
        // Without storage permission, the method asks for it and reports the error status. It
        // returns before saving any state, so the user has to start the download again after
        // granting.
        if (!hasLegacyStoragePermission()) {
            requestLegacyStoragePermission()
            val msg = getString(R.string.status_error)
            statusText.text = msg
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            return
        }
        // Saves the chosen quality as the last used one and overwrites the pending title, page URL
        // and audio flag with this download's values. The audio flag is true only for
        // DownloadQuality.AUDIO.
        settings.lastUsedQuality = quality
        pendingDownloadTitle = streams.title
        pendingDownloadPageUrl = streams.pageUrl
        pendingDownloadIsAudio = (quality == DownloadQuality.AUDIO)
        // lifecycleScope cancels this coroutine when the activity is destroyed, which also stops
        // the suspend download it runs.
        lifecycleScope.launch {
            downloadStreamsSuspend(quality, audioStream, streams, this@MainActivity, fileNameOverride, subfolderOverride)
        }
    }

    private fun downloadDashStreams(
        streams: StreamSet,
        quality: DownloadQuality,
        video: VideoStream,
        audio: AudioStream,
        fileNameOverride: String? = null,
        subfolderOverride: String? = null
    ) {
        if (!hasLegacyStoragePermission()) {
            requestLegacyStoragePermission()
            val msg = getString(R.string.status_error)
            statusText.text = msg
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            return
        }
        settings.lastUsedQuality = quality
        pendingDownloadTitle = streams.title
        pendingDownloadPageUrl = streams.pageUrl
        // A DASH download always pairs a separate video stream with an audio stream, so it is
        // never marked as audio-only.
        pendingDownloadIsAudio = false
        // True only for the three DASH_WEBM qualities at 1080, 1440 and 2160. The value is passed
        // on to downloadDashStreamsSuspend.
        val supportsVp9Mp4 = (quality == DownloadQuality.DASH_WEBM_1080 || quality == DownloadQuality.DASH_WEBM_1440 || quality == DownloadQuality.DASH_WEBM_2160)
        lifecycleScope.launch {
            downloadDashStreamsSuspend(video, audio, this@MainActivity, streams, fileNameOverride, subfolderOverride, supportsVp9Mp4)
        }
    }

    /**
     * Gate reseau appliqué juste avant le declenchement d'un telechargement.
     * Retourne true si autorise, sinon feedback utilisateur et false.
     */
    fun checkDownloadGate(sizeBytes: Long): Boolean {
        // Passes the expected size and the current network type to the settings check. The result
        // is either allowed, blocked for Wi-Fi only, or blocked by a size limit.
        val gate = settings.checkDownload(sizeBytes, settings.currentNetworkType())
        when (gate) {
            is DownloadGate.Allowed -> return true
            DownloadGate.BlockedWifiOnly -> {
                val msg = getString(R.string.settings_download_blocked_wifi)
                statusText.text = msg
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            }
            is DownloadGate.BlockedSizeLimit -> {
                // Shows the limit in whole MiB by integer division. For example, 104857600 bytes
                // shows 100, and 1.5 MiB rounds down to 1.
                val msg = getString(R.string.settings_download_blocked_limit, gate.limitBytes / (1024L * 1024L))
                statusText.text = msg
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            }
        }
        // Both blocked branches reach this line after showing the status text and a long toast.
        return false
    }

    private fun downloadRowVideo(item: VideoItem) {
        lifecycleScope.launch {
            statusText.text = getString(R.string.status_loading)
            // Runs on the activity's main-thread scope. The loading status stays visible until the
            // stream is resolved or resolution fails.
            val streams = repository.resolveStream(item.url)
            if (streams == null) {
                statusText.text = getString(R.string.status_error)
                return@launch
            }
            // The status is cleared only on success, just before the quality sheet opens with the
            // resolved streams.
            statusText.text = ""
            showDownloadQualitySheet(streams)
        }
    }

    /** Contextual actions for regular results: Download video, Play as music. */
    private fun showRowMenu(item: VideoItem, anchor: View) {
        val menu = PopupMenu(this, anchor)
        // Item ids 1 and 2 are used only by the click listener below. The third argument of add
        // sets the display order, putting Download first.
        menu.menu.add(0, 1, 0, getString(R.string.download))
        menu.menu.add(0, 2, 1, getString(R.string.play_as_music))
        menu.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                // Returning true marks the click as handled. Any other id returns false and is
                // left to default handling.
                1 -> { downloadRowVideo(item); true }
                2 -> { playRowAsMusic(item); true }
                else -> false
            }
        }
        menu.show()
    }

}
