/*
 * Routes a tapped quality row into the activity. The click listener captures a quality option
 * with the dialog, text field, list, spinner and stream set, and hands them all, plus the clicked
 * view, to onQualityOptionClicked.
 */
package com.garvidex.app

import android.view.View
import android.widget.EditText
import android.widget.Spinner

/**
 * Every value the handler needs is fixed at construction, so a click adds only the view to them.
 */
internal class QualityOptionClickListener(
    private val option: MainActivity.QualityOption,
    private val activity: MainActivity,
    private val dialog: com.google.android.material.bottomsheet.BottomSheetDialog,
    private val renameField: EditText,
    private val folderValues: List<*>,
    private val folderSpinner: Spinner,
    private val streams: StreamSet
) : View.OnClickListener {
    override fun onClick(view: View) {
        onQualityOptionClicked(option, activity, dialog, renameField, folderValues, folderSpinner, streams, view)
    }
}
