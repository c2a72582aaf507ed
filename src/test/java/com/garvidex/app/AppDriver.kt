/*
 * Test support shared by the job tests: one video-site stand-in per test JVM, with the extractor
 * stand-in pointed at it, and helpers that drive the main looper while the app's IO work runs on
 * real threads, then read what the results list shows.
 */
package com.garvidex.app

import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvidex.stubs.VideoSiteStub
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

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

    /** The titles the stand-in answers for [path] (e.g. "/api/trending"), in its order. */
    fun siteTitles(path: String, query: String? = null): List<String> {
        val q = query?.let { "?q=" + URLEncoder.encode(it, "UTF-8") } ?: ""
        val items = JSONObject(URL(site.baseUrl() + path + q).readText()).getJSONArray("items")
        return (0 until items.length()).map { items.getJSONObject(it).getString("title") }
    }

    /** Every row of a results list as text: a header's title, a result's title, or "" (a skeleton). */
    fun rowTexts(list: RecyclerView): List<String> {
        val adapter = list.adapter!!
        val parent = FrameLayout(list.context)
        return (0 until adapter.itemCount).map { i ->
            val holder = adapter.createViewHolder(parent, adapter.getItemViewType(i))
            adapter.bindViewHolder(holder, i)
            (holder.itemView.findViewById<TextView>(R.id.resultTitle)
                ?: holder.itemView.findViewById<TextView?>(R.id.sectionHeaderTitle))?.text?.toString() ?: ""
        }
    }
}
