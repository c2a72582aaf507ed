/*
 * Test support for saving (quality sheet, downloads, queue, Files): starts MainActivity
 * with the MediaStore stand-in installed as the system would have it, opens a video or a result
 * row's download sheet the way a user does, reads and taps the sheet's rows, and reads back what
 * MediaStore holds and what the video-site stand-in serves.
 */
package com.garvidex.app

import android.content.ContentUris
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.garvidex.stubs.MediaStoreStub
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.net.URL
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

object SaveDriver {
    /** MainActivity as the launcher hands it over, on a device whose MediaStore is in place. */
    fun startMain(): MainActivity {
        AppDriver.site
        MediaStoreStub.register()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Types [text] into the search box and sends the keyboard's search action. */
    fun search(main: MainActivity, text: String) {
        val input = main.findViewById<EditText>(R.id.searchInput)
        input.setText(text)
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    /** Opens video [id] from its watch link, then the sheet from the player's download button. */
    fun openSheet(main: MainActivity, id: String): BottomSheetDialog {
        search(main, "https://www.youtube.com/watch?v=$id")
        AppDriver.waitFor("the player") { main.currentStreams?.pageUrl?.endsWith(id) == true }
        return reopenSheet(main)
    }

    fun reopenSheet(main: MainActivity): BottomSheetDialog {
        main.findViewById<View>(R.id.playerDownloadButton).performClick()
        return ShadowDialog.getLatestDialog() as BottomSheetDialog
    }

    /** Searches [query] and taps the download button of the result titled [title]. */
    fun rowSheet(main: MainActivity, query: String, title: String): BottomSheetDialog {
        search(main, query)
        val list = main.findViewById<RecyclerView>(R.id.resultsList)
        return sheetAfter { row(list, title).findViewById<View>(R.id.rowDownloadButton).performClick() }
    }

    /** The laid-out row of [list] showing [title], once there is one. */
    fun row(list: RecyclerView, title: String): View {
        var found: View? = null
        AppDriver.waitFor("a row titled $title") {
            found = (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.resultTitle)?.text == title }
            found != null
        }
        return found!!
    }

    /** Does [action] and waits for the sheet it opens. */
    fun sheetAfter(action: () -> Unit): BottomSheetDialog {
        val before = ShadowDialog.getLatestDialog()
        action()
        AppDriver.waitFor("the quality sheet") {
            ShadowDialog.getLatestDialog().let { it !== before && it is BottomSheetDialog && it.isShowing }
        }
        return ShadowDialog.getLatestDialog() as BottomSheetDialog
    }

    fun rowViews(sheet: BottomSheetDialog): List<View> {
        val options = sheet.findViewById<LinearLayout>(R.id.qualitySheetOptions)!!
        return (0 until options.childCount).map { options.getChildAt(it) }
    }

    /** Each row as "label | sublabel". */
    fun rows(sheet: BottomSheetDialog): List<String> = rowViews(sheet).map {
        "${it.findViewById<TextView>(R.id.qualityRowLabel).text} | ${it.findViewById<TextView>(R.id.qualityRowSublabel).text}"
    }

    /** Taps the row whose "label | sublabel" starts with [row]. */
    fun tap(sheet: BottomSheetDialog, row: String) {
        rowViews(sheet)[rows(sheet).indexOfFirst { it.startsWith(row) }].performClick()
    }

    /** Taps [row] and returns the status line once it tells how the download ended. */
    fun save(main: MainActivity, sheet: BottomSheetDialog, row: String): String {
        main.statusText.text = ""
        tap(sheet, row)
        val ends = listOf(R.string.status_download_done, R.string.status_download_failed).map(main::getString)
        AppDriver.waitFor("the end of the download") { ends.any { main.statusText.text.startsWith(it) } }
        return main.statusText.text.toString()
    }

    /**
     * Pastes the link of playlist [list], picks [quality] in the dialog it offers and confirms;
     * returns the dialog's message and the toast that follows.
     */
    fun offerPlaylist(main: MainActivity, list: String, quality: String): Pair<String, String> {
        val before = ShadowDialog.getLatestDialog()
        search(main, "https://www.youtube.com/playlist?list=$list")
        AppDriver.waitFor("the playlist dialog") { ShadowDialog.getLatestDialog().let { it !== before && it is AlertDialog } }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val text = AppDriver.dialogText(dialog)
        AppDriver.clickItem(dialog, quality)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return text to ShadowToast.getTextOfLatestToast()
    }

    /** What MediaStore lists, "Movies/GarviDex/name.mp4" to a hash of the file's bytes. */
    fun saved(context: Context): Map<String, Int> {
        val files = MediaStore.Files.getContentUri("external")
        val columns = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME)
        val out = mutableMapOf<String, Int>()
        context.contentResolver.query(files, columns, null, null, null)!!.use { c ->
            while (c.moveToNext()) {
                val bytes = context.contentResolver.openInputStream(ContentUris.withAppendedId(files, c.getLong(0)))!!.use { it.readBytes() }
                out[c.getString(1) + c.getString(2)] = bytes.contentHashCode()
            }
        }
        return out
    }

    /** Puts the device on a network of [transport], e.g. NetworkCapabilities.TRANSPORT_WIFI. */
    fun onNetwork(context: Context, transport: Int) {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
    }

    /** The bytes the site serves at [path], e.g. "/media/{id}/{itag}". */
    fun served(path: String): ByteArray = URL(AppDriver.site.baseUrl() + path).readBytes()
}
