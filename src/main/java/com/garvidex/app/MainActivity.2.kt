/*
 * Builds the main screen of a video search and playback app: it inflates the layout, creates the
 * shared HTTP client, storage helpers and list adapters, and wires every touch, focus, text,
 * scroll and back-press listener to the activity's own handlers. onCreate runs in a fixed order:
 * detect TV mode, register back handling, build helpers and views, attach listeners, show any
 * cached home feed, then start a fresh feed load. When a saved state holds a stream URL, the
 * player views are shown at once and the stream is requested again, with the seek position,
 * fullscreen flag, title, uploader and thumbnail kept in fields and views for later use.
 */
package com.garvidex.app

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * Most view fields are lateinit and assigned in onCreate, so they must not be read before onCreate
 * reaches the matching findViewById.
 */
class MainActivity : AppCompatActivity() {
    private var audioManager: AudioManager? = null
    private lateinit var chipsScroll: View
    private lateinit var clearHistory: TextView
    private lateinit var downloader: GalleryDownloader
    private lateinit var emptyWatermark: TextView
    private lateinit var endScreenOverlay: View
    private lateinit var feedSection: ViewGroup
    private lateinit var gestureIndicator: TextView
    private lateinit var homeFeedCache: HomeFeedCache
    private var isFullscreen = false
    /**
     * Set once in onCreate from the UI mode; it changes back-press handling and when search
     * suggestions appear.
     */
    private var isTelevision = false
    private lateinit var loadingBar: ProgressBar
    private var pendingNextVideo: VideoItem? = null
    private var pendingRestoreFullscreen = false
    /**
     * Null means no seek is pending; onCreate only sets it from a saved position greater than
     * zero.
     */
    private var pendingSeekMs: Long? = null
    private lateinit var playerErrorOverlay: View
    private lateinit var playerErrorText: TextView
    private lateinit var playerFrame: View
    private lateinit var playerPoster: ImageView
    private lateinit var playerScrollContent: View
    private lateinit var playerSection: View
    private lateinit var playerView: PlayerView
    private lateinit var relatedAdapter: SearchResultsAdapter
    private lateinit var relatedHeader: TextView
    private lateinit var relatedList: RecyclerView
    private lateinit var repository: YoutubeRepository
    private lateinit var resultsAdapter: SearchResultsAdapter
    /**
     * Set on a touch-down in the search field, so a focus gain caused by touch can be told apart
     * from a programmatic one.
     */
    private var searchFieldTapped = false
    private lateinit var searchHistory: SearchHistory
    private lateinit var searchInput: EditText
    private lateinit var settings: AppSettings
    private lateinit var shortcutsRow: View
    /**
     * Read by the text watcher so that clearing the query does not reopen the home feed when it is
     * already showing.
     */
    private var showingHomeFeed = false
    private lateinit var statusText: TextView
    private lateinit var suggestionsAdapter: SuggestionAdapter
    private lateinit var suggestionsHeader: TextView
    private lateinit var suggestionsHeaderRow: View
    private lateinit var suggestionsList: RecyclerView
    /**
     * While true, text changes in the search field skip the suggestion refresh and the return to
     * the home feed.
     */
    private var suppressSuggestionRefresh = false
    private lateinit var thumbnailLoader: ThumbnailLoader
    private lateinit var topSearchRow: View
    private lateinit var upNextCountdown: TextView
    private lateinit var upNextTitle: TextView
    private lateinit var videoMeta: TextView
    private lateinit var videoTitle: TextView
    private lateinit var voiceButton: ImageButton
    private lateinit var watchHistory: WatchHistory
    /**
     * One client is shared by the downloader and the thumbnail loader: 15 seconds to connect, 30
     * seconds per read or write.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(15L, TimeUnit.SECONDS)
        .readTimeout(30L, TimeUnit.SECONDS)
        .writeTimeout(30L, TimeUnit.SECONDS)
        .build()
    /**
     * Empty until a cached or fetched feed is stored here; while it stays empty, clearing the
     * query does not switch back to the home feed.
     */
    private var cachedFeedItems: List<VideoItem> = emptyList()
    /**
     * An empty string stands for no thumbnail; saved-state restore falls back to it when the key
     * is missing.
     */
    private var currentThumbnailUrl = ""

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
            if (url != null) {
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
}
