/*
 * Test support shared by the tests: one video-site stand-in per test JVM, with the extractor
 * stand-in pointed at it, and helpers that drive the main looper while the app's IO work runs on
 * real threads, then read what the results list shows.
 */
package com.garvidex.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.garvidex.stubs.VideoSiteStub
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

object AppDriver {
    /** Started once; the extractor stand-in reads garvidex.site.url on every call. */
    val site: VideoSiteStub by lazy {
        VideoSiteStub.start(0).also { System.setProperty("garvidex.site.url", it.baseUrl()) }
    }

    /** Runs the main looper in 50 ms steps until [done] holds, failing after [seconds]. */
    fun waitFor(what: String, seconds: Long = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /** The titles the stand-in answers for [path] (e.g. "/api/trending") over all its pages, in order. */
    fun siteTitles(path: String, query: String? = null): List<String> {
        val q = query?.let { "?q=" + URLEncoder.encode(it, "UTF-8") } ?: ""
        var page: String? = site.baseUrl() + path + q
        val titles = mutableListOf<String>()
        while (page != null) {
            val answer = JSONObject(URL(page).readText())
            val items = answer.getJSONArray("items")
            titles += (0 until items.length()).map { items.getJSONObject(it).getString("title") }
            page = answer.optString("nextPage").takeIf { !answer.isNull("nextPage") }
        }
        return titles
    }

    /**
     * MainActivity as the launcher's hand-over starts it on a phone, once its home feed is drawn. A
     * phone's window starts in touch mode, where no view takes focus until it is touched.
     */
    fun startMain(): MainActivity {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.resultsList)
        waitFor("the home feed") { !activity.feedLoading && rowTexts(list).let { it.isNotEmpty() && "" !in it } }
        return activity
    }

    /** Types [text] into the search box and presses the keyboard's search action. */
    fun submit(activity: MainActivity, text: String) {
        val input = activity.findViewById<EditText>(R.id.searchInput)
        input.setText(text)
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    /** Each row of a list as text: a header, result or suggestion, or "" for a skeleton. */
    fun rowTexts(list: RecyclerView): List<String> {
        val adapter = list.adapter!!
        val parent = FrameLayout(list.context)
        return (0 until adapter.itemCount).map { i ->
            val holder = adapter.createViewHolder(parent, adapter.getItemViewType(i))
            adapter.bindViewHolder(holder, i)
            val view = holder.itemView
            listOf(R.id.resultTitle, R.id.sectionHeaderTitle, R.id.suggestionText)
                .firstNotNullOfOrNull { view.findViewById<TextView?>(it) }?.text?.toString() ?: ""
        }
    }

    /** The on-screen row of [list] at [position], after laying the list out as a phone screen would. */
    fun rowView(list: RecyclerView, position: Int): View {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The dialog shown last, once the main looper ran what opened it. */
    fun latestDialog(): AlertDialog {
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** The entries of a list dialog, as far as they are on screen (none when the list is hidden). */
    fun dialogItems(dialog: AlertDialog): List<String> {
        val list = dialog.listView ?: return emptyList()
        if (!list.isShown) return emptyList()
        return (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
    }

    /** The words a dialog shows above its list and buttons, one text view a line. */
    fun dialogText(dialog: AlertDialog): String {
        fun texts(v: View): List<String> = when {
            !v.isShown || v === dialog.listView || v is Button -> emptyList()
            v is TextView -> listOf(v.text.toString())
            v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
        return texts(dialog.window!!.decorView).joinToString("\n")
    }

    /** Taps the entry reading [text] in a list dialog, as a user does. */
    fun clickItem(dialog: AlertDialog, text: String) {
        val i = dialogItems(dialog).indexOf(text)
        check(i >= 0) { "no entry '$text' on screen in ${dialogItems(dialog)}" }
        val list = dialog.listView
        list.performItemClick(list.adapter.getView(i, null, list), i, list.adapter.getItemId(i))
        shadowOf(Looper.getMainLooper()).idle()
    }
}
