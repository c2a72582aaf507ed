/*
 * Finding videos from MainActivity's search box against the video-site stand-in:
 * a typed query, the category chips and bottom tabs, the suggestion dropdown and voice search.
 */
package com.garvidex.app

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    /**
     * The application context, read before any activity exists: the suggestions test seeds
     * SearchHistory through it and the voice test registers a recognition service on its package
     * manager.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun startSite() {
        AppDriver.site
    }

    @Test
    fun typedQueryListsCappedResultsAndIsRemembered() {
        val activity = AppDriver.startMain()
        val list = activity.findViewById<RecyclerView>(R.id.resultsList)
        val status = activity.findViewById<TextView>(R.id.statusText)
        val chips = activity.findViewById<View>(R.id.chipsScroll)
        // The home feed as first shown; later checks expect a blank query, the All chip and the
        // Home tab to leave or bring back exactly these rows.
        val feed = AppDriver.rowTexts(list)

        // A query of spaces only must change nothing: the same rows, the chips still shown and
        // nothing written to the search history.
        AppDriver.submit(activity, "   ")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(feed, AppDriver.rowTexts(list))
        assertEquals(View.VISIBLE, chips.visibility)
        assertEquals(emptyList<String>(), SearchHistory(activity).load())

        // The site has more matches than one page and than the app's cap of 30.
        val query = "music lab quick game short"
        val site = AppDriver.siteTitles("/api/search", query)
        assertTrue(site.size > 30)
        AppDriver.submit(activity, query)
        // The status line counts the capped rows, so it reads 30 even though the site has more;
        // the rows must equal the site's first 30 titles in the site's order.
        AppDriver.waitFor("the results") { status.text == activity.getString(R.string.status_results_count, 30) }
        assertEquals(site.take(30), AppDriver.rowTexts(list))
        assertEquals(listOf(query), SearchHistory(activity).load())
        assertEquals(View.GONE, chips.visibility)

        // A query with no match clears the 30 rows above and shows the no-results status instead
        // of a count.
        AppDriver.submit(activity, "zzqx")
        AppDriver.waitFor("no results") { status.text == activity.getString(R.string.status_no_results) }
        assertEquals(emptyList<String>(), AppDriver.rowTexts(list))
    }

    @Test
    fun chipsAndBottomTabsDoWhatTheyAreWiredTo() {
        val activity = AppDriver.startMain()
        val list = activity.findViewById<RecyclerView>(R.id.resultsList)
        val status = activity.findViewById<TextView>(R.id.statusText)
        val chips = activity.findViewById<View>(R.id.chipsScroll)
        val feed = AppDriver.rowTexts(list)
        // The highlighted chip is recognised by its text colour being lt_surface; every chip check
        // below compares currentTextColor with this value.
        val selected = activity.getColor(R.color.lt_surface)
        fun click(id: Int) = activity.findViewById<View>(id).performClick()
        // Waits until both the status count and the rows match the site's first 30 titles for the
        // query; the count uses the size after take(30), so a query with fewer matches expects its
        // real number.
        fun showsSearch(query: String) {
            val site = AppDriver.siteTitles("/api/search", query).take(30)
            val count = activity.getString(R.string.status_results_count, site.size)
            AppDriver.waitFor(query) { status.text == count && AppDriver.rowTexts(list) == site }
        }
        fun typedSearch() {
            AppDriver.submit(activity, "piano")
            showsSearch("piano")
            assertEquals(View.GONE, chips.visibility)
        }

        // A typed search hides the chips; a tab's category search brings them back, one highlighted.
        typedSearch()
        click(R.id.bottomShorts)
        showsSearch("shorts videos")
        assertEquals(View.VISIBLE, chips.visibility)
        // Each chip is wired to a fixed category query; after its click that chip takes the
        // highlight colour and All loses it.
        for ((chip, query) in listOf(R.id.chipMusic to "music", R.id.chipAction to "action movie trailers",
                R.id.chipShorts to "shorts videos")) {
            click(chip)
            showsSearch(query)
            assertEquals(selected, activity.findViewById<TextView>(chip).currentTextColor)
            assertTrue(activity.findViewById<TextView>(R.id.chipAll).currentTextColor != selected)
        }
        click(R.id.chipAll)
        assertEquals(feed, AppDriver.rowTexts(list))
        assertEquals(selected, activity.findViewById<TextView>(R.id.chipAll).currentTextColor)

        // The Game tab, then a typed search that hides the chips, then Home: Home must restore the
        // original feed and show the chips again.
        click(R.id.bottomGame)
        showsSearch("gaming videos")
        typedSearch()
        click(R.id.bottomHome)
        assertEquals(feed, AppDriver.rowTexts(list))
        assertEquals(View.VISIBLE, chips.visibility)

        // nextStartedActivity returns the intent the Files tab fired, so the tap is checked by the
        // class it targets.
        click(R.id.bottomFiles)
        assertEquals(FilesActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        click(R.id.bottomMe)
        val me = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(me.isShowing)
        assertEquals(activity.getString(R.string.me_settings), me.listView.adapter.getItem(0))
    }

    @Test
    fun suggestionsShowRecentSearchesThenHistoryAndSiteCompletions() {
        // Saved oldest first; the recent list shows newest first, which is why the expected order
        // below is reversed.
        listOf("cats", "Museum tour", "MUSIC").forEach { SearchHistory(context).save(it) }
        val activity = AppDriver.startMain()
        val input = activity.findViewById<EditText>(R.id.searchInput)
        val header = activity.findViewById<TextView>(R.id.suggestionsHeader)
        val clear = activity.findViewById<View>(R.id.clearHistory)
        val list = activity.findViewById<RecyclerView>(R.id.suggestionsList)
        val looper = shadowOf(Looper.getMainLooper())

        val t = SystemClock.uptimeMillis()
        // A tap, down then up 50 ms later at the same point, on the empty box opens the recent
        // searches with their header and the clear button.
        input.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        input.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
        looper.idle()
        val recent = listOf("MUSIC", "Museum tour", "cats")
        assertEquals(recent, AppDriver.rowTexts(list))
        assertEquals(activity.getString(R.string.recent_searches_header), header.text)
        assertEquals(View.VISIBLE, clear.visibility)

        // History prefix matches first, then the site's completions less those equal but for case.
        val site = siteSuggestions("m")
        assertTrue("music" in site)
        // For "m" the history matches are "MUSIC" and "Museum tour" but not "cats"; the site's
        // "music" is dropped as a case-only duplicate of "MUSIC", and the result is capped at 8,
        // which the next assertion makes sure is actually reached.
        val merged = (listOf("MUSIC", "Museum tour") + site.filter { it != "music" }).take(8)
        assertEquals(8, merged.size)
        input.setText("m")
        // Inside the 300 ms debounce the recent searches still show.
        looper.idleFor(Duration.ofMillis(250))
        assertEquals(recent, AppDriver.rowTexts(list))
        AppDriver.waitFor("suggestions") { header.text == activity.getString(R.string.suggestions_header) }
        assertEquals(merged, AppDriver.rowTexts(list))
        assertEquals(View.GONE, clear.visibility)

        // A pasted watch link gets no suggestions: once the debounce has passed, the list is
        // hidden rather than filled.
        input.setText("https://youtu.be/b7wNAeEuIBK")
        looper.idleFor(Duration.ofMillis(500))
        assertEquals(View.GONE, list.visibility)

        input.setText("")
        // Emptying the box brings the recent searches back at once, with no debounce wait, since
        // no idling happens before this check.
        assertEquals(recent, AppDriver.rowTexts(list))
        // Clearing empties the stored history, and with nothing left to list the dropdown hides.
        clear.performClick()
        assertEquals(emptyList<String>(), SearchHistory(activity).load())
        assertEquals(View.GONE, list.visibility)

        input.setText("m")
        AppDriver.waitFor("site suggestions") { list.visibility == View.VISIBLE }
        // With the history empty only the site's completions show, in the order the site returns
        // them.
        assertEquals(site, AppDriver.rowTexts(list))
        // Lets the RecyclerView lay out its rows, so that a view holder exists at position 1.
        looper.idle()
        // Picking the second suggestion puts its text in the box, runs the search, hides the
        // dropdown and becomes the only history entry.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val status = activity.findViewById<TextView>(R.id.statusText)
        AppDriver.waitFor("the picked search") { status.text.endsWith("results") }
        assertEquals(site[1], input.text.toString())
        assertEquals(View.GONE, list.visibility)
        assertEquals(listOf(site[1]), SearchHistory(activity).load())
        assertEquals(AppDriver.siteTitles("/api/search", site[1]).take(30), AppDriver.rowTexts(activity.findViewById(R.id.resultsList)))
    }

    @Test
    fun voiceSearchSearchesTheRecognisedPhrase() {
        // The device's recognition service, as a phone with speech recognition lists it.
        val recognizer = ComponentName("com.example.speech", "com.example.speech.Recognizer")
        // Registering a service that answers RecognitionService.SERVICE_INTERFACE is what makes
        // the voice button visible, as asserted below.
        shadowOf(context.packageManager).addServiceIfNotPresent(recognizer)
        shadowOf(context.packageManager).addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        val activity = AppDriver.startMain()
        val voice = activity.findViewById<View>(R.id.voiceButton)
        val status = activity.findViewById<TextView>(R.id.statusText)
        val looper = shadowOf(Looper.getMainLooper())
        // Each spoken phrase needs a click, the listening status, an idle so that the recogniser
        // gets created and started, and then results delivered to the latest recogniser.
        fun speak(phrase: String) {
            voice.performClick()
            assertEquals(activity.getString(R.string.status_listening), status.text)
            looper.idle()
            val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(phrase)) }
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
        }

        assertEquals(View.VISIBLE, voice.visibility)
        // The first click without RECORD_AUDIO asks for that permission alone, and a denial ends
        // in the permission-denied status.
        voice.performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(activity.getString(R.string.status_voice_permission_denied), status.text)

        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A blank recognised phrase ends in the same error status as ERROR_NO_MATCH below, and no
        // search runs.
        speak(" ")
        assertEquals(activity.getString(R.string.status_error), status.text)
        voice.performClick()
        looper.idle()
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertEquals(activity.getString(R.string.status_error), status.text)

        speak("music")
        AppDriver.waitFor("the spoken search") { status.text.endsWith("results") }
        assertEquals(AppDriver.siteTitles("/api/search", "music").take(30),
            AppDriver.rowTexts(activity.findViewById(R.id.resultsList)))
        assertEquals(listOf("music"), SearchHistory(activity).load())
    }

    /**
     * Reads the site's suggestion endpoint directly and returns its "suggestions" array in order,
     * giving an expected list that does not depend on the app.
     */
    private fun siteSuggestions(query: String): List<String> {
        val url = AppDriver.site.baseUrl() + "/api/suggest?q=" + URLEncoder.encode(query, "UTF-8")
        val answer = JSONObject(URL(url).readText()).getJSONArray("suggestions")
        return (0 until answer.length()).map { answer.getString(it) }
    }
}
