/*
 * Builds the settings screen: each control is loaded from AppSettings and then wired so user
 * changes write straight back to it. The update controls call the app's updateManager, and a
 * coroutine collects its state flow into the status line. The quality and data-limit spinners
 * share one initializingSpinners flag, which is true while each stored selection is applied. The
 * folder dialog rewrites the subfolder and then refreshes the shown path, and onCreate assigns
 * checkStatus and folderPathText before any code writes to them.
 */
package com.garvidex.app

import android.content.Intent
import android.os.Bundle
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

class SettingsActivity : AppCompatActivity() {

    /**
     * Created in onCreate; every control reads its starting value from here and writes changes
     * back at once, with no separate save step.
     */
    private lateinit var settings: AppSettings
    private lateinit var checkStatus: TextView
    private lateinit var folderPathText: TextView
    /**
     * Set true only around each spinner's programmatic setSelection and listener assignment; while
     * it is true, onItemSelected returns without writing a setting.
     */
    private var initializingSpinners = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        settings = AppSettings(this)

        findViewById<ImageButton>(R.id.settingsBack).setOnClickListener { finish() }

        // ── UPDATES ─────────────────────────────────────────────
        val autoUpdate = findViewById<SwitchCompat>(R.id.autoUpdateSwitch)
        // The stored value is applied before the listener is attached, so loading it does not
        // write it back.
        autoUpdate.isChecked = settings.autoUpdateEnabled
        autoUpdate.setOnCheckedChangeListener { _, checked -> settings.autoUpdateEnabled = checked }

        checkStatus = findViewById(R.id.checkStatus)
        findViewById<Button>(R.id.checkNowButton).setOnClickListener {
            (application as GarviDexApp).updateManager.checkNow()
            // Shows the checking text at once; the collector in observeUpdateState then overwrites
            // it with whatever state the manager emits.
            checkStatus.text = getString(R.string.settings_checking)
        }

        // ── Versions block ──────────────────────────────────────
        findViewById<TextView>(R.id.versionValue).text =
            getString(R.string.me_version_format, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
        findViewById<TextView>(R.id.packageValue).text = packageName
        findViewById<TextView>(R.id.extractorValue).text = getString(R.string.settings_extractor_version)
        findViewById<TextView>(R.id.channelValue).text = getString(R.string.settings_channel_value)

        // Must run after checkStatus is assigned above, because the collector writes to it.
        observeUpdateState()

        // ── DOWNLOADS ───────────────────────────────────────────
        setupQualitySpinner()

        folderPathText = findViewById(R.id.folderPathText)
        // folderPathText has to be assigned first, since refreshFolderPath writes into it.
        refreshFolderPath()
        findViewById<Button>(R.id.changeFolderButton).setOnClickListener { showFolderDialog() }

        val wifiOnly = findViewById<SwitchCompat>(R.id.wifiOnlySwitch)
        // Same order as the auto-update switch: value first, listener second.
        wifiOnly.isChecked = settings.wifiOnlyDownloads
        wifiOnly.setOnCheckedChangeListener { _, checked -> settings.wifiOnlyDownloads = checked }

        setupLimitSpinner(R.id.mobileLimitSpinner, mobile = true)
        setupLimitSpinner(R.id.wifiLimitSpinner, mobile = false)

        // ── WEBSITE ─────────────────────────────────────────────
        findViewById<Button>(R.id.websiteButton).setOnClickListener {
            try {
                startActivity(Intent(Intent.ACTION_VIEW,
                    android.net.Uri.parse("https://app-website.example")))
            } catch (_: android.content.ActivityNotFoundException) {
                android.widget.Toast.makeText(
                    this, R.string.settings_no_browser,
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun observeUpdateState() {
        // lifecycleScope cancels this collection when the activity is destroyed, so the status
        // text is not written after that.
        lifecycleScope.launch {
            (application as GarviDexApp).updateManager.state.collect { state ->
                checkStatus.text = when (state) {
                    is UpdateState.Idle -> ""
                    is UpdateState.Checking -> getString(R.string.settings_checking)
                    is UpdateState.UpToDate -> getString(R.string.settings_up_to_date)
                    is UpdateState.Available ->
                        getString(R.string.settings_update_available, state.info.versionName)
                    is UpdateState.Downloading ->
                        getString(R.string.settings_update_downloading, state.percent)
                    is UpdateState.Verifying -> getString(R.string.settings_update_verifying)
                    is UpdateState.NeedsInstallPermission ->
                        getString(R.string.settings_update_needs_permission)
                    is UpdateState.Error ->
                        getString(R.string.settings_update_error, state.reason)
                }
            }
        }
    }

    private fun setupQualitySpinner() {
        val spinner = findViewById<Spinner>(R.id.defaultQualitySpinner)
        // List order is the spinner position used by both defaultQualityPosition and the
        // listener's when, so all three must change together.
        val labels = listOf(
            getString(R.string.settings_quality_best),
            getString(R.string.quality_1080),
            getString(R.string.quality_720),
            getString(R.string.quality_480),
            getString(R.string.quality_360),
            getString(R.string.quality_144)
        )
        spinner.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_item, labels
        ).also { it.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
        initializingSpinners = true
        // Example: a stored DASH_1080 gives position 1, the 1080 label.
        spinner.setSelection(defaultQualityPosition(settings.defaultQuality))
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: android.view.View?, pos: Int, id: Long) {
                // The first callback, which comes after the first layout, only reports the stored
                // value's position; an AUDIO or DASH value shown there stays stored.
                if (initializingSpinners || pos == defaultQualityPosition(settings.defaultQuality)) return
                settings.defaultQuality = when (pos) {
                    0 -> DownloadQuality.BEST
                    1 -> DownloadQuality.P1080
                    2 -> DownloadQuality.P720
                    3 -> DownloadQuality.P480
                    4 -> DownloadQuality.P360
                    else -> DownloadQuality.P144
                }
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
        initializingSpinners = false
    }

    /** Maps any stored quality, including DASH and audio ones, to a spinner position. */
    private fun defaultQualityPosition(q: DownloadQuality): Int = when (q) {
        // Qualities with no label of their own, the audio one and the DASH ones above 1080, fall
        // back to position 0, the best label.
        DownloadQuality.BEST, DownloadQuality.AUDIO,
        DownloadQuality.DASH_1440, DownloadQuality.DASH_2160,
        DownloadQuality.DASH_WEBM_1440, DownloadQuality.DASH_WEBM_2160 -> 0
        DownloadQuality.P1080, DownloadQuality.DASH_1080,
        DownloadQuality.DASH_WEBM_1080 -> 1
        DownloadQuality.P720 -> 2
        DownloadQuality.P480 -> 3
        DownloadQuality.P360 -> 4
        DownloadQuality.P144 -> 5
    }

    /** Shared MB limit dropdown for cellular or Wi-Fi download usage. */
    private fun setupLimitSpinner(spinnerId: Int, mobile: Boolean) {
        val spinner = findViewById<Spinner>(spinnerId)
        // labels and options share indexes, so options[pos] in the listener is the value behind
        // the chosen label.
        val options = AppSettings.LIMIT_OPTIONS_MB
        val labels = options.map {
            // A zero limit gets the none label; every other value is formatted as a number of MB.
            if (it == 0L) getString(R.string.settings_limit_none)
            else getString(R.string.settings_limit_mb, it)
        }
        spinner.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_item, labels
        ).also { it.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
        // The mobile flag picks which of the two stored limits this spinner reads and writes; both
        // spinners share this function and the initializing flag.
        val current = if (mobile) settings.mobileDataLimitMb else settings.wifiLimitMb
        initializingSpinners = true
        // indexOf returns -1 for a stored value not in the option list, and coerceAtLeast turns
        // that into position 0, the first option.
        spinner.setSelection(options.indexOf(current).coerceAtLeast(0))
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: android.view.View?, pos: Int, id: Long) {
                if (initializingSpinners) return
                val value = options[pos]
                if (mobile) settings.mobileDataLimitMb = value else settings.wifiLimitMb = value
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
        initializingSpinners = false
    }

    private fun showFolderDialog() {
        val labels = arrayOf(
            getString(R.string.settings_folder_garvidex),
            getString(R.string.settings_folder_videos),
            getString(R.string.settings_folder_none)
        )
        // Kept index-aligned with labels, so the dialog's which index picks the matching stored
        // value.
        val values = listOf("GarviDex", "Videos", "")
        AlertDialog.Builder(this)
            .setTitle(R.string.settings_folder_title)
            .setItems(labels) { _, which ->
                settings.downloadSubfolder = values[which]
                // Updates the shown path right away, because the dialog does not trigger a refresh
                // by itself.
                refreshFolderPath()
            }
            .setNegativeButton(R.string.me_close, null)
            .show()
    }

    private fun refreshFolderPath() {
        // Called once onCreate has set folderPathText, and again after each folder choice.
        folderPathText.text = settings.downloadPathDisplay(false)
    }
}
