/*
 * Subtitles: the sheet offers one row per language, and the chosen language's WebVTT is
 * saved as <title>.<lang>.vtt in Download/GarviDex (MediaStore keeps text out of Movies); a track
 * with no cues is no captions, which only gives the no-captions toast.
 */
package com.garvidex.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SubtitleDownloadTest {
    @Test
    fun aTrackWithoutCuesOnlyToastsAndTheChosenLanguageIsSaved() {
        val main = SaveDriver.startMain()
        // A live stream has no length yet, so its English track holds no cue.
        SaveDriver.tap(SaveDriver.rowSheet(main, "lighthouse", "Lighthouse Cam Feed"), "Subtitles | en")
        AppDriver.waitFor("the no-captions toast") { ShadowToast.getTextOfLatestToast() == "No captions available" }
        assertEquals(emptyMap<String, Int>(), SaveDriver.saved(main))

        // The site has an English, an auto-generated English and a Spanish track for this one.
        val sheet = SaveDriver.openSheet(main, "FaqU6mZh35E")
        assertEquals(listOf("Subtitles | en", "Subtitles | es"), SaveDriver.rows(sheet).filter { it.startsWith("Subtitles") })
        SaveDriver.tap(sheet, "Subtitles | es")
        AppDriver.waitFor("the saved toast") { ShadowToast.getTextOfLatestToast() == "Subtitles saved" }
        val vtt = SaveDriver.served("/subs/FaqU6mZh35E/es.vtt").contentHashCode()
        assertEquals(mapOf("Download/GarviDex/Speedrun Attempt Castle Level.es.vtt" to vtt), SaveDriver.saved(main))
    }
}
