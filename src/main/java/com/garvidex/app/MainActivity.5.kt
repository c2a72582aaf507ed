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
package com.garvidex.app

import android.content.Intent
import android.media.AudioManager
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.ui.PlayerView
import kotlin.math.abs

class MainActivity : AppCompatActivity() {
    internal lateinit var playerManager: PlayerManager
    internal lateinit var playerView: PlayerView
    private lateinit var chipAll: TextView
    private lateinit var chipShorts: TextView
    private lateinit var chipMusic: TextView
    private lateinit var chipAction: TextView
    private lateinit var playerFullscreenButton: ImageButton
    private lateinit var playerLockButton: ImageButton
    private lateinit var playerCloseButton: ImageButton
    private lateinit var playerSpeedButton: Button
    private lateinit var seekBackLabel: TextView
    private lateinit var seekForwardLabel: TextView
    private lateinit var centerPlayPauseIcon: ImageView
    private var isFullscreen = false
    internal var playerReady = false
    /**
     * Index into PLAYBACK_SPEEDS, used only while customSpeed is null.
     */
    private var currentSpeedIndex = 0
    /**
     * When non-null this value overrides the table entry. Any press of the speed button clears it.
     */
    private var customSpeed: Float? = null
    private var bottomNav: View? = null
    private var bottomTabIcons: List<ImageView>? = null
    private var bottomTabLabels: List<TextView>? = null
    /**
     * NONE covers three cases: no swipe decided yet, a drag handed to the parent, or a plain tap.
     */
    private enum class SwipeGesture { NONE, VOLUME, BRIGHTNESS }
    private var swipeGesture = SwipeGesture.NONE
    /**
     * Set once a drag is judged not to be a volume or brightness swipe. After that, the rest of
     * the touch sequence is left to the parent view and the gesture detector gets no more events.
     */
    private var swipePassedToParent = false
    private var swipeStartX = 0f
    private var swipeStartY = 0f
    /**
     * This baseline and the brightness baseline are captured on ACTION_DOWN, so each swipe adjusts
     * relative to where the finger first touched.
     */
    private var swipeStartVolume = 0
    private var swipeStartBrightness = 0f
    private var audioManager: AudioManager? = null

    private fun setupLandingPage() {
        chipAll = findViewById(R.id.chipAll)
        chipShorts = findViewById(R.id.chipShorts)
        chipMusic = findViewById(R.id.chipMusic)
        chipAction = findViewById(R.id.chipAction)

        chipAll.setOnClickListener {
            showHome()
        }
        chipShorts.setOnClickListener {
            loadCategory("shorts videos", chipShorts)
        }
        chipMusic.setOnClickListener {
            loadCategory("music", chipMusic)
        }
        chipAction.setOnClickListener {
            loadCategory("action movie trailers", chipAction)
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
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                if (!playerReady) return true
                // Toggles play/pause only when the controller is already showing or playback is
                // paused; otherwise the first tap just reveals the controls. Single taps are
                // confirmed after the double-tap timeout, so a double tap never triggers this.
                if (playerView.isControllerFullyVisible || !playerManager.player.isPlaying) {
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
                // Clears the swipe state so the next touch starts fresh.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    swipeGesture = SwipeGesture.NONE
                    swipePassedToParent = false
                }
            }
            (swipeGesture != SwipeGesture.NONE) || (!swipePassedToParent && gestureDetector.onTouchEvent(event))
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
            selectBottomTab(0)
            showHome()
        }
        findViewById<View>(R.id.bottomShorts).setOnClickListener {
            selectBottomTab(1)
            loadCategory("shorts videos", chipShorts)
        }
        findViewById<View>(R.id.bottomGame).setOnClickListener {
            selectBottomTab(2)
            // Gaming has no matching chip, so null is passed in place of a chip view.
            loadCategory("gaming videos", null)
        }
        findViewById<View>(R.id.bottomFiles).setOnClickListener {
            selectBottomTab(3)
            // The Files tab stays selected in this activity while FilesActivity is on top of it.
            startActivity(Intent(this, FilesActivity::class.java))
        }
        findViewById<View>(R.id.bottomMe).setOnClickListener {
            selectBottomTab(4)
            showMeDialog()
        }
        // The home tab is selected at startup.
        selectBottomTab(0)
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
                        playerView.controllerShowTimeoutMs = 2_000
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
    companion object {
        // Speeds the user steps through with the speed button. A long-press opens
        // the custom-speed dialog.
        private val PLAYBACK_SPEEDS = floatArrayOf(0.25f, 0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f, 3f)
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

}
