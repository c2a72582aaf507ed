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

import android.Manifest
import android.app.DownloadManager
import android.app.PictureInPictureParams
import android.app.UiModeManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.PowerManager
import android.os.StatFs
import android.speech.SpeechRecognizer
import android.text.Editable
import android.text.TextWatcher
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.util.Log
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.SubtitlesStream
import org.schabi.newpipe.extractor.stream.VideoStream
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlin.math.abs

/**
 * Activity holding the player, the swipe-gesture state and the error-recovery flags that the
 * listener below reads and sets.
 *
 * Most view fields are lateinit and assigned in onCreate, so they must not be read before onCreate
 * reaches the matching findViewById.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Owns the player instance; recovery reads its position and play state and replays through
     * playUrl or playMerged.
     */
    internal lateinit var playerManager: PlayerManager
    /**
     * Both lateinit properties must be assigned before observeStates or any download runs; reading
     * them earlier throws UninitializedPropertyAccessException.
     */
    internal lateinit var repository: YoutubeRepository
    internal lateinit var downloader: GalleryDownloader
    internal lateinit var watchHistory: WatchHistory
    internal lateinit var searchHistory: SearchHistory
    private lateinit var settings: AppSettings
    private lateinit var thumbnailLoader: ThumbnailLoader
    private var audioManager: AudioManager? = null
    /**
     * Holds the recognizer from a successful start until the first result or error destroys it and
     * sets this back to null.
     */
    private var speechRecognizer: SpeechRecognizer? = null

    /**
     * Resolved streams for the current video; every recovery branch in onPlayerError requires this
     * to be non-null.
     *
     * Null means no video is open, and saveWatchPosition then does nothing.
     *
     * Holds the stream set for the loaded video; when it is null, the no-argument
     * showDownloadQualitySheet returns without doing anything.
     *
     * When null, reapplyPlaybackAtCurrentPosition does nothing and playAsMusic shows a toast
     * instead.
     */
    internal var currentStreams: StreamSet? = null
    // In-app resolution preference; starts at Auto.
    /**
     * Quality used when playback is rebuilt; playBestStream sets it back to Auto for every new
     * stream set.
     */
    private var currentQuality: PlaybackQuality = PlaybackQuality.Auto
    /**
     * Video URL last handed to the player; each fallback rejects a candidate whose video URL
     * equals it, so the same stream is not replayed.
     *
     * Holds the URL last given to the player; for a merged source it is the video stream's URL.
     */
    private var currentPlaybackUrl: String? = null
    /**
     * Index into PLAYBACK_SPEEDS, valid from 0 to 7; index 3 holds 1.0f.
     *
     * Index into PLAYBACK_SPEEDS, used only while customSpeed is null.
     */
    private var currentSpeedIndex = 3 // 1.0x
    /**
     * Passed through listOfNotNull on every replay, so null means the replay carries no subtitle
     * track.
     */
    private var currentSubtitle: MediaItem.SubtitleConfiguration? = null
    /**
     * When non-null this value overrides the table entry. Any press of the speed button clears it.
     *
     * When not null, this dialog-chosen speed takes priority over the preset index.
     */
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
     *
     * These retry flags are cleared only when a different page URL starts playing, so replaying
     * the same page keeps them set.
     */
    private var playerAutoRetried = false
    /**
     * Limits bad-HTTP-status errors to a single stream re-resolve.
     */
    private var playerTriedResolveOn403 = false

    /**
     * Built once per activity instance, with a 15 s connect timeout and 30 s read and write
     * timeouts.
     *
     * One client is shared by the downloader and the thumbnail loader: 15 seconds to connect, 30
     * seconds per read or write.
     *
     * One client per activity, handed to every PlayerManager that ensurePlayerManager builds, so
     * they share OkHttp's connection pool.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Set once in onCreate from the UI mode; it changes back-press handling and when search
     * suggestions appear.
     */
    private var isTelevision = false
    // Fullscreen
    private var isFullscreen = false
    private var isControllerLocked = false
    /**
     * Decides whether the voice button stops the current session instead of starting a new one.
     *
     * Becomes true only after startListening succeeds. The first result or error callback sets it
     * to false, so any later callback from the same session returns at once and does nothing.
     */
    private var listening = false
    /**
     * Set on a touch-down in the search field, so a focus gain caused by touch can be told apart
     * from a programmatic one.
     */
    private var searchFieldTapped = false

    private lateinit var homeFeedCache: HomeFeedCache
    // home feed
    // Caché del feed de inicio
    /**
     * Empty until a cached or fetched feed is stored here; while it stays empty, clearing the
     * query does not switch back to the home feed.
     *
     * Only replaced by a non-empty fetch, so an empty or failed refresh keeps the last good feed
     * in use.
     *
     * Kept so the home feed can be rebuilt after watch history is cleared, without fetching it
     * again.
     */
    private var cachedFeedItems: List<VideoItem> = emptyList()

    // State of the last hand-over of the audio to PlaybackService.
    /**
     * One-shot handover state that onResume reads and clears, along with the page URL and position
     * below.
     */
    private var handedOverToService = false
    /**
     * These three fields are written together, and only after startBackgroundAudio returns without
     * throwing. A failed start leaves all three as they were.
     */
    private var handedOverPageUrl: String? = null
    private var handedOverPositionMs = 0L
    private var lastPlayedPageUrl: String? = null

    /**
     * The running countdown coroutine, or null when none runs; both the end-screen methods cancel
     * it before changing the overlay.
     */
    private var endScreenJob: Job? = null
    // Historial: guardado periódico de posición
    private var historySaveJob: Job? = null
    private var prewarmJob: Job? = null
    /**
     * Pending debounced suggestion lookup; replaced on every refresh and cancelled on every hide.
     */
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
        /** Schemes of the local files that Files hands over, as opposed to a video's page. */
        private val LOCAL_SCHEMES = setOf("content", "file")
        // Eleven-character video id.
        /**
         * Exactly eleven letters, digits, underscores or hyphens; the anchors tie it to the whole
         * string.
         */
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
        // Speeds the user steps through with the speed button. A long-press opens
        // the custom-speed dialog.
        /**
         * Eight speeds, from a quarter speed up to triple speed.
         *
         * Presets in ascending order; 1.0f sits at index 3, which resetPlaybackSpeed finds by
         * value.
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

    // ── Views ────────────────────────────────────────────────────────────────
    private lateinit var voiceButton: ImageButton
    private lateinit var bottomNav: View
    private lateinit var bottomTabIcons: List<ImageView>
    private lateinit var bottomTabLabels: List<TextView>
    /**
     * While true, text changes in the search field skip the suggestion refresh and the return to
     * the home feed.
     *
     * Set to true only while showHome clears the search field in code.
     *
     * Raised only around programmatic setText calls, so a text change made by code can be told
     * apart from one the user typed.
     *
     * True only while pickSuggestion writes the chosen keyword into the input.
     */
    private var suppressSuggestionRefresh = false
    private lateinit var seekBackLabel: TextView
    private lateinit var seekForwardLabel: TextView
    private lateinit var centerPlayPauseIcon: ImageView
    private lateinit var gestureIndicator: TextView
    private lateinit var topSearchRow: View
    private lateinit var searchInput: EditText
    private lateinit var chipsScroll: View
    private lateinit var chipAll: TextView
    private lateinit var chipShorts: TextView
    private lateinit var chipMusic: TextView
    private lateinit var chipAction: TextView
    private lateinit var shortcutsRow: View
    private lateinit var clearHistory: TextView
    private lateinit var emptyWatermark: TextView
    private var topSectionHidden = false
    private lateinit var playerCloseButton: ImageButton
    private lateinit var playerSpeedButton: Button
    private lateinit var playerLockButton: ImageButton
    private lateinit var playerFullscreenButton: ImageButton
    private lateinit var playerFrame: View
    private lateinit var playerPoster: ImageView
    private lateinit var playerErrorOverlay: View
    private lateinit var playerErrorText: TextView
    private lateinit var endScreenOverlay: View
    private lateinit var upNextTitle: TextView
    private lateinit var relatedHeader: TextView
    private lateinit var relatedList: RecyclerView

    private lateinit var playerScrollContent: View
    // 추천 드롭다운(검색 히스토리 + YouTube 연관 검색어).
    private lateinit var suggestionsAdapter: SuggestionAdapter
    private lateinit var suggestionsHeaderRow: View
    private lateinit var suggestionsList: RecyclerView
    /**
     * Null means no seek is pending; onCreate only sets it from a saved position greater than
     * zero.
     *
     * Set by retryCurrentVideo only when playerReady is true, so a retry before the player is
     * ready leaves it unchanged.
     */
    internal var pendingSeekMs: Long? = null
    internal lateinit var loadingBar: ProgressBar

    // Views
    internal lateinit var playerSection: View
    internal lateinit var feedSection: ViewGroup
    internal lateinit var statusText: TextView
    internal lateinit var playerView: PlayerView
    internal lateinit var videoTitle: TextView
    internal lateinit var videoMeta: TextView
    /**
     * Holds the sheet that is open now, or null when none is open, so dismissQualitySheet can
     * close it from outside its builder.
     */
    internal var qualitySheetDialog: BottomSheetDialog? = null
    internal lateinit var suggestionsHeader: TextView

    internal lateinit var upNextCountdown: TextView
    internal lateinit var resultsAdapter: SearchResultsAdapter
    internal lateinit var relatedAdapter: SearchResultsAdapter

    internal var feedLoading = false
    /**
     * While true, the chips and shortcuts rows stay hidden even when the top section is shown.
     */
    internal var searchMode = false
    /**
     * Read by the text watcher so that clearing the query does not reopen the home feed when it is
     * already showing.
     */
    internal var showingHomeFeed = false
    // 后台预热的 播放器 态
    /**
     * Becomes true only at the end of ensurePlayerManager; before that, reading the lateinit
     * playerManager would throw.
     *
     * Guards every use of playerManager, because reading a lateinit property before it is assigned
     * throws; onPause and onDestroy touch the player only when this is true.
     */
    internal var playerReady = false

    internal var pendingNextVideo: VideoItem? = null
    internal var pendingRestoreFullscreen: Boolean = false
    // Thumbnail de la URL resuelta actualmente — se guarda en el historial.
    /**
     * An empty string stands for no thumbnail; saved-state restore falls back to it when the key
     * is missing.
     *
     * Thumbnail of the video last passed to loadVideo. retryCurrentVideo reuses it to show the
     * poster again while the stream reloads, and an empty value hides the poster.
     */
    internal var currentThumbnailUrl: String = ""
    internal var pendingDownloadTitle: String = ""
    internal var pendingDownloadPageUrl: String = ""
    internal var pendingDownloadIsAudio = false
    /**
     * Guards only the center icon with isInitialized, so it can run before that view is bound. The
     * two seek labels are not checked and must be bound before it runs.
     *
     * Seek feedback and the center icon share this one runnable, and it hides all three views. A
     * seek 500 ms after a toggle therefore hides the icon at 1200 ms rather than 700 ms.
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
     *
     * NONE covers three cases: no swipe decided yet, a drag handed to the parent, or a plain tap.
     */
    private enum class SwipeGesture { NONE, VOLUME, BRIGHTNESS }

    private var swipeGesture = SwipeGesture.NONE
    /**
     * The starting values below are captured when a swipe begins, so later movement is applied
     * relative to them.
     *
     * This baseline and the brightness baseline are captured on ACTION_DOWN, so each swipe adjusts
     * relative to where the finger first touched.
     *
     * Baseline media volume for a swipe; applyVolumeSwipe adds the swipe travel to it rather than
     * to the current volume.
     */
    private var swipeStartVolume = 0
    private var swipeStartX = 0f
    /**
     * Y position where the current swipe began; both swipe methods measure travel from here.
     */
    private var swipeStartY = 0f
    private var swipeStartBrightness = 0.5f
    /**
     * Set once a drag is judged not to be a volume or brightness swipe. After that, the rest of
     * the touch sequence is left to the parent view and the gesture detector gets no more events.
     */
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
                    // point, either playing or paused as before (playWhenReady: a failed player is
                    // never isPlaying).
                    val position = playerManager.getPlayer().currentPosition
                    val shouldPlay = playerManager.getPlayer().playWhenReady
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
                    val position = playerManager.getPlayer().currentPosition
                    val shouldPlay = playerManager.getPlayer().playWhenReady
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
                // avcOnly is the only preference given here, with no height argument; a pair
                // equal to the current video URL is rejected.
                val avcFallback = QualitySelector.selectMergedPair(
                    streams.videoStreams,
                    streams.audioStreams,
                    avcOnly = true,
                )?.takeIf { it.video.url != currentPlaybackUrl }
                if (avcFallback != null) {
                    playerTriedAvcFallback = true
                    hidePlayerError()
                    val position = playerManager.getPlayer().currentPosition
                    val shouldPlay = playerManager.getPlayer().playWhenReady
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
                    retryAfterConnectionFailure()
                }
            } else if (error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS && !playerTriedResolveOn403 && currentStreams != null) {
                // Bad HTTP status: re-resolve the streams once.
                playerTriedResolveOn403 = true
                // Reached only for a bad HTTP status once both the fallbacks and this flag's
                // single attempt are used up or unavailable.
                lifecycleScope.launch {
                    retryAfterBadHttpStatus()
                }
            } else {
                // Final case: no recovery applies or all attempts are spent, so the generic
                // message and the error-specific detail are shown.
                showPlayerError(getString(R.string.player_error_playback), playerErrorDetail(error))
            }
        }

    }

    /*
     * Builds the main screen of a video search and playback app: it inflates the layout, creates the
     * shared HTTP client, storage helpers and list adapters, and wires every touch, focus, text,
     * scroll and back-press listener to the activity's own handlers. onCreate runs in a fixed order:
     * detect TV mode, register back handling, build helpers and views, attach listeners, show any
     * cached home feed, then start a fresh feed load. When a saved state holds a stream URL, the
     * player views are shown at once and the stream is requested again, with the seek position,
     * fullscreen flag, title, uploader and thumbnail kept in fields and views for later use.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The safe cast yields null on an unexpected service type, which makes isTelevision false.
        val manager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        isTelevision = manager != null && manager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // In picture-in-picture the callback disables itself before re-dispatching;
                // otherwise the dispatcher would call this same callback again instead of the
                // default back action.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isInPictureInPictureMode) {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                } else if (isFullscreen) {
                    // Fullscreen is left first, so one press exits fullscreen and a later press
                    // closes or minimises the player.
                    setFullscreen(false)
                } else if (isVideoLoaded()) {
                    // On TV, or when picture-in-picture is unavailable, back closes the player
                    if (isTelevision || !enterPipMode()) {
                        // enterPipMode returns false when it could not enter picture-in-picture,
                        // and only then is the player closed on phones.
                        closePlayer()
                    }
                } else {
                    // With no video loaded, back falls through to the default behaviour after
                    // disabling this callback.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })

        repository = YoutubeRepository()
        playerView = findViewById(R.id.playerView)
        // Media3 shows the buffering spinner only while buffering with playback requested, not
        // while paused.
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
        audioManager = getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        downloader = GalleryDownloader(this, okHttpClient)
        searchHistory = SearchHistory(this)
        watchHistory = WatchHistory(this)
        homeFeedCache = HomeFeedCache(this)
        settings = AppSettings(this)
        // The loader gets the activity's lifecycleScope, which is cancelled when the activity is
        // destroyed.
        thumbnailLoader = ThumbnailLoader(okHttpClient, lifecycleScope)

        searchInput = findViewById(R.id.searchInput)
        statusText = findViewById(R.id.statusText)
        loadingBar = findViewById(R.id.loadingBar)
        videoTitle = findViewById(R.id.videoTitle)
        videoMeta = findViewById(R.id.videoMeta)
        feedSection = findViewById(R.id.feedSection)
        playerSection = findViewById(R.id.playerSection)
        playerFrame = findViewById(R.id.playerFrame)
        playerScrollContent = findViewById(R.id.playerScrollContent)

        val resultsList = findViewById<RecyclerView>(R.id.resultsList)
        resultsList.layoutManager = LinearLayoutManager(this)
        // Keeps four off-screen rows ready for reuse without rebinding, on top of the recycled
        // pool.
        resultsList.setItemViewCacheSize(4)
        // Lambdas in order: open the tapped video, show a menu anchored to the row view, download
        // the row's video; the related list below uses the same three handlers and loader.
        resultsAdapter = SearchResultsAdapter(
            { item -> loadVideo(item) },
            { item, anchor -> showRowMenu(item, anchor) },
            { item -> downloadRowVideo(item) },
            thumbnailLoader
        )
        resultsList.adapter = resultsAdapter

        relatedHeader = findViewById(R.id.relatedHeader)
        relatedList = findViewById(R.id.relatedList)
        relatedList.layoutManager = LinearLayoutManager(this)
        relatedAdapter = SearchResultsAdapter(
            { item -> loadVideo(item) },
            { item, anchor -> showRowMenu(item, anchor) },
            { item -> downloadRowVideo(item) },
            thumbnailLoader
        )
        relatedList.adapter = relatedAdapter

        playerPoster = findViewById(R.id.playerPoster)
        playerErrorOverlay = findViewById(R.id.playerErrorOverlay)
        playerErrorText = findViewById(R.id.playerErrorText)
        findViewById<Button>(R.id.playerRetryButton).setOnClickListener { retryCurrentVideo() }

        endScreenOverlay = findViewById(R.id.endScreenOverlay)
        upNextTitle = findViewById(R.id.upNextTitle)
        upNextCountdown = findViewById(R.id.upNextCountdown)
        endScreenOverlay.setOnClickListener {
            // Does nothing when no next video is queued.
            pendingNextVideo?.let { playRelatedVideo(it) }
        }
        findViewById<Button>(R.id.upNextPlayNowButton).setOnClickListener {
            pendingNextVideo?.let { playRelatedVideo(it) }
        }
        findViewById<Button>(R.id.upNextCancelButton).setOnClickListener { hideEndScreen() }

        gestureIndicator = findViewById(R.id.gestureIndicator)
        emptyWatermark = findViewById(R.id.emptyWatermark)
        topSearchRow = findViewById(R.id.topSearchRow)
        chipsScroll = findViewById(R.id.chipsScroll)
        shortcutsRow = findViewById(R.id.shortcutsRow)

        // Hide the top section while scrolling down, show it again when scrolling up or at the top
        resultsList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Scrolling down hides the top section only while the list can scroll further
                // down, so reaching the bottom leaves it unchanged.
                if (dy > 0) {
                    if (recyclerView.canScrollVertically(1)) {
                        setTopSectionHidden(true)
                    }
                } else if (dy < 0 || !recyclerView.canScrollVertically(-1)) {
                    setTopSectionHidden(false)
                }
            }
        })

        suggestionsHeaderRow = findViewById(R.id.suggestionsHeaderRow)
        suggestionsHeader = findViewById(R.id.suggestionsHeader)
        clearHistory = findViewById(R.id.clearHistory)
        suggestionsList = findViewById(R.id.suggestionsList)
        suggestionsList.layoutManager = LinearLayoutManager(this)
        suggestionsAdapter = SuggestionAdapter { keyword -> pickSuggestion(keyword) }
        suggestionsList.adapter = suggestionsAdapter

        clearHistory.setOnClickListener {
            searchHistory.clear()
            // Refreshing right after clearing makes the open suggestion list drop the removed
            // history entries.
            refreshSuggestions()
        }

        searchInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (suppressSuggestionRefresh) return
                refreshSuggestions()
                // Returns to the cached home feed only when the query is blank, the feed is not
                // already showing and there are feed items to show.
                if (s.isNullOrBlank() && !showingHomeFeed && cachedFeedItems.isNotEmpty()) {
                    showHome()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        searchInput.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                searchFieldTapped = true
            }
            // Returning false leaves the touch unconsumed, so the field still takes focus and
            // places the cursor.
            false
        }
        searchInput.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // On TV any focus opens suggestions; on touch devices only a focus that followed a
                // tap does.
                if (isTelevision || searchFieldTapped) {
                    refreshSuggestions()
                }
            } else {
                // Keep suggestions open while focus moves into the suggestions area
                val focused = currentFocus
                // Identity checks against the clear button and the list, plus findFocus for a
                // focused row inside the list.
                if (focused !== clearHistory && focused !== suggestionsList && suggestionsList.findFocus() == null) {
                    hideSuggestions()
                }
            }
        }

        findViewById<ImageButton>(R.id.settingsButton).setOnClickListener { openSettings() }
        voiceButton = findViewById(R.id.voiceButton)
        voiceButton.setOnClickListener { onVoiceButtonClicked() }
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            // The voice button is hidden when the device has no speech recognition service.
            voiceButton.visibility = View.GONE
        }

        searchInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                doSearch()
                true
            } else {
                false
            }
        }

        setupLandingPage()
        // These calls run after every view and adapter is assigned, since they may touch them.
        observeStates()
        ensureLegacyStoragePermission()
        handleLocalFileIntent(intent)
        statusText.text = getString(R.string.status_idle)
        if (isTelevision) {
            // On TV the search field takes focus at start so the remote can begin typing at once.
            searchInput.requestFocus()
        }

        // A cached feed is drawn before the network load, and loadHomeFeed is called whether or
        // not the cache was empty.
        val cached = homeFeedCache.load()
        if (cached.isNotEmpty()) {
            cachedFeedItems = cached
            showHomeFeed(cached)
        }
        loadHomeFeed()

        if (savedInstanceState != null) {
            // Restoring happens only when the saved state holds a stream URL; other keys fall back
            // to defaults.
            val url = savedInstanceState.getString("restore_url")
            if (url != null && Uri.parse(url).scheme in LOCAL_SCHEMES) {
                // A local file has no page to load: it plays again, from the saved position.
                handleLocalFileIntent(Intent().putExtra("local_uri", url)
                    .putExtra("local_title", savedInstanceState.getString("restore_title")))
                playerManager.getPlayer().seekTo(savedInstanceState.getLong("restore_position_ms", 0L))
            } else if (url != null) {
                // A missing or zero position becomes null, so no seek is queued; a saved 90000
                // stays 90000.
                pendingSeekMs = savedInstanceState.getLong("restore_position_ms", 0L).takeIf { it > 0L }
                pendingRestoreFullscreen = savedInstanceState.getBoolean("restore_fullscreen", false)
                currentThumbnailUrl = savedInstanceState.getString("restore_thumbnail") ?: ""
                videoTitle.text = savedInstanceState.getString("restore_title") ?: ""
                videoMeta.text = savedInstanceState.getString("restore_uploader") ?: ""
                // The player layout and poster are shown before the stream reloads, so the screen
                // does not flash the feed during recreation.
                playerView.visibility = View.VISIBLE
                feedSection.visibility = View.GONE
                playerSection.visibility = View.VISIBLE
                showPlayerPoster(currentThumbnailUrl)
                lifecycleScope.launch {
                    // The result is not read here; observeStates was registered earlier in
                    // onCreate.
                    repository.loadStream(url)
                }
            }
        }
    }

    /*
     * The activity hosts the home feed, search and a media player, and maps remote and media keys onto
     * playback. handleLocalFileIntent turns a local file intent into a minimal StreamSet, switches the
     * screen from feed to player and plays the file through a lazily created PlayerManager.
     * loadHomeFeed runs on the lifecycle scope, prefers a feed personalized from search history,
     * caches any non-empty result and then prewarms the player. currentStreams and playerReady are the
     * shared state: key handling, state saving and playback read them, and playerManager may only be
     * used once playerReady is true.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Nothing is saved until a video is set, and the position is saved only when the player
        // exists.
        val streams = currentStreams ?: return
        outState.putString("restore_url", streams.pageUrl)
        outState.putString("restore_title", streams.title)
        outState.putString("restore_uploader", streams.uploader)
        outState.putString("restore_thumbnail", currentThumbnailUrl)
        if (playerReady) outState.putLong("restore_position_ms", playerManager.getPlayer().currentPosition)
        outState.putBoolean("restore_fullscreen", isFullscreen)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (isFullscreen) {
            // Fit the player frame to the new screen height, keeping a minimum of 220dp
            val metrics = resources.displayMetrics
            // Example: 1080 px high at density 2.0 gives 540 dp, minus 32 is 508 dp, converted
            // back to pixels; a 400 px screen gives 168 dp, which is raised to 220.
            playerFrame.layoutParams.height =
                dpToPx(((metrics.heightPixels / metrics.density).toInt() - 32).coerceAtLeast(PLAYER_HEIGHT_DP))
            playerFrame.requestLayout()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes later getIntent calls return this intent instead of the one that first launched
        // the activity.
        setIntent(intent)
        handleLocalFileIntent(intent)
    }

    private fun handleLocalFileIntent(intent: Intent) {
        val localUri = intent.getStringExtra("local_uri") ?: return
        val localTitle = intent.getStringExtra("local_title") ?: ""
        stopService(Intent(this, PlaybackService::class.java))

        // For a local file only the title and URI are known, so there is no separate audio, no
        // duration, no related videos and no subtitles.
        val streams = StreamSet(
            title = localTitle,
            uploader = "",
            durationSeconds = 0L,
            pageUrl = localUri,
            dashMpdUrl = null,
            videoStreams = emptyList(),
            audioStreams = emptyList(),
            subtitles = emptyList(),
            relatedItems = emptyList()
        )
        currentStreams = streams
        currentThumbnailUrl = ""
        videoTitle.text = localTitle
        videoMeta.text = ""
        statusText.text = ""
        hideSuggestions()
        playerView.visibility = View.VISIBLE
        feedSection.visibility = View.GONE
        playerSection.visibility = View.VISIBLE
        // Nullable lookup, so a controller layout without this button is simply skipped.
        playerView.findViewById<View?>(R.id.playerDownloadButton)?.visibility = View.GONE
        hidePlayerPoster(); hidePlayerError(); hideEndScreen(); hideRelatedSection()
        // Must run before playUrl, because playerManager is lateinit and is first assigned there.
        ensurePlayerManager()
        playerManager.playUrl(localUri)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are handled here; everything else, and every key while no video is
        // loaded, goes to default dispatch.
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)
        if (!isVideoLoaded()) return super.dispatchKeyEvent(event)
        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                // Center and Enter reach a focused text field or clickable view, such as a
                // controller button, before they toggle playback.
                if (shouldLetFocusedViewHandleCenter()) {
                    return super.dispatchKeyEvent(event)
                }
                val willPlay = togglePlayPause()
                playerView.showController()
                // Focus goes to the button now on screen: pause once playback starts, play once it
                // stops.
                focusPlayPauseButton(willPlay)
                return true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // Left and Right seek by 10 s unless focus is on a view that moves sideways
                // itself: a text field, a spinner, the progress bar or a bottom tab.
                if (isHorizontalNavFocus()) return super.dispatchKeyEvent(event)
                seekBy(-10_000L, seekBackLabel); playerView.showController(); return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (isHorizontalNavFocus()) return super.dispatchKeyEvent(event)
                seekBy(10_000L, seekForwardLabel); playerView.showController(); return true
            }
            KeyEvent.KEYCODE_MEDIA_PLAY -> { playerManager.getPlayer().play(); playerView.showController(); return true }
            KeyEvent.KEYCODE_MEDIA_PAUSE -> { playerManager.getPlayer().pause(); playerView.showController(); return true }
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                val willPlay = togglePlayPause()
                playerView.showController()
                focusPlayPauseButton(willPlay)
                return true
            }
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> { seekBy(10_000L, seekForwardLabel); playerView.showController(); return true }
            KeyEvent.KEYCODE_MEDIA_REWIND -> { seekBy(-10_000L, seekBackLabel); playerView.showController(); return true }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun shouldLetFocusedViewHandleCenter(): Boolean {
        val focused = currentFocus ?: return false
        return focused is EditText || focused.isClickable
    }

    private fun isHorizontalNavFocus(): Boolean {
        val focused = currentFocus ?: return false
        if (focused is EditText || focused is Spinner) return true
        return when (focused.id) {
            androidx.media3.ui.R.id.exo_progress,
            R.id.bottomHome, R.id.bottomShorts, R.id.bottomGame,
            R.id.bottomFiles, R.id.bottomMe -> true
            else -> false
        }
    }

    /**
     * Both the visible player and a set StreamSet are needed, so a hidden player with old streams
     * ignores playback keys.
     */
    private fun isVideoLoaded(): Boolean =
        playerView.visibility == View.VISIBLE && currentStreams != null

    private fun focusPlayPauseButton(willPlay: Boolean) {
        val id = if (willPlay) androidx.media3.ui.R.id.exo_pause else androidx.media3.ui.R.id.exo_play
        playerView.findViewById<View?>(id)?.requestFocus()
    }

    private fun loadHomeFeed() {
        lifecycleScope.launch {
            feedLoading = true
            // Skeletons appear only on a first load, so a cached feed stays on screen while it
            // refreshes.
            if (cachedFeedItems.isEmpty()) {
                loadingBar.visibility = View.VISIBLE
                statusText.text = getString(R.string.status_loading)
                resultsAdapter.showSkeletons(SKELETON_CARD_COUNT)
            }
            val history = searchHistory.load()
            var items = if (history.isNotEmpty()) repository.loadPersonalizedFeed(history)
                        else repository.loadHomeFeed()
            // Fall back to the generic feed when the personalized one comes back empty
            if (items.isEmpty() && history.isNotEmpty()) items = repository.loadHomeFeed()
            // The cache file and the in-memory list are written only for a non-empty result.
            if (items.isNotEmpty()) { cachedFeedItems = items; homeFeedCache.save(items) }
            feedLoading = false
            // A feed that arrives late is not shown if the user has typed a search or opened the
            // player. An empty fetch with cached items leaves the screen unchanged.
            if (searchInput.text.isNullOrBlank() && playerSection.visibility != View.VISIBLE) {
                loadingBar.visibility = View.GONE
                if (items.isEmpty()) {
                    if (cachedFeedItems.isEmpty()) {
                        resultsAdapter.hideSkeletons(); statusText.text = getString(R.string.status_idle)
                        updateEmptyWatermark()
                    }
                } else showHomeFeed(items)
            }
            // Runs after every feed load, whether or not it returned items.
            prewarmPlayer()
        }
    }

    private fun ensurePlayerManager() {
        // Idempotent: later calls keep the existing manager.
        if (playerReady) return
        prewarmJob?.cancel(); prewarmJob = null
        playerManager = PlayerManager(this, okHttpClient)
        playerManager.applyWakeMode(); playerManager.bind(playerView); attachPlayerListener()
        // The flag is set only after bind and the listener are in place, so playback code never
        // sees a half-built manager.
        playerReady = true
    }

    /*
     * Holds the main screen's state: it builds a shared HTTP client, warms up a PlayerManager on a
     * background coroutine and hands it to the main thread, then fills the results list with the home
     * feed, with up to five recently watched entries placed under a header in front.
     */
    private fun prewarmPlayer() {
        // Returns early when a player is already ready or a warm-up is still running, so at most
        // one PlayerManager is built at a time.
        if (playerReady || prewarmJob?.isActive == true) return
        prewarmJob = lifecycleScope.launch(Dispatchers.Default) {
            val pm = PlayerManager(this@MainActivity, okHttpClient)
            // set once the main thread has taken ownership of the player and bound it to the view
            val claimed = Ref.BooleanRef()
            try {
                withContext(Dispatchers.Main) { bindPrewarmedPlayer(pm, claimed) }
            } finally {
                // If the job is cancelled before the main-thread handoff, withContext throws, and
                // the player nobody owns is released here instead of leaking, on the main thread
                // its calls belong to.
                if (!claimed.element) withContext(NonCancellable + Dispatchers.Main) { pm.release() }
            }
        }
    }

    internal fun attachPlayerListener() {
        playerManager.getPlayer().addListener(playerListener)
    }

    private fun showHomeFeed(items: List<VideoItem>) {
        cachedFeedItems = items
        showingHomeFeed = true
        // prepend recently watched
        val history = watchHistory.load().take(MAX_CONTINUE_WATCHING).map { entry ->
            VideoItem(entry.title, entry.uploader, entry.durationSeconds, entry.pageUrl, entry.thumbnailUrl)
        }
        if (history.isNotEmpty()) {
            val header = getString(R.string.history_continue_watching)
            resultsAdapter.submitWithHeader(header, history, items)
        } else {
            resultsAdapter.submit(items)
        }
        // Clears any earlier status message once the feed is on screen.
        statusText.text = ""
        updateEmptyWatermark()
    }

    /*
     * Sets up the main screen and its video player: category chips, service shortcuts, player
     * controller buttons and bottom tabs each call a handler, and touches on the player view are
     * sorted into volume or brightness swipes, taps and double-taps. Each touch sequence uses swipe
     * state that is reset on every ACTION_DOWN, and the tap handlers do nothing until playerReady is
     * true. playerView and playerManager are lateinit, so both must be assigned before
     * setupLandingPage runs, because it attaches listeners to playerView and the speed handlers call
     * playerManager. Playback speed comes either from a fixed step table or from a custom value that
     * takes precedence over it.
     */
    private fun setupLandingPage() {
        chipAll = findViewById(R.id.chipAll)
        chipShorts = findViewById(R.id.chipShorts)
        chipMusic = findViewById(R.id.chipMusic)
        chipAction = findViewById(R.id.chipAction)

        chipAll.setOnClickListener {
            showHome()
        }
        chipShorts.setOnClickListener {
            loadCategory(QUERY_SHORTS, chipShorts)
        }
        chipMusic.setOnClickListener {
            loadCategory(QUERY_MUSIC, chipMusic)
        }
        chipAction.setOnClickListener {
            loadCategory(QUERY_ACTION, chipAction)
        }
        // Starts with the "all" chip highlighted, matching the home content.
        selectChip(chipAll)

        findViewById<View>(R.id.shortcutYouTube).setOnClickListener {
            openService("https://www.youtube.com", "com.google.android.youtube")
        }
        findViewById<View>(R.id.shortcutWhatsApp).setOnClickListener {
            openService(
                "https://www.whatsapp.com",
                "com.whatsapp",
                "com.whatsapp.w4b"
            )
        }
        findViewById<View>(R.id.shortcutFacebook).setOnClickListener {
            openService(
                "https://www.facebook.com",
                "com.facebook.katana",
                "com.facebook.lite"
            )
        }
        findViewById<View>(R.id.shortcutInstagram).setOnClickListener {
            openService("https://www.instagram.com", "com.instagram.android")
        }
        findViewById<View>(R.id.shortcutSites).setOnClickListener {
            showSitesDialog()
        }

        findViewById<ImageButton>(R.id.playerDownloadButton).setOnClickListener {
            showDownloadQualitySheet()
        }
        findViewById<ImageButton>(R.id.playerShareButton).setOnClickListener {
            shareCurrentVideo()
        }
        playerSpeedButton = findViewById(R.id.playerSpeedButton)
        playerSpeedButton.setOnClickListener {
            cyclePlaybackSpeed()
        }
        // Returning true consumes the long press, so the click listener does not also cycle the
        // speed.
        playerSpeedButton.setOnLongClickListener {
            showCustomSpeedDialog()
            true
        }
        // Sets the button label to the current speed before the user has pressed anything.
        updateSpeedButton()
        playerLockButton = findViewById(R.id.playerLockButton)
        playerLockButton.setOnClickListener {
            togglePlayerLock()
        }
        findViewById<ImageButton>(R.id.playerMusicButton).setOnClickListener {
            playAsMusic()
        }
        playerFullscreenButton = findViewById(R.id.playerFullscreenButton)
        playerFullscreenButton.setOnClickListener {
            setFullscreen(!isFullscreen)
        }
        findViewById<ImageButton>(R.id.playerMoreButton).setOnClickListener {
            showPlayerMoreMenu(it)
        }
        playerCloseButton = findViewById(R.id.playerCloseButton)
        playerCloseButton.setOnClickListener {
            closePlayer()
        }

        bottomNav = findViewById(R.id.bottomNav)
        // This looks up controller buttons inside playerView, so playerView must already be
        // assigned.
        setupControllerFocusHandling()

        // Tap / double-tap controls on the video area.
        seekBackLabel = findViewById(R.id.seekBackLabel)
        seekForwardLabel = findViewById(R.id.seekForwardLabel)
        centerPlayPauseIcon = findViewById(R.id.centerPlayPauseIcon)
        val gestureDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            // Taking the touch from its start keeps PlayerView's own tap handling (a toggle of the
            // controls) out of the taps below.
            override fun onDown(e: MotionEvent): Boolean = true

            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                if (!playerReady) return true
                // Toggles play/pause only when the controller is already showing or playback is
                // paused; otherwise the first tap just reveals the controls. Single taps are
                // confirmed after the double-tap timeout, so a double tap never triggers this.
                if (playerView.isControllerFullyVisible || !playerManager.getPlayer().isPlaying) {
                    val nowPlaying = togglePlayPause()
                    showCenterPlayPauseIcon(nowPlaying)
                    playerView.showController()
                } else {
                    playerView.showController()
                }
                return true
            }

            override fun onDoubleTap(e: MotionEvent): Boolean {
                if (!playerReady) return true
                // The view is split into thirds. With a width of 900, a double tap at x < 300
                // seeks back 10 s, at x > 600 seeks forward 10 s, and anywhere in between toggles
                // play/pause.
                val width = playerView.width.toFloat()
                when {
                    e.x < width / 3f -> seekBy(-10_000L, seekBackLabel)
                    e.x > width * 2f / 3f -> seekBy(10_000L, seekForwardLabel)
                    else -> {
                        val nowPlaying = togglePlayPause()
                        showCenterPlayPauseIcon(nowPlaying)
                    }
                }
                playerView.showController()
                return true
            }
        })
        playerView.setOnTouchListener { _, event ->
            // The detector sees every event, moves included, so a touch that left the tap region
            // (a swipe, or a drag handed to the parent) never ends as a tap.
            val tapHandled = gestureDetector.onTouchEvent(event)
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    swipeGesture = SwipeGesture.NONE
                    swipePassedToParent = false
                    swipeStartX = event.x
                    swipeStartY = event.y
                    swipeStartVolume = audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: 0
                    // A negative screenBrightness means the window follows the system brightness,
                    // so 0.5 is used as the starting point for the swipe.
                    val current = window.attributes.screenBrightness
                    swipeStartBrightness = if (current < 0f) 0.5f else current
                    // Stops ancestors from intercepting the touch until the gesture has been
                    // classified.
                    playerView.parent?.requestDisallowInterceptTouchEvent(true)
                }
                MotionEvent.ACTION_MOVE -> {
                    if (!swipePassedToParent) {
                        if (swipeGesture == SwipeGesture.NONE) {
                            val dx = event.x - swipeStartX
                            val dy = event.y - swipeStartY
                            // Classification waits until the finger moves past touch slop. A drag
                            // counts as vertical only when |dy| > 1.5·|dx|; for example, dx=10 and
                            // dy=20 is vertical because 20 > 15.
                            val touchSlop = ViewConfiguration.get(this).scaledTouchSlop
                            if (abs(dy) > touchSlop || abs(dx) > touchSlop) {
                                if (abs(dy) > abs(dx) * 1.5f) {
                                    val width = playerView.width.toFloat()
                                    swipeGesture = when {
                                        // The starting x, not the current x, picks the control:
                                        // the left third adjusts brightness, the right third
                                        // adjusts volume, and the middle third gives no swipe.
                                        swipeStartX < width / 3f -> SwipeGesture.BRIGHTNESS
                                        swipeStartX > width * 2f / 3f -> SwipeGesture.VOLUME
                                        else -> SwipeGesture.NONE
                                    }
                                }
                                // A horizontal drag or a vertical drag in the middle third goes to
                                // the parent. Interception is allowed again so the parent can
                                // scroll.
                                if (swipeGesture == SwipeGesture.NONE) {
                                    swipePassedToParent = true
                                    playerView.parent?.requestDisallowInterceptTouchEvent(false)
                                }
                            }
                        }
                        // Runs on every move once a swipe is chosen, including the move that chose
                        // it, using the current y.
                        when (swipeGesture) {
                            SwipeGesture.VOLUME -> applyVolumeSwipe(event.y)
                            SwipeGesture.BRIGHTNESS -> applyBrightnessSwipe(event.y)
                            SwipeGesture.NONE -> { }
                        }
                    }
                }
            }
            val handled = (swipeGesture != SwipeGesture.NONE) || (!swipePassedToParent && tapHandled)
            // Clears the swipe state, once read above, so the next touch starts fresh.
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                swipeGesture = SwipeGesture.NONE
                swipePassedToParent = false
            }
            handled
        }

        // The order of these lists matches the indices passed to selectBottomTab (0 home through 4
        // me).
        bottomTabLabels = listOf(
            findViewById(R.id.bottomHomeLabel),
            findViewById(R.id.bottomShortsLabel),
            findViewById(R.id.bottomGameLabel),
            findViewById(R.id.bottomFilesLabel),
            findViewById(R.id.bottomMeLabel),
        )
        bottomTabIcons = listOf(
            findViewById(R.id.bottomHomeIcon),
            findViewById(R.id.bottomShortsIcon),
            findViewById(R.id.bottomGameIcon),
            findViewById(R.id.bottomFilesIcon),
            findViewById(R.id.bottomMeIcon),
        )
        findViewById<View>(R.id.bottomHome).setOnClickListener {
            selectBottomTab(TAB_HOME)
            showHome()
        }
        findViewById<View>(R.id.bottomShorts).setOnClickListener {
            selectBottomTab(TAB_SHORTS)
            loadCategory(QUERY_SHORTS, chipShorts)
        }
        findViewById<View>(R.id.bottomGame).setOnClickListener {
            selectBottomTab(TAB_GAME)
            // Gaming has no matching chip, so null is passed in place of a chip view.
            loadCategory(QUERY_GAMING, null)
        }
        findViewById<View>(R.id.bottomFiles).setOnClickListener {
            selectBottomTab(TAB_FILES)
            // The Files tab stays selected in this activity while FilesActivity is on top of it.
            startActivity(Intent(this, FilesActivity::class.java))
        }
        findViewById<View>(R.id.bottomMe).setOnClickListener {
            selectBottomTab(TAB_ME)
            showMeDialog()
        }
        // The home tab is selected at startup.
        selectBottomTab(TAB_HOME)
    }

    /**
     * Keeps the player controller visible while keyboard or D-pad focus is on one of its buttons.
     * A timeout of 0 disables auto-hide; when focus moves to a view outside the buttons, a
     * 2-second auto-hide is restored.
     */
    private fun setupControllerFocusHandling() {
        val playButton = playerView.findViewById<View>(androidx.media3.ui.R.id.exo_play)
        val pauseButton = playerView.findViewById<View>(androidx.media3.ui.R.id.exo_pause)
        val downloadButton = playerView.findViewById<View>(R.id.playerDownloadButton)
        val shareButton = playerView.findViewById<View>(R.id.playerShareButton)
        val fullscreenButton = playerView.findViewById<View>(R.id.playerFullscreenButton)
        val speedButton = playerView.findViewById<View>(R.id.playerSpeedButton)
        val lockButton = playerView.findViewById<View>(R.id.playerLockButton)
        val musicButton = playerView.findViewById<View>(R.id.playerMusicButton)
        val moreButton = playerView.findViewById<View>(R.id.playerMoreButton)
        // listOfNotNull skips any button id that the controller layout does not contain.
        val controlButtons = listOfNotNull(
            playButton, pauseButton, downloadButton, shareButton, fullscreenButton,
            speedButton, lockButton, musicButton, moreButton,
        )

        val focusListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                playerView.controllerShowTimeoutMs = 0
                playerView.showController()
            } else {
                val currentFocus = currentFocus
                // The auto-hide timeout is restored only when some view outside the buttons holds
                // focus; if nothing is focused, the timeout is left unchanged.
                if (currentFocus != null) {
                    // Compares by identity and also checks hasFocus, so focus on a child of a
                    // button counts as still inside the controls.
                    val stillInControls = controlButtons.any { it === currentFocus || it.hasFocus() }
                    if (!stillInControls) {
                        playerView.controllerShowTimeoutMs = CONTROLLER_TIMEOUT_MS
                        playerView.showController()
                    }
                }
            }
        }
        for (button in controlButtons) {
            // All buttons share one listener, so moving focus between buttons never restores the
            // auto-hide timeout.
            button.onFocusChangeListener = focusListener
        }
    }

    /**
     * Stepping clears any custom speed and wraps around, so the press after 3x returns to 0.25x.
     */
    private fun cyclePlaybackSpeed() {
        customSpeed = null
        currentSpeedIndex = (currentSpeedIndex + 1) % PLAYBACK_SPEEDS.size
        applyPlaybackSpeed()
    }

    private fun applyPlaybackSpeed() {
        // A custom speed from the dialog wins over the table entry; otherwise the entry at
        // currentSpeedIndex is used.
        val speed = customSpeed ?: PLAYBACK_SPEEDS[currentSpeedIndex]
        playerManager.setPlaybackSpeed(speed)
        // Refreshes the button label after the player has been updated, so the label matches the
        // speed in effect.
        updateSpeedButton()
    }

    /*
     * Runs the main screen's switch between the home feed and a video player, and the player's speed,
     * lock, fullscreen and watch-history behaviour. Playback speed is held in two fields: customSpeed,
     * when set, overrides the preset chosen by currentSpeedIndex. isControllerLocked decides whether
     * fullscreen changes may change the screen orientation. While a video plays, a coroutine in
     * lifecycleScope saves the watch position every 15 seconds. closePlayer saves one last time, stops
     * that coroutine and playback, and only then clears the stream state and views.
     */
    private fun updateSpeedButton() {
        val speed = customSpeed ?: PLAYBACK_SPEEDS[currentSpeedIndex]
        playerSpeedButton.text = formatSpeedLabel(speed)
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
            playerView.controllerShowTimeoutMs = CONTROLLER_TIMEOUT_MS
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
        playerView.controllerShowTimeoutMs = CONTROLLER_TIMEOUT_MS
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
                delay(WatchHistory.HISTORY_SAVE_INTERVAL_MS)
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
        // A local file has no page to reopen from history.
        if (!isVideoLoaded() || Uri.parse(streams.pageUrl).scheme in LOCAL_SCHEMES) return
        // Milliseconds are truncated to whole seconds, so 95 800 ms is stored as 95.
        val position = playerManager.getPlayer().currentPosition / 1000
        watchHistory.save(
            pageUrl = streams.pageUrl,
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
            playerFrame.layoutParams.height = dpToPx((screenHeightDp - 32).coerceAtLeast(PLAYER_HEIGHT_DP))
            playerFrame.requestLayout()
            playerFullscreenButton.setImageResource(R.drawable.ic_fullscreen_exit)
            // A locked controller keeps the orientation it froze, so no landscape request is made
            // here.
            if (!isTelevision && !isControllerLocked) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
            hideSystemBars()
        } else {
            playerFrame.layoutParams.height = dpToPx(PLAYER_HEIGHT_DP)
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
        controller?.hide(WindowInsetsCompat.Type.systemBars())
    }

    private fun showSystemBars() {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller?.show(WindowInsetsCompat.Type.systemBars())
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
        setSearchChromeHidden(false)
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

    /*
     * Drives the app's main screen: loading category searches, opening external apps or web pages, the
     * account-style menu, showing and hiding the search chrome, bottom-tab tinting and the download
     * quality sheet. The flags topSectionHidden, searchMode and suppressSuggestionRefresh are shared
     * state that the visibility and search methods read and set, so their order of updates matters. A
     * StreamSet kept in currentStreams feeds the quality sheet. The sheet turns options from
     * qualitySheetOptions into rows, and a tap sends the chosen folder and name through
     * QualityOptionClickListener to onQualityOptionClicked. The lateinit views and helpers must be assigned before any of
     * these methods run, or they throw.
     */
    /**
     * Closes any open player and leaves search mode before highlighting the chip. It then writes
     * the query into the search box with the cursor at the end and starts the search in the
     * activity's lifecycle scope, so the search is cancelled if the activity is destroyed.
     */
    private fun loadCategory(query: String, chip: TextView?) {
        if (isVideoLoaded()) closePlayer()
        searchMode = false
        setTopSectionHidden(false)
        setSearchChromeHidden(false)
        chip?.let { selectChip(it) }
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
            BuildConfig.VERSION_NAME,
            BuildConfig.VERSION_CODE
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
        // A dialog with a message shows no list, so the version line is the title.
        AlertDialog.Builder(this)
            .setTitle(versionLabel)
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
            "GarviDex",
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
            // Disabled rows are dimmed to half opacity, and the listener below only shows the
            // unavailable toast for them.
            row.alpha = if (opt.enabled) 1f else 0.5f
            // Mark the video row matching the preselected stream.
            val isSelected = opt.enabled &&
                opt.quality != DownloadQuality.AUDIO &&
                opt.subtitleStream == null &&
                videoSelection?.stream?.url == opt.streamUrl
            check.visibility = if (isSelected) View.VISIBLE else View.GONE
            row.setOnClickListener(
                QualityOptionClickListener(opt, this, dialog, renameField, folderValues, folderSpinner, streams)
            )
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

    /*
     * Builds and handles a bottom-sheet menu of download choices for one video, and routes the user's
     * choice to the right download call. qualitySheetOptions turns a StreamSet into QualityOption
     * entries in a fixed order: high-resolution DASH tiers, then progressive video, then audio, then
     * subtitles. The handler onQualityOptionClicked checks the chosen entry and picks a subtitle, DASH or
     * progressive download. Two FlowCollector classes map repository and downloader state onto the
     * screen, and observeStates starts both. Search input is trimmed and normalized, then passed to a
     * coroutine, and the open sheet is kept in qualitySheetDialog so it can be dismissed later.
     */
    /**
     * The returned list keeps insertion order, so DASH tiers always come before progressive, audio
     * and subtitle entries.
     */
    private fun qualitySheetOptions(streams: StreamSet): List<QualityOption> {
        val options = mutableListOf<QualityOption>()

        // Checked only in the progressive loop. When several qualities pick the same stream URL,
        // only the first gets an entry, so BEST keeps it ahead of P1080 and lower.
        val usedUrls = mutableSetOf<String>()

        fun addRaw(
            quality: DownloadQuality,
            label: String,
            sublabel: String,
            sublabelPrefix: String,
            estimatedSizeBytes: Long,
            streamUrl: String?,
            audio: AudioStream?,
            subtitle: SubtitlesStream?,
            dashVideo: VideoStream?,
            dashAudio: AudioStream?,
            dashAudioUrl: String?,
            enabled: Boolean
        ) {
            options.add(
                QualityOption(
                    quality,
                    label,
                    sublabel,
                    sublabelPrefix,
                    estimatedSizeBytes,
                    streamUrl,
                    audio,
                    subtitle,
                    dashVideo,
                    dashAudio,
                    dashAudioUrl,
                    enabled
                )
            )
        }

        // Adds at most one entry per height. An MP4 DASH pair is tried first, then a WebM pair,
        // and only when neither pair exists is a disabled placeholder added.
        for (h in listOf(2160, 1440, 1080)) {
            val dash = QualitySelector.selectDash(streams.videoStreams, streams.audioStreams, h)
            if (dash != null) {
                // A null URL skips this height entirely. It does not fall back to WebM and adds no
                // placeholder.
                val mainUrl = dash.video.url ?: continue
                val audioUrl = dash.audio.url ?: continue
                val bytes = QualitySelector.estimateDashSizeBytes(dash.video, dash.audio, streams.durationSeconds)
                val quality = when (h) {
                    2160 -> DownloadQuality.DASH_2160
                    1440 -> DownloadQuality.DASH_1440
                    else -> DownloadQuality.DASH_1080
                }
                val title = "${dash.actualLabel} · MP4"
                addRaw(
                    quality,
                    title,
                    formatEstimatedSize(bytes),
                    "",
                    bytes,
                    mainUrl,
                    null,
                    null,
                    dash.video,
                    dash.audio,
                    audioUrl,
                    true
                )
            } else {
                val dashWebm = QualitySelector.selectDashWebm(streams.videoStreams, streams.audioStreams, h)
                if (dashWebm != null) {
                    val vUrl = dashWebm.video.url
                    // As in the MP4 branch, a missing video or audio URL adds nothing for this
                    // height.
                    if (vUrl != null) {
                        val audioUrl = dashWebm.audio.url
                        if (audioUrl != null) {
                            val bytes = QualitySelector.estimateDashSizeBytes(
                                dashWebm.video,
                                dashWebm.audio,
                                streams.durationSeconds
                            )
                            val quality = when (h) {
                                2160 -> DownloadQuality.DASH_WEBM_2160
                                1440 -> DownloadQuality.DASH_WEBM_1440
                                else -> DownloadQuality.DASH_WEBM_1080
                            }
                            val title = "${dashWebm.actualLabel} · ${getString(R.string.download_format_webm)}"
                            addRaw(
                                quality,
                                title,
                                formatEstimatedSize(bytes),
                                "",
                                bytes,
                                vUrl,
                                null,
                                null,
                                dashWebm.video,
                                dashWebm.audio,
                                audioUrl,
                                true
                            )
                        }
                    }
                } else {
                    // The wording depends on whether video-only streams at this height include a
                    // webm extension.
                    val vp9Only = QualitySelector.videoOnlyExtensionsAtHeight(streams.videoStreams, h).contains("webm")
                    val msg = if (vp9Only) {
                        getString(R.string.download_unavailable_vp9, h)
                    } else {
                        getString(R.string.download_unavailable_video, h)
                    }
                    val dummyQuality = when (h) {
                        2160 -> DownloadQuality.DASH_WEBM_2160
                        1440 -> DownloadQuality.DASH_1440
                        else -> DownloadQuality.DASH_1080
                    }
                    // The placeholder has enabled false and size -1, so tapping it only shows the
                    // unavailable toast.
                    addRaw(dummyQuality, "${h}p · MP4", msg, "", -1L, null, null, null, null, null, null, false)
                }
            }
        }

        // BEST is listed first so it claims a shared URL before a fixed resolution that resolves
        // to the same stream.
        val progressivePriority = listOf(
            DownloadQuality.BEST,
            DownloadQuality.P1080,
            DownloadQuality.P720,
            DownloadQuality.P480,
            DownloadQuality.P360,
            DownloadQuality.P144
        )

        for (quality in progressivePriority) {
            val picked = QualitySelector.selectVideo(streams.videoStreams, quality) ?: continue
            val videoUrl = picked.stream.url ?: continue
            // Set.add returns false when the URL is already present, which skips the duplicate.
            if (!usedUrls.add(videoUrl)) continue

            val bytes = QualitySelector.estimateVideoSizeBytes(picked.stream, streams.durationSeconds)
            val title = if (quality == DownloadQuality.BEST) {
                getString(R.string.settings_quality_best)
            } else {
                picked.actualLabel
            }

            // Only BEST shows the actual label, for example "1080p • <size>". For the other
            // qualities the empty text is filtered out, so only the size remains.
            val sublabelPrefix = if (quality == DownloadQuality.BEST) picked.actualLabel else ""
            val display = listOf(sublabelPrefix, formatEstimatedSize(bytes))
                .filter { it.isNotEmpty() }
                .joinToString(" • ")
            addRaw(
                quality,
                title,
                display,
                sublabelPrefix,
                bytes,
                videoUrl,
                null,
                null,
                null,
                null,
                null,
                true
            )
        }

        for (audio in QualitySelector.selectAudioOptions(streams.audioStreams)) {

            val audioUrl = audio.url ?: continue

            val ext = QualitySelector.audioExtension(audio).uppercase()

            // Integer division by 1000, so 128000 becomes 128. A non-positive bitrate counts as
            // unknown and is left out of the label.
            val bitrate =
                if (audio.averageBitrate > 0)
                    getString(
                        R.string.download_audio_bitrate,
                        audio.averageBitrate / 1000
                    )
                else ""

            // Empty parts are dropped before joining so the label never ends with a dangling
            // separator.
            val label = listOf(getString(R.string.quality_audio), ext, bitrate)
                .filter { it.isNotEmpty() }
                .joinToString(" · ")

            val bytes = QualitySelector.estimateAudioSizeBytes(audio, streams.durationSeconds)

            addRaw(DownloadQuality.AUDIO, label, formatEstimatedSize(bytes), "", bytes, audioUrl, audio, null, null, null, null, true)
        }

        val subtitleLangs = mutableSetOf<String>()

        // Sorting by language tag makes entries with the same tag adjacent. Because sortedBy is
        // stable, the first stream for each tag in the original order is the one kept.
        for (s in streams.subtitles.sortedBy { s ->
            s.languageTag
        }) {
            val tag = s.languageTag!!

            if (!subtitleLangs.add(tag)) continue

            val extra = if (s.isAutoGenerated) {
                "$tag · auto-generated"
            } else {
                tag
            }

            addRaw(DownloadQuality.AUDIO, getString(R.string.download_subtitle), extra, extra, -1L, null, null, s, null, null, null, true)
        }

        return options
    }

    private fun probeExactSizes(
        dialog: BottomSheetDialog,
        optionViews: List<Pair<QualityOption, TextView>>
    ) {

        // A new client is built for each probe. callTimeout caps each whole request at 1.5
        // seconds, so a slow server cannot hold the sheet's size text for long.
        val client = OkHttpClient.Builder()
            .callTimeout(1500, TimeUnit.MILLISECONDS)
            .connectTimeout(1500, TimeUnit.MILLISECONDS)
            .readTimeout(1500, TimeUnit.MILLISECONDS)
            .build()

        // lifecycleScope cancels the probe when the activity is destroyed.
        lifecycleScope.launch {
            launchExactSizeProbes(this, optionViews, client, dialog)
        }
    }

    /**
     * Returns an empty string for zero or negative sizes. Values of 1 MiB or more use truncated
     * MiB, for example 5,500,000 gives 5. Smaller values use KiB, for example 500,000 gives 488.
     */
    fun formatExactSize(bytes: Long): String {
        return when {
            bytes <= 0 -> ""

            bytes >= 1024L * 1024L ->
                getString(R.string.download_size_exact_mb, bytes / (1024L * 1024L))

            else ->
                getString(R.string.download_size_exact_kb, bytes / 1024L)
        }
    }

    /**
     * Uses binary units, and only gigabytes get a decimal, for example 1,610,612,736 gives "1.5
     * GB". The format uses the default locale, so the separator may be a comma.
     */
    private fun formatBytes(bytes: Long): String {
        return when {

            bytes >= 1024L * 1024L * 1024L ->
                "%.1f GB".format(bytes / (1024.0 * 1024.0 * 1024.0))

            bytes >= 1024L * 1024L ->
                "%d MB".format(bytes / (1024L * 1024L))

            bytes >= 1024L ->
                "%d KB".format(bytes / 1024L)

            else ->
                "$bytes B"
        }
    }

    /**
     * Any exception, such as storage that cannot be read, reports 0 bytes free instead of
     * throwing.
     */
    private fun freeSpaceBytes(): Long {

        return try {

            val stat = StatFs(Environment.getExternalStorageDirectory().path)

            stat.availableBytes

        } catch (e: Exception) {

            0L
        }
    }

    internal fun downloadSubtitleFile(
        streams: StreamSet,
        subtitle: SubtitlesStream
    ) {

        // Without a URL no coroutine starts; the user only sees the no-captions toast.
        val url = subtitle.url ?: run {
            Toast.makeText(this, R.string.subtitle_no_captions, Toast.LENGTH_SHORT).show()
            return
        }

        lifecycleScope.launch {

            Toast.makeText(this@MainActivity, R.string.subtitle_downloading, Toast.LENGTH_SHORT).show()

            // A false result reuses the no-captions message, so failure and an empty track look
            // the same to the user.
            val ok = downloader.downloadSubtitle(streams.title, url, subtitle.languageTag)

            Toast.makeText(
                this@MainActivity,
                if (ok) R.string.subtitle_saved else R.string.subtitle_no_captions,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Clearing the field after dismissing means a second call with no sheet open does nothing.
     */
    private fun dismissQualitySheet() {
        qualitySheetDialog?.dismiss()
        qualitySheetDialog = null
    }

    /**
     * Each collect suspends until its flow ends, so the two flows need separate coroutines; inside
     * one coroutine the second collect would never start.
     */
    private fun observeStates() {
        lifecycleScope.launch {
            repository.state.collect(VideoStateCollector(this@MainActivity))
        }
        lifecycleScope.launch {
            downloader.state.collect(DownloadStateCollector(this@MainActivity))
        }
    }

    private fun doSearch() {
        // The top section is shown again before the empty check, so even a blank search brings it
        // back.
        setTopSectionHidden(false)
        val input = searchInput.text.toString().trim()
        if (input.isEmpty()) return
        hideSuggestions()
        val url = normalizeToWatchUrl(input)

        lifecycleScope.launch {
            doSearch(url, input)
        }
    }

    /**
     * Both substrings are required, so a watch link that only carries a list= parameter returns
     * false because it lacks the playlist path.
     */
    fun isPlaylistUrl(input: String): Boolean {
        return input.contains("youtube.com/playlist") && input.contains("list=")
    }

    /*
     * Lets the user queue a whole playlist for download and drives the search-suggestion dropdown and
     * voice input for the search box. For a playlist, it fetches the items, shows a single-choice
     * quality dialog, checks the estimated total size against free space, adds each video to a
     * persistent download queue and schedules a worker to drain it. Suggestions show saved history
     * when the input is empty, hide for URL-like input, and otherwise merge history matches with
     * remote suggestions after a debounce. suggestionJob is shared by refresh and hide, and each
     * cancels the previous lookup so a stale result cannot replace a newer one.
     */
    /**
     * Runs in lifecycleScope, so the fetch and dialog are cancelled with the activity; the loading
     * status is cleared whatever the fetch returns.
     */
    internal fun offerPlaylistDownload(playlistUrl: String) {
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
            // A dialog with a message shows no list, and a title is cut at two lines, so the title
            // and the message share a title view of their own.
            AlertDialog.Builder(this@MainActivity)
                .apply {
                    setCustomTitle(TextView(context).apply {
                        text = getString(R.string.playlist_download_title) + "\n\n" + message
                        (24 * resources.displayMetrics.density).toInt().let { setPadding(it, it, it, 0) }
                    })
                }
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
            delay(SUGGESTION_DEBOUNCE_MS)
            val current = searchInput.text.toString().trim()
            if (current.isEmpty() || current != query) return@launch
            val remote = repository.suggestions(current)
            val localMatches = searchHistory.load().filter { it.startsWith(current, ignoreCase = true) }
            // History prefix matches come first, then remote ones not already present
            // (case-insensitive), capped at 8; typing "cat" with history ["cat videos"] and remote
            // ["Cat Videos", "cats"] gives ["cat videos", "cats"].
            val combined = (localMatches + remote.filterNot { r -> localMatches.any { it.equals(r, true) } }).take(MAX_SUGGESTIONS)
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

    internal fun hideSuggestions() {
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
                VOICE_REQUEST
            )
            return
        }
        startListening()
    }

    // This part covers speech recognition,
    // playback toggling and seeking, download gating, and starting downloads.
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
                val matches = results?.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION)
                // Takes the first hypothesis and trims it. A null bundle, a missing list or a
                // blank string all give an empty query, which shows the error status and skips the
                // search.
                val query = matches?.firstOrNull()?.trim().orEmpty()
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
        if (requestCode == VOICE_REQUEST) {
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
        val player = playerManager.getPlayer()
        val shouldPlay = !player.isPlaying
        if (shouldPlay) {
            player.play()
        } else {
            player.pause()
        }
        return shouldPlay
    }

    private fun seekBy(deltaMs: Long, label: TextView) {
        val player = playerManager.getPlayer()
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

    internal fun downloadStreams(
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
            downloadStreams(quality, audioStream, streams, fileNameOverride, subfolderOverride)
        }
    }

    internal fun downloadDashStreams(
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
        // on to the suspend downloadDashStreams.
        val isWebm = (quality == DownloadQuality.DASH_WEBM_1080 || quality == DownloadQuality.DASH_WEBM_1440 || quality == DownloadQuality.DASH_WEBM_2160)
        lifecycleScope.launch {
            downloadDashStreams(video, audio, streams, fileNameOverride, subfolderOverride, isWebm)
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
        menu.menu.add(0, MENU_DOWNLOAD_ID, 0, getString(R.string.download))
        menu.menu.add(0, MENU_PLAY_AS_MUSIC_ID, 1, getString(R.string.play_as_music))
        menu.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                // Returning true marks the click as handled. Any other id returns false and is
                // left to default handling.
                MENU_DOWNLOAD_ID -> { downloadRowVideo(item); true }
                MENU_PLAY_AS_MUSIC_ID -> { playRowAsMusic(item); true }
                else -> false
            }
        }
        menu.show()
    }

    internal fun playBestStream(streams: StreamSet) {
        ensurePlayerManager()
        // Stop any service playback when starting video playback
        stopService(Intent(this, PlaybackService::class.java))
        // Reset speed for new video
        resetPlaybackSpeed()
        currentQuality = PlaybackQuality.Auto
        currentSubtitle = pickSubtitleForPlayback(streams.subtitles)
        // Compares against the previous page before lastPlayedPageUrl is overwritten below, which
        // is why the assignment comes after this check.
        if (streams.pageUrl != lastPlayedPageUrl) {
            playerAutoRetried = false
            playerTried360pFallback = false
            playerTriedAvcFallback = false
            playerTriedResolveOn403 = false
        }
        lastPlayedPageUrl = streams.pageUrl
        hidePlayerError()
        hideEndScreen()
        val source = playbackSourceFor(PlaybackQuality.Auto, streams)
        if (source == null) {
            showPlayerError(
                getString(R.string.player_error_playback),
                getString(R.string.player_error_detail_no_stream)
            )
            return
        }
        // listOfNotNull gives an empty list when no subtitle was picked.
        playSource(source, listOfNotNull(currentSubtitle))
        // Auto removes the min and max video size, undoing any fixed size a previous Dash choice
        // left on the player.
        applyQualityTrackConstraints(PlaybackQuality.Auto)
    }

    private fun playSource(
        source: PlaybackSource,
        subtitles: List<MediaItem.SubtitleConfiguration>,
        positionMs: Long = 0L,
        playWhenReady: Boolean = true
    ) {
        // Only a Single source is checked for a blank URL; a Merged source goes straight to the
        // player.
        if (source is PlaybackSource.Single && source.url.isBlank()) {
            showPlayerError(
                getString(R.string.player_error_playback),
                getString(R.string.player_error_detail_no_stream)
            )
            return
        }
        when (source) {
            is PlaybackSource.Single -> {
                playerManager.playUrl(source.url, subtitles, positionMs, playWhenReady)
                currentPlaybackUrl = source.url
            }
            is PlaybackSource.Merged -> {
                playerManager.playMerged(source.video, source.audio, subtitles, positionMs, playWhenReady)
                currentPlaybackUrl = source.video.url
            }
        }
    }

    /** Resolve the best source for a quality option. Auto tries 1080p progressive first, then DASH. */
    private fun playbackSourceFor(quality: PlaybackQuality, streams: StreamSet): PlaybackSource? =
        when (quality) {
            // Auto tries in this order: a 1080p progressive stream, then the DASH manifest, then a
            // merged video and audio pair, then the first video stream's URL. It returns null only
            // when all of these are missing.
            PlaybackQuality.Auto -> {
                val progressive1080 = QualitySelector.selectVideo(
                    streams.videoStreams,
                    DownloadQuality.P1080
                )
                val progressiveUrl = progressive1080?.stream?.url
                // The DASH manifest is looked at only when no progressive 1080p URL was found.
                val dash = if (progressiveUrl != null) null else streams.dashMpdUrl
                when {
                    progressiveUrl != null -> PlaybackSource.Single(progressiveUrl)
                    dash != null -> PlaybackSource.Single(dash)
                    else -> QualitySelector.selectMergedPair(streams.videoStreams, streams.audioStreams)
                        ?.let { PlaybackSource.Merged(it.video, it.audio) }
                        ?: streams.videoStreams.firstOrNull()?.url?.let { PlaybackSource.Single(it) }
                }
            }
            is PlaybackQuality.Progressive -> {
                val choice = QualitySelector.selectVideo(
                    streams.videoStreams,
                    downloadQualityForHeight(quality.height)
                )
                // Gives null when no stream matches the height, and
                // reapplyPlaybackAtCurrentPosition then leaves playback as it is.
                choice?.stream?.url?.let { PlaybackSource.Single(it) }
            }
            is PlaybackQuality.Dash -> streams.dashMpdUrl?.let { PlaybackSource.Single(it) }
            // Plays the first entry from selectAudioOptions and falls back to the first raw audio
            // stream if that list is empty.
            PlaybackQuality.AudioOnly -> {
                val audioUrl = QualitySelector.selectAudioOptions(streams.audioStreams).firstOrNull()?.url
                    ?: streams.audioStreams.firstOrNull()?.url
                audioUrl?.let { PlaybackSource.Single(it) }
            }
        }

    /**
     * Heights with no match fall to BEST; for example, 1440 gives DownloadQuality.BEST.
     */
    private fun downloadQualityForHeight(height: Int): DownloadQuality =
        when (height) {
            360 -> DownloadQuality.P360
            480 -> DownloadQuality.P480
            720 -> DownloadQuality.P720
            1080 -> DownloadQuality.P1080
            else -> DownloadQuality.BEST
        }

    /**
     * Does nothing without streams, before the player is ready, or when no source resolves. The
     * new quality or subtitle is still stored, so the next rebuild uses it.
     */
    private fun reapplyPlaybackAtCurrentPosition() {
        val streams = currentStreams ?: return
        if (!playerReady) return
        val source = playbackSourceFor(currentQuality, streams) ?: return
        // Position and play-when-ready state are read before playSource replaces the media item,
        // so playback resumes where it was, also when the switch comes while buffering.
        val position = playerManager.getPlayer().currentPosition
        val wasPlaying = playerManager.getPlayer().playWhenReady
        playSource(source, listOfNotNull(currentSubtitle), position, wasPlaying)
        applyQualityTrackConstraints(currentQuality)
    }

    private fun applyQualityTrackConstraints(quality: PlaybackQuality) {
        if (!playerReady) return
        val builder = playerManager.getPlayer().trackSelectionParameters.buildUpon()
        when (quality) {
            is PlaybackQuality.Dash -> {
                // Setting the minimum and maximum to the same size pins the player to that one
                // track size. For example, Dash(720) limits both to 1280x720.
                val (maxW, maxH) = videoSizeForHeight(quality.height)
                builder.setMinVideoSize(maxW, maxH).setMaxVideoSize(maxW, maxH)
            }
            else -> builder.setMinVideoSize(0, 0).setMaxVideoSize(Int.MAX_VALUE, Int.MAX_VALUE)
        }
        playerManager.getPlayer().trackSelectionParameters = builder.build()
    }

    private fun videoSizeForHeight(height: Int): Pair<Int, Int> =
        when (height) {
            360 -> 640 to 360
            480 -> 854 to 480
            720 -> 1280 to 720
            1080 -> 1920 to 1080
            1440 -> 2560 to 1440
            2160 -> 3840 to 2160
            else -> 1920 to 1080
        }

    /**
     * Auto always comes first. Heights run from 2160 down. A height up to 1080 becomes Progressive
     * when a stream can be selected for it. Otherwise it becomes Dash only when a video-only
     * stream exists at that height and there is a manifest. A height that meets neither test is
     * left out.
     */
    private fun qualityMenuOptions(streams: StreamSet): List<PlaybackQuality> {
        val options = mutableListOf<PlaybackQuality>(PlaybackQuality.Auto)
        val heights = listOf(2160, 1440, 1080, 720, 480, 360)
        heights.forEach { height ->
            if (height <= 1080 && QualitySelector.selectVideo(
                    streams.videoStreams,
                    downloadQualityForHeight(height)
                ) != null
            ) {
                options += PlaybackQuality.Progressive(height)
            } else if (QualitySelector.hasVideoOnlyAtHeight(streams.videoStreams, height) &&
                streams.dashMpdUrl != null
            ) {
                options += PlaybackQuality.Dash(height)
            }
        }
        if (streams.audioStreams.isNotEmpty()) {
            options += PlaybackQuality.AudioOnly
        }
        return options
    }

    private fun qualityLabel(option: PlaybackQuality): String =
        when (option) {
            PlaybackQuality.Auto -> getString(R.string.player_quality_auto)
            is PlaybackQuality.Progressive -> "${option.height}p"
            is PlaybackQuality.Dash -> "${option.height}p"
            PlaybackQuality.AudioOnly -> getString(R.string.quality_audio)
        }

    /**
     * A Progressive and a Dash option at the same height get the same menu id.
     */
    private fun qualityMenuItemId(option: PlaybackQuality): Int =
        when (option) {
            PlaybackQuality.Auto -> MENU_QUALITY_AUTO
            is PlaybackQuality.Progressive -> qualityMenuItemIdForHeight(option.height)
            is PlaybackQuality.Dash -> qualityMenuItemIdForHeight(option.height)
            PlaybackQuality.AudioOnly -> MENU_QUALITY_AUDIO
        }

    private fun switchQuality(option: PlaybackQuality) {
        currentQuality = option
        reapplyPlaybackAtCurrentPosition()
    }

    private fun subtitleTracks(streams: StreamSet): List<SubtitlesStream> =
        streams.subtitles
            .groupBy { it.languageTag }
            .mapNotNull { (_, tracks) ->
                tracks.firstOrNull { !it.isAutoGenerated } ?: tracks.firstOrNull()
            }
            .sortedBy { it.languageTag }

    private fun subtitleLabel(track: SubtitlesStream): String {
        val autoGenerated = track.isAutoGenerated
        val languageTag: String = track.languageTag
        return if (autoGenerated) "$languageTag (auto)" else languageTag
    }

    /**
     * Passing null turns subtitles off, since the rebuilt playback gets an empty subtitle list.
     */
    private fun applySubtitleChoice(track: SubtitlesStream?) {
        currentSubtitle = track?.let { buildSubtitleConfig(it) }
        reapplyPlaybackAtCurrentPosition()
    }

    /**
     * Every track is declared as WebVTT and marked as the default selection.
     */
    private fun buildSubtitleConfig(track: SubtitlesStream): MediaItem.SubtitleConfiguration =
        MediaItem.SubtitleConfiguration.Builder(Uri.parse(track.url))
            .setMimeType(MimeTypes.TEXT_VTT)
            .setLanguage(track.languageTag)
            .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
            .build()

    private fun pickSubtitleForPlayback(subtitles: List<SubtitlesStream>): MediaItem.SubtitleConfiguration? {
        if (subtitles.isEmpty()) return null
        // The bare language code is compared for exact equality with languageTag, so a tag such as
        // "en-US" does not match "en".
        val systemLang = Locale.getDefault().language
        val track = subtitles.filter { it.languageTag == systemLang }
            .firstOrNull { !it.isAutoGenerated }
            ?: subtitles.filter { it.languageTag == systemLang }.firstOrNull()
            ?: subtitles.firstOrNull { it.languageTag == "en" && !it.isAutoGenerated }
            ?: subtitles.firstOrNull { it.languageTag == "en" }
            ?: subtitles.firstOrNull { !it.isAutoGenerated }
            ?: subtitles.firstOrNull()
            ?: return null
        return buildSubtitleConfig(track)
    }

    private fun playAsMusic() {
        val streams = currentStreams
        if (streams == null) {
            Toast.makeText(this, R.string.status_no_audio_stream, Toast.LENGTH_SHORT).show()
            return
        }
        if (!streams.pageUrl.startsWith("content://") && !streams.pageUrl.startsWith("file://")) {
            playStreamsAsMusic(streams)
            return
        }
        // Close the video when starting background play
        if (isVideoLoaded()) {
            // Closes the video player before the service starts, so both do not play at once.
            closePlayer()
        }
        val intent = Intent(this, PlaybackService::class.java).apply {
            // The local URI is sent as both the audio URL and the page URL.
            putExtra("audio_url", streams.pageUrl)
            putExtra("title", streams.title)
            putExtra("page_url", streams.pageUrl)
        }
        // Starts PlaybackService as a foreground service, which ContextCompat handles across
        // Android versions.
        ContextCompat.startForegroundService(this, intent)
        Toast.makeText(this, R.string.background_audio_playing, Toast.LENGTH_SHORT).show()
    }

    /*
     * Drives one screen that switches between a video feed and an in-app player, and can move a
     * track's audio into a foreground PlaybackService. A feed row either loads a video or resolves its
     * streams for audio-only playback. Loading a video hides the feed, shows the thumbnail as a poster
     * and asks the repository to load the stream in a coroutine. The StreamSet in currentStreams is
     * shared by retry, audio hand-over, the related-videos section and the end screen, so each of
     * those paths does nothing when it is null. A successful hand-over records the position and page
     * URL in the handedOver fields before local playback stops.
     */
    // -------------------------------------------------------------------------
    // Audio in background (PlaybackService)
    // -------------------------------------------------------------------------

    // Resolves the streams of a feed row and plays them as background audio
    // without showing any video.
    private fun playRowAsMusic(item: VideoItem) {
        lifecycleScope.launch {
            statusText.text = getString(R.string.status_loading)
            // resolveStream suspends, and a null result shows the error status and plays nothing.
            val streams = repository.resolveStream(item.url)
            if (streams == null) {
                statusText.text = getString(R.string.status_error)
                return@launch
            }
            statusText.text = ""
            playStreamsAsMusic(streams)
        }
    }

    // Picks the preferred audio option, falling back to the first audio stream.
    private fun playStreamsAsMusic(streams: StreamSet) {
        // If selectAudioOptions returns an empty list, the URL of the first raw audio stream is
        // used instead. If that list is also empty, audioUrl is null and the toast below is shown.
        // A blank URL is treated the same way.
        val audioUrl = QualitySelector
            .selectAudioOptions(streams.audioStreams).firstOrNull()?.url
            ?: streams.audioStreams.firstOrNull()?.url

        if (audioUrl.isNullOrBlank()) {
            Toast.makeText(this, R.string.status_no_audio_stream, Toast.LENGTH_SHORT).show()
            return
        }

        // If the video player is open, close it and switch to background audio.
        if (isVideoLoaded()) closePlayer()

        // Passes position 0, so the intent never carries a position from the in-app player.
        startBackgroundAudio(streams, audioUrl, 0L)
        Toast.makeText(this, R.string.background_audio_playing, Toast.LENGTH_SHORT).show()
    }

    // Starts the background service with a new track.
    private fun startBackgroundAudio(streams: StreamSet, audioUrl: String, positionMs: Long) {
        // The extras are plain string keys, and whatever reads this intent must use the same
        // spelling.
        val intent = Intent(this, PlaybackService::class.java).apply {
            putExtra("audio_url", audioUrl)
            putExtra("title", streams.title)
            putExtra("page_url", streams.pageUrl)
            putExtra("position_ms", positionMs)
        }
        // startForegroundService lets the service start while the app goes to the background. The
        // platform then requires the service to call startForeground promptly.
        ContextCompat.startForegroundService(this, intent)
    }

    // Transfers audio to PlaybackService at the current position.
    // Without a usable audio stream, or if the service can't be started,
    // local playback is only paused.
    private fun handOverAudioToService() {
        val streams = currentStreams ?: return
        val audioUrl = QualitySelector.selectAudioOptions(streams.audioStreams).firstOrNull()?.url
            ?: streams.audioStreams.firstOrNull()?.url

        if (audioUrl.isNullOrBlank()) {
            playerManager.pause()
            return
        }

        // The position is read before stopPlayback runs below, so the service receives the point
        // the user had reached.
        val posMs = playerManager.getPlayer().currentPosition

        // The try covers only the start call. An exception from startForegroundService is caught
        // here, and no hand-over state is written.
        try {
            startBackgroundAudio(streams, audioUrl, posMs)
        } catch (e: Exception) {
            // Service couldn't be started — pause locally instead.
            playerManager.pause()
            return
        }

        // Handoff completed — commit handover state and stop local playback.
        handedOverPositionMs = posMs
        handedOverPageUrl = streams.pageUrl
        handedOverToService = true
        // These calls run only after a successful start, so a failed hand-over leaves history
        // saving active.
        saveWatchPosition()
        stopHistorySaving()
        playerManager.stopPlayback()
    }

    private fun stopBackgroundAudio() {
        // Stops the service whether or not it is running, and the toast is shown in either case.
        stopService(Intent(this, PlaybackService::class.java))
        Toast.makeText(this, R.string.background_audio_stopped, Toast.LENGTH_SHORT).show()
    }

    private fun loadVideo(item: VideoItem) {
        // Only view state changes here, because the result of loadStream is not used by this
        // method.
        currentThumbnailUrl = item.thumbnailUrl
        videoTitle.text = item.title
        videoMeta.text  = item.uploader
        hideSuggestions()
        hidePlayerError()
        hideEndScreen()
        // Show the player section (with the player view visible) instead of the feed.
        playerView.visibility = View.VISIBLE
        feedSection.visibility   = View.GONE
        playerSection.visibility = View.VISIBLE
        showPlayerPoster(item.thumbnailUrl)
        // The coroutine belongs to lifecycleScope, so it is cancelled if the activity is destroyed
        // before loading finishes.
        lifecycleScope.launch { repository.loadStream(item.url) }
    }

    // Click on a related video — hide the end screen and load it in the player.
    private fun playRelatedVideo(item: VideoItem) {
        hideEndScreen()
        loadVideo(item)
    }

    // -------------------------------------------------------------------------
    // Player poster (thumbnail shown while the stream loads)
    // -------------------------------------------------------------------------

    private fun showPlayerPoster(thumbnailUrl: String) {
        // An empty URL hides the poster instead of asking the loader for an image.
        if (thumbnailUrl.isEmpty()) {
            playerPoster.visibility = View.GONE
            return
        }
        thumbnailLoader.load(thumbnailUrl, playerPoster)
        playerPoster.visibility = View.VISIBLE
    }

    private fun hidePlayerPoster() {
        // The isInitialized check lets this run before the views are bound without throwing
        // UninitializedPropertyAccessException.
        if (::playerPoster.isInitialized) playerPoster.visibility = View.GONE
    }

    // Shows the "Related videos" section when there is content, hides it
    // when the list is empty, so the player doesn't show an empty header.
    internal fun showRelatedSectionIfAny() {
        // A null currentStreams and a null relatedItems both count as having no related videos.
        val hasRelated = (currentStreams?.relatedItems ?: emptyList()).isNotEmpty()
        relatedHeader.visibility = if (hasRelated) View.VISIBLE else View.GONE
        relatedList.visibility   = if (hasRelated) View.VISIBLE else View.GONE
    }

    private fun hideRelatedSection() {
        // Each view is checked on its own, so a partly bound layout still hides whatever exists.
        if (::relatedHeader.isInitialized) relatedHeader.visibility = View.GONE
        if (::relatedList.isInitialized) relatedList.visibility   = View.GONE
    }

    // -------------------------------------------------------------------------
    // Player error overlay
    // -------------------------------------------------------------------------

    // detail: optional technical suffix shown on a second line.
    internal fun showPlayerError(message: String, detail: String? = null) {
        // Returns without doing anything until the views are bound.
        if (!::playerErrorOverlay.isInitialized) return
        // For example, message "Playback failed" with detail "code n · x" shows on two lines. A
        // null or blank detail shows the message alone.
        playerErrorText.text = if (detail.isNullOrBlank()) message else "$message\n$detail"
        playerErrorOverlay.visibility = View.VISIBLE
        // Hides the player controls while the overlay is visible.
        playerView.hideController()
    }

    // Builds a compact technical string for a PlaybackException:
    // "code <n> · <error code name>", followed by " · <cause class>[: <cause message>]"
    // when there is a cause.
    private fun playerErrorDetail(error: PlaybackException): String {
        // For example, ERROR_CODE_IO_NETWORK_CONNECTION_FAILED becomes
        // io_network_connection_failed.
        val codeName  = PlaybackException.getErrorCodeName(error.errorCode)
            .removePrefix("ERROR_CODE_").lowercase()
        val cause     = error.cause
        // Cause messages are cut to 60 characters. A blank message drops the ": message" tail but
        // keeps the cause class name.
        val causeMsg  = cause?.message?.takeIf { it.isNotBlank() }?.take(60)
        val tail      = causeMsg?.let { ": $it" } ?: ""
        val causePart = cause?.let { " · ${it.javaClass.simpleName}$tail" } ?: ""
        return "code ${error.errorCode} · $codeName$causePart"
    }

    private fun hidePlayerError() {
        if (::playerErrorOverlay.isInitialized) playerErrorOverlay.visibility = View.GONE
    }

    // Retries the last loaded stream keeping the user on the player.
    // - Local content/file URIs are played again directly.
    // - Online videos are reloaded, resuming from the current position if the player was ready.
    internal fun retryCurrentVideo() {
        val streams = currentStreams ?: return
        hidePlayerError()
        val pageUrl = streams.pageUrl
        // Local URIs skip the repository and go straight to the player, and no seek position is
        // kept for them.
        if (pageUrl.startsWith("content://") || pageUrl.startsWith("file://")) {
            ensurePlayerManager()
            playerManager.playUrl(pageUrl)
            return
        }
        // Preserve the playback position for the reloaded stream.
        if (playerReady) pendingSeekMs = playerManager.getPlayer().currentPosition
        // The thumbnail is shown again as a poster while the online stream reloads.
        showPlayerPoster(currentThumbnailUrl)
        lifecycleScope.launch { repository.loadStream(pageUrl) }
    }

    private fun onVideoEnded() {
        // Returns without showing anything when no streams are loaded or the related list is
        // empty. Otherwise only the first related item is offered.
        val related = currentStreams?.relatedItems ?: return
        val next = related.firstOrNull() ?: return
        showEndScreen(next)
    }

    /*
     * Hosts the video player screen and ties its overlays to playback. An "Up next" end screen counts
     * down and then auto-plays the next video. A popup menu switches quality and subtitles or enters
     * picture-in-picture. Vertical swipes change media volume or window brightness, measured from
     * baseline values taken when the swipe starts. onResume takes playback back from PlaybackService,
     * using handover fields that it clears once read. currentStreams, currentQuality and
     * currentSubtitle are shared state: the menu reads them and the resume path rebuilds the source
     * from them.
     */
    /**
     * Shows the "Up next" end-screen with a countdown, then auto-plays the next video.
     */
    private fun showEndScreen(next: VideoItem) {
        // The views are bound later than construction, so calls that arrive before then do
        // nothing.
        if (!this::endScreenOverlay.isInitialized) return
        hidePlayerPoster()
        // Cancelling first stops two countdowns from both calling playRelatedVideo.
        endScreenJob?.cancel()
        pendingNextVideo = next
        upNextTitle.text = next.title
        endScreenOverlay.visibility = View.VISIBLE
        playerView.hideController()
        // Runs in lifecycleScope, so it also stops when the activity is destroyed. The counter
        // shows 5, 4, 3, 2, 1 for one second each, then plays next after about five seconds.
        endScreenJob = lifecycleScope.launch {
            var remaining = END_SCREEN_COUNTDOWN_SECONDS
            while (remaining > 0) {
                upNextCountdown.text = getString(R.string.player_up_next_in, remaining)
                delay(1000)
                remaining--
            }
            // Reached only if the job was not cancelled, for example by hideEndScreen or by
            // entering picture-in-picture.
            playRelatedVideo(next)
        }
    }

    private fun hideEndScreen() {
        endScreenJob?.cancel()
        endScreenJob = null
        pendingNextVideo = null
        if (this::endScreenOverlay.isInitialized) {
            endScreenOverlay.visibility = View.GONE
        }
    }

    /**
     * The player's options menu: Quality, Subtitles, and Picture in picture.
     */
    private fun showPlayerMoreMenu(anchor: View) {
        val streams = currentStreams ?: return
        val menu = PopupMenu(this, anchor)
        // The order values 0, 1 and 2 place Quality, Subtitles and Picture in picture in that
        // order.
        val qualities = menu.menu.addSubMenu(Menu.NONE, Menu.NONE, 0, getString(R.string.player_quality))
        for (quality in qualityMenuOptions(streams)) {
            qualities.add(Menu.NONE, qualityMenuItemId(quality), Menu.NONE, qualityLabel(quality)).apply {
                isCheckable = true
                isChecked = quality == currentQuality
            }
        }
        val subtitles = menu.menu.addSubMenu(Menu.NONE, Menu.NONE, 1, getString(R.string.player_subtitles))
        val subtitleOffId = MENU_SUBTITLE_OFF
        subtitles.add(Menu.NONE, subtitleOffId, Menu.NONE, getString(R.string.player_subtitles_off)).apply {
            isCheckable = true
            isChecked = currentSubtitle == null
        }
        val tracks = subtitleTracks(streams)
        // Track items get ids 210 + index, so the third track (index 2) gets 212. The click
        // handler subtracts this base again to find the track.
        val subtitleItemBase = MENU_SUBTITLE_BASE
        for ((index, track) in tracks.withIndex()) {
            subtitles.add(Menu.NONE, subtitleItemBase + index, Menu.NONE, subtitleLabel(track)).apply {
                isCheckable = true
                // Matching is by language tag, so tracks that share a language are all checked
                // together.
                isChecked = currentSubtitle?.language == track.languageTag
            }
        }
        val pipId = MENU_PIP
        menu.menu.add(Menu.NONE, pipId, 2, getString(R.string.player_pip)).apply {
            // Shown on every version but disabled below API 26, where picture-in-picture does not
            // exist.
            isEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        }
        // The handler rebuilds the quality and subtitle lists from the same streams and relies on
        // them coming back in the same order as when the menu was built. Quality ids are tested
        // first.
        menu.setOnMenuItemClickListener { item ->
            val option = qualityMenuOptions(streams).firstOrNull { qualityMenuItemId(it) == item.itemId }
            when {
                option != null -> {
                    switchQuality(option)
                    true
                }
                item.itemId == subtitleOffId -> {
                    applySubtitleChoice(null)
                    true
                }
                item.itemId == pipId -> {
                    enterPipMode()
                    true
                }
                else -> {
                    // An id outside the track range gives null, and the handler returns false for
                    // that item.
                    subtitleTracks(streams).getOrNull(item.itemId - subtitleItemBase)?.let {
                        applySubtitleChoice(it)
                        true
                    } ?: false
                }
            }
        }
        menu.show()
    }

    /**
     * Adjusts the media volume as the user swipes up or down on the player,
     * based on the swipe travel relative to where the swipe started.
     */
    private fun applyVolumeSwipe(currentY: Float) {
        val audio = audioManager ?: return
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        if (max <= 0 || playerView.height <= 0) return
        // Screen Y grows downward, so an upward swipe gives a positive fraction of the player
        // height.
        val delta = (swipeStartY - currentY) / playerView.height
        // For example, with max 15, height 1000, start volume 5 and a 200 px upward swipe, the
        // delta is 0.2 and the new volume is 5 + 3 = 8. The indicator then shows 8*100/15 = 53
        // percent.
        val newVolume = (swipeStartVolume + delta * max).toInt().coerceIn(0, max)
        // Flags 0 means no system volume panel appears over the player.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0)
        showGestureIndicator(getString(R.string.player_gesture_volume, newVolume * 100 / max))
    }

    /**
     * Adjusts this window's brightness as the user swipes up or down on the player,
     * based on the swipe travel relative to where the swipe started.
     */
    private fun applyBrightnessSwipe(currentY: Float) {
        if (playerView.height <= 0) return
        // A swipe over the full player height spans the whole brightness range; a start of 0.5
        // plus a half-height upward swipe reaches 1.0.
        val delta = (swipeStartY - currentY) / playerView.height
        // Floor just above zero so brightness never fully blacks out the screen.
        val newBrightness = (swipeStartBrightness + delta).coerceIn(0.01f, 1f)
        val params = window.attributes
        params.screenBrightness = newBrightness
        // Assigning the attributes back is what makes the window apply the new brightness; the
        // change affects only this window.
        window.attributes = params
        showGestureIndicator(getString(R.string.player_gesture_brightness, (newBrightness * 100).toInt()))
    }

    private fun showGestureIndicator(text: String) {
        if (!this::gestureIndicator.isInitialized) return
        gestureIndicator.text = text
        gestureIndicator.visibility = View.VISIBLE
        // Removing the pending hide restarts the 800 ms timer, so the indicator stays up while the
        // swipe goes on and hides 800 ms after the last update.
        gestureIndicator.removeCallbacks(hideGestureIndicatorRunnable)
        gestureIndicator.postDelayed(hideGestureIndicatorRunnable, 800)
    }

    /**
     * Enters picture-in-picture. Returns false on Android versions without PiP, when no
     * video is loaded, or if entering fails.
     */
    private fun enterPipMode(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        if (!isVideoLoaded()) return false
        return try {
            // Any exception from the platform call is turned into false, the same as an
            // unsupported version.
            enterPictureInPictureMode(PictureInPictureParams.Builder().build())
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Entering PiP strips all chrome and calls hideEndScreen, which cancels a running countdown.
     * Leaving restores title, meta and related only outside fullscreen, and never brings back the
     * end screen or error.
     */
    private fun setPictureInPictureUi(inPip: Boolean) {
        if (inPip) {
            playerView.hideController()
            playerCloseButton.visibility = View.GONE
            videoTitle.visibility = View.GONE
            videoMeta.visibility = View.GONE
            hideRelatedSection()
            bottomNav.visibility = View.GONE
            hideEndScreen()
            hidePlayerError()
        } else {
            playerCloseButton.visibility = View.VISIBLE
            bottomNav.visibility = View.VISIBLE
            if (!isFullscreen) {
                videoTitle.visibility = View.VISIBLE
                videoMeta.visibility = View.VISIBLE
                showRelatedSectionIfAny()
            }
            playerView.showController()
        }
    }

    /**
     * Maps an id or a known link form to a canonical watch URL, or returns null. For example,
     * "youtu.be/ABCDEFGHIJK?t=10" gives the id ABCDEFGHIJK.
     */
    private fun normalizeToWatchUrl(input: String): String? {
        if (input.matches(VIDEO_ID_REGEX)) return "https://www.youtube.com/watch?v=$input"
        if (input.contains("youtu.be/")) {
            val id = input.substringAfter("youtu.be/").substringBefore("?").substringBefore("&")
            if (id.matches(VIDEO_ID_REGEX)) return "https://www.youtube.com/watch?v=$id"
        }
        // Must come before the generic watch check, since music links also contain
        // "youtube.com/watch"; here they are rewritten to the www host.
        if (input.contains("music.youtube.com/watch")) {
            // If there is no "v=", substringAfter returns the whole input, which fails the regex.
            // The input then falls through to the next check and comes back unchanged.
            val id = input.substringAfter("v=").substringBefore("&").substringBefore("?")
            if (id.matches(VIDEO_ID_REGEX)) return "https://www.youtube.com/watch?v=$id"
        }
        // Generic watch links are returned as given, without checking the id.
        if (input.contains("youtube.com/watch")) return input
        
        listOf("youtube.com/shorts/", "youtube.com/embed/", "youtube.com/live/").forEach { segment ->
            if (input.contains(segment)) {
                // Cutting at "/" as well drops trailing path parts after the id in shorts, embed
                // and live links.
                val id = input.substringAfter(segment).substringBefore("?").substringBefore("&").substringBefore("/")
                if (id.matches(VIDEO_ID_REGEX)) return "https://www.youtube.com/watch?v=$id"
            }
        }
        
        return null
    }

    // Write access to shared storage needs a runtime grant only on API 23..28.
    private fun hasLegacyStoragePermission(): Boolean {
        val sdk = Build.VERSION.SDK_INT
        // Versions below 23 or from 29 up count as granted without asking the system.
        return sdk < Build.VERSION_CODES.M || sdk >= Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED
    }

    private fun ensureLegacyStoragePermission() {
        val sdk = Build.VERSION.SDK_INT
        if (sdk in Build.VERSION_CODES.M until Build.VERSION_CODES.Q && !hasLegacyStoragePermission()) {
            requestLegacyStoragePermission()
        }
    }

    private fun requestLegacyStoragePermission() {
        // The result arrives in onRequestPermissionsResult tagged with request code 1001.
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), LEGACY_STORAGE_REQUEST)
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Switches to PiP automatically when the user leaves the app while video plays, but never
        // on a TV and never before the player is ready.
        if (!isTelevision && playerReady && playerManager.getPlayer().isPlaying) {
            enterPipMode()
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        setPictureInPictureUi(isInPictureInPictureMode)
    }

    /**
     * Called when the activity comes back to the foreground.
     * 
     * - Installs any pending update via [GarviDexApp.updateManager].
     * - If playback of the current page was handed over to [PlaybackService], it stops the
     *   service and resumes the video here, keeping position and play state.
     */
    override fun onResume() {
        super.onResume()
        (application as GarviDexApp).updateManager.installPendingUpdate()
        // Tells the user that audio continues in the service when no video is loaded in this
        // activity.
        if (PlaybackService.isPlaying && !isVideoLoaded()) {
            statusText.text = getString(R.string.status_playing_background)
        }

        if (handedOverToService) {
            // Cleared first so the handover is consumed only once, even if the checks below fail.
            handedOverToService = false
            val streams = currentStreams
            val handedOverPage = handedOverPageUrl
            handedOverPageUrl = null
            // The service is stopped and playback resumed here only when the handover was for the
            // page still loaded and the player is ready.
            if (streams != null && handedOverPage != null && handedOverPage == streams.pageUrl && playerReady) {
                // Play state is read before stopService so that it reflects the service's
                // playback.
                val wasPlaying = PlaybackService.isPlaying
                // Prefer whichever position is further along: the handover snapshot, or
                // anything the service happened to advance past it during the handover.
                val resumeMs = if (PlaybackService.currentPositionMs > handedOverPositionMs) {
                    PlaybackService.currentPositionMs
                } else {
                    handedOverPositionMs
                }
                stopService(Intent(this, PlaybackService::class.java))
                val source = playbackSourceFor(currentQuality, streams)
                if (source != null) {
                    playSource(source, listOfNotNull(currentSubtitle), resumeMs, wasPlaying)
                    // Track constraints are applied after playSource so they act on the newly
                    // loaded source.
                    applyQualityTrackConstraints(currentQuality)
                    // History saving restarts only when the service was playing.
                    if (wasPlaying) startHistorySaving()
                }
            }
        }
    }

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
            if (!isTelevision && isScreenOff() && playerManager.getPlayer().isPlaying) {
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
        360 -> MENU_QUALITY_360
        480 -> MENU_QUALITY_480
        720 -> MENU_QUALITY_720
        1080 -> MENU_QUALITY_1080
        1440 -> MENU_QUALITY_1440
        2160 -> MENU_QUALITY_2160
        else -> MENU_QUALITY_AUTO
    }

    internal sealed interface PlaybackSource {
        /**
         * Single plays one URL; Merged pairs a separate video stream with an audio stream.
         */
        data class Single(val url: String) : PlaybackSource
        data class Merged(val video: VideoStream, val audio: AudioStream) : PlaybackSource
    }

    internal sealed interface PlaybackQuality {
        data object Auto : PlaybackQuality
        data class Progressive(val height: Int) : PlaybackQuality
        data class Dash(val height: Int) : PlaybackQuality
        data object AudioOnly : PlaybackQuality
    }

    /**
     * The stream fields default to null and enabled defaults to true, so a caller passes only what
     * its option needs.
     */
    internal data class QualityOption(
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

/**
 * Runs when an option row is tapped. Disabled rows only show a toast and keep the sheet
 * open. Enabled rows dismiss it, read the custom name and the spinner's subfolder, then pick a
 * download path. A subtitle stream wins first. A DASH download needs both a video and an
 * audio part. Anything else goes to the progressive download with the option's audio
 * stream.
 */
internal fun onQualityOptionClicked(
    option: MainActivity.QualityOption,
    mainActivity: MainActivity,
    dialog: BottomSheetDialog,
    renameField: EditText,
    folderValues: List<*>,
    folderSpinner: Spinner,
    streams: StreamSet,
    view: View
) {
    if (!option.enabled) {
        Toast.makeText(mainActivity, R.string.download_unavailable_toast, Toast.LENGTH_SHORT).show()
        return
    }
    dialog.dismiss()
    val fileName = renameField.text.toString()
    val folderPosition = folderSpinner.selectedItemPosition
    // selectedItemPosition is -1 when nothing is selected; the indices check turns that,
    // or any stale index, into an empty subfolder.
    val subfolder = if (folderPosition in folderValues.indices) folderValues[folderPosition] as String else ""

    if (option.subtitleStream != null) {
        mainActivity.downloadSubtitleFile(streams, option.subtitleStream)
    } else
        if (option.dashVideo != null && option.dashAudio != null) {
            mainActivity.downloadDashStreams(
                streams,
                option.quality,
                option.dashVideo,
                option.dashAudio,
                fileName,
                subfolder
            )
        } else {
            mainActivity.downloadStreams(
                streams,
                option.quality,
                option.audioStream,
                fileName,
                subfolder
            )
        }
}
