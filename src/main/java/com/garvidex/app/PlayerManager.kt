/*
 * Wraps one ExoPlayer for in-app playback of either a single URL or a video and an audio stream
 * merged into one source. Both accept sideloaded subtitles, a start position and an autoplay flag.
 * The instance player and the companion createPlayer both fetch over the given OkHttp client with
 * a fixed user agent and the same buffer profile, and PlaybackService uses createPlayer with its
 * own track selector. Callers bind a PlayerView, load media and call release when done, after
 * which the player must not be used.
 */
package com.garvidex.app

import android.content.Context

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView

import okhttp3.OkHttpClient

import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.VideoStream

class PlayerManager(
    context: Context,
    okHttpClient: OkHttpClient
) {
    private val player: ExoPlayer = createPlayer(context, okHttpClient)
    /**
     * Only playMerged uses this factory, because it builds its MediaSources itself. Its settings
     * match the factory inside createPlayer.
     */
    private val mediaSourceFactory = DefaultMediaSourceFactory(
        OkHttpDataSource.Factory(okHttpClient)
            .setUserAgent("Mozilla/5.0 (Linux; Android 10) LittleTube/1.0")
    )

    fun getPlayer(): ExoPlayer = player

    fun bind(view: PlayerView) {
        view.player = player
    }

    /**
     * The instance player holds no wake lock until this is called.
     */
    fun applyWakeMode() {
        player.setWakeMode(C.WAKE_MODE_LOCAL)
    }

    fun playUrl(url: String) {
        playUrl(url, emptyList())
    }

    fun playUrl(url: String, subtitles: List<MediaItem.SubtitleConfiguration>) {
        playUrl(url, subtitles, positionMs = 0L, playWhenReady = true)
    }

    /**
     * Seeking before prepare starts loading at positionMs. With playWhenReady false the item is
     * prepared but stays paused, for example to restore a position without autoplay.
     */
    fun playUrl(
        url: String,
        subtitles: List<MediaItem.SubtitleConfiguration>,
        positionMs: Long,
        playWhenReady: Boolean
    ) {
        val mediaItem = MediaItem.Builder()
            .setUri(url)
            .setSubtitleConfigurations(subtitles)
            .build()
        player.setMediaItem(mediaItem)
        player.seekTo(positionMs)
        player.prepare()
        player.playWhenReady = playWhenReady
    }

    fun playMerged(
        video: VideoStream,
        audio: AudioStream,
        subtitles: List<MediaItem.SubtitleConfiguration>,
        positionMs: Long = 0L,
        playWhenReady: Boolean = true
    ) {
        // Subtitles are attached to the video item only, so they appear once among the merged
        // tracks.
        val videoMedia = MediaItem.Builder()
            .setUri(video.url)
            .setMimeType(QualitySelector.videoMimeType(QualitySelector.videoExtension(video)))
            .setSubtitleConfigurations(subtitles)
            .build()
        val audioMedia = MediaItem.Builder()
            .setUri(audio.url)
            .setMimeType(QualitySelector.audioMimeType(QualitySelector.audioExtension(audio)))
            .build()
        // Both children play in parallel as one item, with video from the first source and audio
        // from the second.
        val mediaSource = MergingMediaSource(
            mediaSourceFactory.createMediaSource(videoMedia),
            mediaSourceFactory.createMediaSource(audioMedia)
        )
        player.setMediaSource(mediaSource)
        player.seekTo(positionMs)
        player.prepare()
        player.playWhenReady = playWhenReady
    }

    fun pause() {
        player.pause()
    }

    fun setPlaybackSpeed(speed: Float) {
        player.setPlaybackSpeed(speed)
    }

    /**
     * Unlike release, stop leaves the player reusable. Clearing the items means a later prepare
     * has nothing to load.
     */
    fun stopPlayback() {
        player.stop()
        player.clearMediaItems()
    }

    fun release() {
        player.release()
    }

    companion object {
        fun createPlayer(
            context: Context,
            okHttpClient: OkHttpClient,
            trackSelector: DefaultTrackSelector? = null
        ): ExoPlayer {
            val httpFactory = OkHttpDataSource.Factory(okHttpClient)
                .setUserAgent("Mozilla/5.0 (Linux; Android 10) LittleTube/1.0")
            // Buffers 15 to 30 seconds ahead. Playback starts after 1 second is buffered, or after
            // 5 seconds following a stall.
            val loadControl = DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    /* minBufferMs = */ 15_000,
                    /* maxBufferMs = */ 30_000,
                    /* bufferForPlaybackMs = */ 1_000,
                    /* bufferForPlaybackAfterRebufferMs = */ 5_000
                )
                .build()
            val builder = ExoPlayer.Builder(context)
                .setLoadControl(loadControl)
                .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(context, httpFactory)))
            // A null selector keeps ExoPlayer's default track selector.
            trackSelector?.let { builder.setTrackSelector(it) }
            return builder.build()
        }
    }
}
