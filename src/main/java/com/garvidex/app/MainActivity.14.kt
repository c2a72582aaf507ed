package com.garvidex.app

import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.speech.SpeechRecognizer
import androidx.appcompat.app.AppCompatActivity
import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.SubtitlesStream
import org.schabi.newpipe.extractor.stream.VideoStream

class MainActivity : AppCompatActivity() {
    private enum class SwipeGesture { NONE, VOLUME, BRIGHTNESS }

    private lateinit var playerManager: PlayerManager
    /**
     * Guards every use of playerManager, because reading a lateinit property before it is assigned
     * throws; onPause and onDestroy touch the player only when this is true.
     */
    private var playerReady = false

    private var isTelevision = false
    private var listening = false
    private var speechRecognizer: SpeechRecognizer? = null

    override fun onPause() {
        super.onPause()
        // Clearing the flag and cancelling before destroy stops recognition when the activity
        // leaves the foreground; nulling the field makes the safe call in onDestroy a no-op.
        listening = false
        speechRecognizer?.cancel()
        speechRecognizer?.destroy()
        speechRecognizer = null
        saveWatchPosition()

        // Leave the player alone while in picture-in-picture mode
        if (playerReady && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isInPictureInPictureMode)) {
            // Screen turned off while playing: hand the audio over to the background service
            if (!isTelevision && isScreenOff() && playerManager.player.isPlaying) {
                // Only reached off television, with the screen off and playback running; every
                // other case falls through to a plain pause.
                handOverAudioToService()
            } else {
                playerManager.pause()
            }
        }
    }

    private fun isScreenOff(): Boolean {
        val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager
        // If the power service is unavailable, pm is null and null == false is false, so the
        // screen counts as on and onPause pauses instead of handing over.
        return pm?.isInteractive == false
    }

    override fun onDestroy() {
        super.onDestroy()
        speechRecognizer?.destroy()
        speechRecognizer = null
        // Skipped when the player was never set up, so playerManager is never read uninitialised.
        if (playerReady) playerManager.release()
    }

    // Menu item id of the quality entry for a video height; anything else maps to the default entry
    private fun qualityMenuItemIdForHeight(height: Int): Int = when (height) {
        // For example, 720 gives 103, while an unlisted height such as 240 or 144 gives 101.
        360 -> 105
        480 -> 104
        720 -> 103
        1080 -> 102
        1440 -> 107
        2160 -> 108
        else -> 101
    }

    companion object

    private sealed interface PlaybackSource {
        /**
         * Single plays one URL; Merged pairs a separate video stream with an audio stream.
         */
        data class Single(val url: String) : PlaybackSource
        data class Merged(val video: VideoStream, val audio: AudioStream) : PlaybackSource
    }

    private sealed interface PlaybackQuality {
        data object Auto : PlaybackQuality
        data class Progressive(val height: Int) : PlaybackQuality
        data class Dash(val height: Int) : PlaybackQuality
        data object AudioOnly : PlaybackQuality
    }

    /**
     * The stream fields default to null and enabled defaults to true, so a caller passes only what
     * its option needs.
     */
    private data class QualityOption(
        val quality: DownloadQuality,
        val label: String,
        val sublabel: String,
        val sublabelPrefix: String,
        val estimatedSizeBytes: Long,
        val streamUrl: String?,
        val audioStream: AudioStream? = null,
        val subtitleStream: SubtitlesStream? = null,
        val dashVideo: VideoStream? = null,
        val dashAudio: AudioStream? = null,
        val secondStreamUrl: String? = null,
        val enabled: Boolean = true,
    )

}
