/*
 * Runs audio-only playback as a foreground media-session service. onStartCommand posts a
 * notification, then loads the URL from the intent extras at the given position and plays it. A
 * single ExoPlayer, built in onCreate with video disabled, backs a MediaSession that controllers
 * obtain through onGetSession. Playing state, title and a position sampled every two seconds are
 * published in companion fields that other code can read without binding, while only the service
 * writes them. onDestroy releases the session before the player and resets those fields.
 */
package com.garvidex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.core.app.NotificationCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

class PlaybackService : MediaSessionService() {

    companion object {
        const val EXTRA_AUDIO_URL = "audio_url"
        const val EXTRA_TITLE = "title"
        const val EXTRA_PAGE_URL = "page_url"
        const val EXTRA_POSITION_MS = "position_ms"
        const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "garvidex_playback"

        /**
         * Volatile so that reads from other threads see the latest write.
         */
        @Volatile
        var isPlaying: Boolean = false
            private set

        @Volatile
        var currentTitle: String = ""
            private set

        @Volatile
        var currentPositionMs: Long = 0L
            private set
    }

    private var mediaSession: MediaSession? = null
    private var player: ExoPlayer? = null

    /**
     * Mirrors the player's playing state into the companion flag and stops the service once
     * playback ends.
     */
    private val playbackListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            // isPlaying is cleared before stopSelf so readers do not see a stale true.
            if (playbackState == Player.STATE_ENDED) {
                isPlaying = false
                stopSelf()
            }
        }

        override fun onIsPlayingChanged(playing: Boolean) {
            isPlaying = playing
        }
    }

    private val positionHandler = Handler(Looper.getMainLooper())
    /**
     * Samples the position and reposts itself every 2,000 ms, so currentPositionMs can lag by up
     * to two seconds. The loop runs from onCreate until onDestroy removes it.
     */
    private val positionReporter = object : Runnable {
        override fun run() {
            currentPositionMs = player?.currentPosition ?: 0L
            positionHandler.postDelayed(this, 2_000L)
        }
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()

        // With the video renderer disabled, video tracks are never decoded, so only audio plays
        // even from a URL that carries video.
        val trackSelector = DefaultTrackSelector(this).apply {
            setParameters(
                buildUponParameters()
                    .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true)
            )
        }
        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        // WAKE_MODE_LOCAL holds a CPU wake lock while playing, so audio continues with the screen
        // off.
        val exoPlayer = PlayerManager.createPlayer(this, okHttpClient, trackSelector).apply {
            setWakeMode(C.WAKE_MODE_LOCAL)
            addListener(playbackListener)
        }
        player = exoPlayer
        mediaSession = MediaSession.Builder(this, exoPlayer).build()
        // The first position sample arrives two seconds after creation.
        positionHandler.postDelayed(positionReporter, 2_000L)
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? =
        mediaSession

    /**
     * Every start command calls startForeground before any loading, so the service becomes
     * foreground even when the intent has no URL.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(
            NOTIFICATION_ID,
            buildPlaceholderNotification(intent)
        )
        val url = intent?.getStringExtra(EXTRA_AUDIO_URL)
        val title = intent?.getStringExtra(EXTRA_TITLE).orEmpty()
        // A missing or blank URL leaves the current item and the published title untouched.
        if (!url.isNullOrBlank()) {
            currentTitle = title
            // The requested position is published at once, so readers see it before the first
            // sample. For example, 90000 shows as 90 s immediately.
            val positionMs = intent?.getLongExtra(EXTRA_POSITION_MS, 0L) ?: 0L
            currentPositionMs = positionMs
            val mediaItem = MediaItem.Builder()
                .setUri(url)
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(title)
                        .build()
                )
                .build()
            player?.setMediaItem(mediaItem)
            // Seeking before prepare makes loading begin at positionMs instead of at 0.
            player?.seekTo(positionMs)
            player?.prepare()
            player?.play()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Removing the app's task stops playback and the service together.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        player?.stop()
        isPlaying = false
        stopSelf()
    }

    /**
     * The reporter is removed first so it stops reading the player. The session is released before
     * the player it wraps.
     */
    override fun onDestroy() {
        positionHandler.removeCallbacks(positionReporter)
        mediaSession?.release()
        mediaSession = null
        player?.removeListener(playbackListener)
        player?.release()
        player = null
        isPlaying = false
        currentTitle = ""
        currentPositionMs = 0L
        super.onDestroy()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26, and older versions ignore the channel ID
        // given to the builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The null check means the channel is created only once rather than on every service
        // creation.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.background_audio_channel),
                    NotificationManager.IMPORTANCE_LOW
                )
            )
        }
    }

    private fun buildPlaceholderNotification(intent: Intent?): Notification {
        // Falls back to the app name when no title was passed.
        val title = intent?.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank {
            getString(R.string.app_name)
        }
        // The notification is ongoing, carries fixed text and has no playback actions.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_music_note)
            .setContentTitle(title)
            .setContentText(getString(R.string.background_audio_playing))
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }
}
