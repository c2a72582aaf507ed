/*
 * Hosts the app's video player alongside its feed, search, bottom navigation and player controls,
 * with all screen and playback state held as fields of one activity. The player listener drives
 * playback recovery. On a player error it tries, in order, a 360p single stream, a 480p and then
 * 360p merged pair, or an AVC merged pair for decoder faults. After those it tries one automatic
 * retry or one stream re-resolve, and it only shows an error overlay when none of these apply.
 * Each recovery step is guarded by its own boolean so it runs at most once. Every step reads the
 * shared currentStreams, currentPlaybackUrl and currentSubtitle fields.
 */
package com.garvidex.app

import android.media.AudioManager
import android.speech.SpeechRecognizer
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * Activity holding the player, the swipe-gesture state and the error-recovery flags that the
 * listener below reads and sets.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Owns the player instance; recovery reads its position and play state and replays through
     * playUrl or playMerged.
     */
    private lateinit var playerManager: PlayerManager
    private lateinit var repository: YoutubeRepository
    private lateinit var watchHistory: WatchHistory
    private lateinit var searchHistory: SearchHistory
    private lateinit var settings: AppSettings
    private lateinit var thumbnailLoader: ThumbnailLoader
    private lateinit var downloader: GalleryDownloader
    private lateinit var audioManager: AudioManager
    private var speechRecognizer: SpeechRecognizer? = null

    /**
     * Resolved streams for the current video; every recovery branch in onPlayerError requires this
     * to be non-null.
     */
    private var currentStreams: StreamSet? = null
    // In-app resolution preference; starts at Auto.
    private var currentQuality: PlaybackQuality = PlaybackQuality.Auto
    /**
     * Video URL last handed to the player; each fallback rejects a candidate whose video URL
     * equals it, so the same stream is not replayed.
     */
    private var currentPlaybackUrl: String? = null
    /**
     * Index into PLAYBACK_SPEEDS, valid from 0 to 7; index 3 holds 1.0f.
     */
    private var currentSpeedIndex = 3 // 1.0x
    /**
     * Passed through listOfNotNull on every replay, so null means the replay carries no subtitle
     * track.
     */
    private var currentSubtitle: MediaItem.SubtitleConfiguration? = null
    private var customSpeed: Float? = null
    /**
     * Shared by both the single 360p fallback and the merged 480/360 fallback, so together they
     * get only one attempt. The listener sets it but never clears it.
     */
    private var playerTried360pFallback = false
    /**
     * Set once the AVC pair has been tried for a decoder or frame-processing error.
     */
    private var playerTriedAvcFallback = false
    /**
     * Limits connection failures to a single automatic retry.
     */
    private var playerAutoRetried = false
    /**
     * Limits bad-HTTP-status errors to a single stream re-resolve.
     */
    private var playerTriedResolveOn403 = false

    /**
     * Built once per activity instance, with a 15 s connect timeout and 30 s read and write
     * timeouts.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    private var isTelevision = false
    private var isFullscreen = false
    private var isControllerLocked = false
    private var listening = false
    private var searchFieldTapped = false

    private var homeFeedCache: HomeFeedCache? = null
    private var cachedFeedItems: List<VideoItem> = emptyList()

    private var handedOverToService = false
    private var handedOverPageUrl: String? = null
    private var handedOverPositionMs = 0L
    private var lastPlayedPageUrl: String? = null

    private var endScreenJob: Job? = null
    private var historySaveJob: Job? = null
    private var prewarmJob: Job? = null
    private var suggestionJob: Job? = null

    /**
     * Menu ids are grouped by hundreds: 1xx for quality, 2xx for subtitles and 301 for
     * picture-in-picture. Within the quality group, 1440 (107) and 2160 (108) come after audio
     * (106), so id order is not resolution order.
     */
    companion object {
        const val EXTRA_LOCAL_TITLE = "local_title"
        const val EXTRA_LOCAL_URI = "local_uri"
        private const val VOICE_REQUEST = 1002
        private const val LEGACY_STORAGE_REQUEST = 1001
        private const val QUERY_SHORTS = "shorts videos"
        private const val QUERY_MUSIC = "music"
        private const val QUERY_GAMING = "gaming videos"
        private const val QUERY_ACTION = "action movie trailers"
        private const val SUGGESTION_DEBOUNCE_MS = 300L
        private const val MAX_SUGGESTIONS = 8
        private const val TAB_HOME = 0
        private const val TAB_SHORTS = 1
        private const val TAB_GAME = 2
        private const val TAB_FILES = 3
        private const val TAB_ME = 4
        private const val MAX_CONTINUE_WATCHING = 5
        private const val SKELETON_CARD_COUNT = 4
        private const val KEY_RESTORE_URL = "restore_url"
        private const val KEY_RESTORE_TITLE = "restore_title"
        private const val KEY_RESTORE_UPLOADER = "restore_uploader"
        private const val KEY_RESTORE_THUMBNAIL = "restore_thumbnail"
        private const val KEY_RESTORE_POSITION_MS = "restore_position_ms"
        private const val KEY_RESTORE_FULLSCREEN = "restore_fullscreen"
        // Eleven-character video id.
        private val VIDEO_ID_REGEX = Regex("^[A-Za-z0-9_-]{11}$")
        private const val MENU_QUALITY_AUTO = 101
        private const val MENU_QUALITY_1080 = 102
        private const val MENU_QUALITY_720 = 103
        private const val MENU_QUALITY_480 = 104
        private const val MENU_QUALITY_360 = 105
        private const val MENU_QUALITY_AUDIO = 106
        private const val MENU_QUALITY_1440 = 107
        private const val MENU_QUALITY_2160 = 108
        private const val MENU_SUBTITLE_OFF = 201
        private const val MENU_SUBTITLE_BASE = 210
        /**
         * Eight speeds, from a quarter speed up to triple speed.
         */
        private val PLAYBACK_SPEEDS = floatArrayOf(0.25f, 0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f, 3.0f)
        private const val MENU_PIP = 301
        private const val MENU_PLAY_AS_MUSIC_ID = 2
        private const val MENU_DOWNLOAD_ID = 1
        private const val PLAYER_HEIGHT_DP = 220
        /**
         * Controller auto-hide delay, in milliseconds.
         */
        private const val CONTROLLER_TIMEOUT_MS = 2000
        private const val END_SCREEN_COUNTDOWN_SECONDS = 5
    }

    private var voiceButton: ImageButton? = null
    private var bottomNav: View? = null
    private lateinit var bottomTabIcons: List<ImageView>
    private lateinit var bottomTabLabels: List<TextView>
    private var suppressSuggestionRefresh = false
    private lateinit var seekBackLabel: TextView
    private lateinit var seekForwardLabel: TextView
    private lateinit var centerPlayPauseIcon: ImageView
    private lateinit var gestureIndicator: TextView
    private var topSearchRow: View? = null
    private lateinit var searchInput: EditText
    private var chipsScroll: View? = null
    private lateinit var chipAll: TextView
    private lateinit var chipShorts: TextView
    private lateinit var chipMusic: TextView
    private lateinit var chipAction: TextView
    private lateinit var shortcutsRow: View
    private lateinit var clearHistory: TextView
    private lateinit var emptyWatermark: TextView
    private var topSectionHidden = false
    private var playerCloseButton: ImageButton? = null
    private var playerSpeedButton: Button? = null
    private var playerLockButton: ImageButton? = null
    private var playerFullscreenButton: ImageButton? = null
    private lateinit var playerFrame: View
    private lateinit var playerPoster: ImageView
    private lateinit var playerErrorOverlay: View
    private lateinit var playerErrorText: TextView
    private lateinit var endScreenOverlay: View
    private lateinit var upNextTitle: TextView
    private lateinit var relatedHeader: TextView
    private lateinit var relatedList: RecyclerView

    private var playerScrollContent: View? = null
    private var suggestionsAdapter: SuggestionAdapter? = null
    private lateinit var suggestionsHeaderRow: View
    private lateinit var suggestionsList: RecyclerView
    internal var pendingSeekMs: Long? = null
    internal var loadingBar: ProgressBar? = null

    internal lateinit var playerSection: View
    internal lateinit var feedSection: ViewGroup
    internal lateinit var statusText: TextView
    internal lateinit var playerView: PlayerView
    internal lateinit var videoTitle: TextView
    internal lateinit var videoMeta: TextView
    internal var qualitySheetDialog: BottomSheetDialog? = null
    internal var suggestionsHeader: TextView? = null

    internal var upNextCountdown: TextView? = null
    internal var resultsAdapter: SearchResultsAdapter? = null
    internal var relatedAdapter: SearchResultsAdapter? = null

    internal var feedLoading = false
    internal var searchMode = false
    internal var showingHomeFeed = false
    internal var playerReady = false

    internal var pendingNextVideo: VideoItem? = null
    internal var pendingRestoreFullscreen: Boolean = false
    internal var currentThumbnailUrl: String = ""
    internal var pendingDownloadTitle: String = ""
    internal var pendingDownloadPageUrl: String = ""
    internal var pendingDownloadIsAudio = false
    /**
     * Guards only the center icon with isInitialized, so it can run before that view is bound. The
     * two seek labels are not checked and must be bound before it runs.
     */
    private val hideSeekFeedbackRunnable = Runnable {
        seekBackLabel.visibility = View.GONE
        seekForwardLabel.visibility = View.GONE
        if (::centerPlayPauseIcon.isInitialized) {
            centerPlayPauseIcon.visibility = View.GONE
        }
    }

    /**
     * Checks isInitialized first, so posting it before the indicator view is bound has no effect.
     */
    private val hideGestureIndicatorRunnable = Runnable {
        if (::gestureIndicator.isInitialized) {
            gestureIndicator.visibility = View.GONE
        }
    }

    /**
     * Records which value an ongoing swipe is adjusting; NONE means no adjustment has been chosen
     * yet.
     */
    private enum class SwipeGesture { NONE, VOLUME, BRIGHTNESS }

    private var swipeGesture = SwipeGesture.NONE
    /**
     * The starting values below are captured when a swipe begins, so later movement is applied
     * relative to them.
     */
    private var swipeStartVolume = 0
    private var swipeStartX = 0f
    private var swipeStartY = 0f
    private var swipeStartBrightness = 0.5f
    private var swipePassedToParent = false

    /**
     * Single listener attached to the player; it hides the poster once video shows and runs the
     * recovery chain on errors.
     */
    private val playerListener = object : Player.Listener {

        override fun onPlaybackStateChanged(playbackState: Int) {
            // Either READY or the first rendered frame hides the poster, so hidePlayerPoster may
            // run twice for one video.
            if (playbackState == Player.STATE_READY) {
                hidePlayerPoster()
            }
            if (playbackState == Player.STATE_ENDED) {
                onVideoEnded()
            }
        }

        override fun onRenderedFirstFrame() {
            hidePlayerPoster()
        }

        // Branches are tried top to bottom, and each successful replay returns immediately. A
        // network or HTTP error whose fallbacks are used up therefore drops to the retry branches
        // further down.
        override fun onPlayerError(error: PlaybackException) {
            Log.e(
                "MainActivity",
                "onPlayerError: code=${error.errorCode} (${PlaybackException.getErrorCodeName(error.errorCode)}) cause=${error.cause}",
            )
            // Network or HTTP failures: try a 360p stream, then a lower merged pair.
            if (error.errorCode in listOf(
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
                    PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
                ) &&
                !playerTried360pFallback &&
                currentStreams != null &&
                playerReady
            ) {
                // The condition above checked currentStreams for null, and the local copy keeps
                // the same set for the rest of the block.
                val streams = currentStreams!!
                val option360 = QualitySelector.selectVideo(streams.videoStreams, DownloadQuality.P360)
                val fallbackVideoUrl = option360?.stream?.url
                // A null URL, or one equal to the current URL, skips the single-stream replay and
                // moves on to the merged pairs.
                if (fallbackVideoUrl != null && fallbackVideoUrl != currentPlaybackUrl) {
                    // The flag is set before replaying, so a second failure from this stream skips
                    // this whole block.
                    playerTried360pFallback = true
                    hidePlayerError()
                    // Position and play state are read before the replay so it resumes at the same
                    // point, either playing or paused as before.
                    val position = playerManager.player.currentPosition
                    val shouldPlay = playerManager.player.isPlaying
                    playerManager.playUrl(fallbackVideoUrl, listOfNotNull(currentSubtitle), position, shouldPlay)
                    currentPlaybackUrl = fallbackVideoUrl
                    return
                }

                // The 480 pair is tried first, and each pair is dropped if its video URL is
                // already playing. For example, if the current URL is the 480 pair's video, the
                // 360 pair is chosen; if both pairs match or are missing, the result is null.
                val mergedFallback =
                    QualitySelector.selectMergedPair(streams.videoStreams, streams.audioStreams, 480)
                        ?.takeIf { it.video.url != currentPlaybackUrl }
                        ?: QualitySelector.selectMergedPair(streams.videoStreams, streams.audioStreams, 360)
                            ?.takeIf { it.video.url != currentPlaybackUrl }
                // Uses the same flag as the single 360p path, so after this replay neither path
                // runs again.
                if (mergedFallback != null) {
                    playerTried360pFallback = true
                    hidePlayerError()
                    val position = playerManager.player.currentPosition
                    val shouldPlay = playerManager.player.isPlaying
                    playerManager.playMerged(
                        mergedFallback.video,
                        mergedFallback.audio,
                        listOfNotNull(currentSubtitle),
                        position,
                        shouldPlay,
                    )
                    // Only the video URL is recorded, so later comparisons ignore the paired audio
                    // URL.
                    currentPlaybackUrl = mergedFallback.video.url
                    return
                }
            }

            // Decoder or frame-processing failures: retry once with an AVC pair.
            if (error.errorCode in listOf(
                    PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
                    PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
                    PlaybackException.ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED,
                ) &&
                !playerTriedAvcFallback &&
                currentStreams != null &&
                playerReady
            ) {
                val streams = currentStreams!!
                // preferAvc is the only preference given here, with no height argument; a pair
                // equal to the current video URL is rejected.
                val avcFallback = QualitySelector.selectMergedPair(
                    streams.videoStreams,
                    streams.audioStreams,
                    preferAvc = true,
                )?.takeIf { it.video.url != currentPlaybackUrl }
                if (avcFallback != null) {
                    playerTriedAvcFallback = true
                    hidePlayerError()
                    val position = playerManager.player.currentPosition
                    val shouldPlay = playerManager.player.isPlaying
                    playerManager.playMerged(
                        avcFallback.video,
                        avcFallback.audio,
                        listOfNotNull(currentSubtitle),
                        position,
                        shouldPlay,
                    )
                    // Records the AVC video URL so a later fallback cannot pick it again.
                    currentPlaybackUrl = avcFallback.video.url
                    return
                }
            }

            // Connection failures get one automatic retry.
            if ((
                    error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
                        error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                    ) &&
                !playerAutoRetried &&
                currentStreams != null
            ) {
                // Unlike the fallbacks above, this branch does not require playerReady. A
                // connection error that arrives before the player was ready comes straight here.
                playerAutoRetried = true
                // Runs in lifecycleScope, so the retry coroutine is cancelled along with the
                // activity's lifecycle.
                lifecycleScope.launch {
                    autoRetryPlayback()
                }
            } else if (error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS && !playerTriedResolveOn403 && currentStreams != null) {
                // Bad HTTP status: re-resolve the streams once.
                playerTriedResolveOn403 = true
                // Reached only for a bad HTTP status once both the fallbacks and this flag's
                // single attempt are used up or unavailable.
                lifecycleScope.launch {
                    resolveStreamsOn403()
                }
            } else {
                // Final case: no recovery applies or all attempts are spent, so the generic
                // message and the error-specific detail are shown.
                showPlayerError(getString(R.string.player_error_playback), playerErrorDetail(error))
            }
        }

    }
}
