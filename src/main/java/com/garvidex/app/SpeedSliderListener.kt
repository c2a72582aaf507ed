/*
 * Converts the seek bar's integer progress into a playback speed and writes its formatted text
 * into the label.
 */
package com.garvidex.app

import android.widget.SeekBar
import android.widget.TextView

class SpeedSliderListener(
    private val label: TextView,
    private val activity: MainActivity
) : SeekBar.OnSeekBarChangeListener {
    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Progress is offset by 0.25, so progress 0 shows 0.25 and progress 75 shows 1.0.
        label.text = activity.formatSpeedLabel(0.25f + progress / 100f)
    }
}
