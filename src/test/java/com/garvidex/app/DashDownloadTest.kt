/*
 * A DASH download: the sheet's WebM tier fetches the video and the audio half into .part
 * files in the cache, resuming a half left from an earlier try with a Range request, DashMuxer
 * copies both tracks into one WebM through the platform MediaExtractor and MediaMuxer, and the
 * result is published into Movies/GarviDex with no temporary file left. Robolectric's extractor
 * knows only the tracks registered with its shadow, so the test registers the two halves' tracks
 * under the files the download stages them in.
 */
package com.garvidex.app

import android.media.MediaFormat
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class DashDownloadTest {
    @Test
    fun bothHalvesAreFetchedResumedMuxedAndPublished() {
        val id = "1WC41mRx0DN"
        val name = "Acoustic Guitar Cover Sunset Session.webm"
        val video = SaveDriver.served("/media/$id/271")
        val audio = SaveDriver.served("/media/$id/251")
        val main = SaveDriver.startMain()
        val sheet = SaveDriver.openSheet(main, id)
        // An earlier try got the first 1000 bytes of the video half.
        File(main.cacheDir, "$name.video.part").writeBytes(video.copyOf(1000))
        fun track(half: String, format: MediaFormat, samples: ByteArray) = ShadowMediaExtractor.addTrack(
            DataSource.toDataSource(File(main.cacheDir, "$name.$half.done").absolutePath), format, samples)
        track("video", MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_VP9, 2560, 1440), video)
        track("audio", MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, 48000, 2), audio)

        assertEquals("Saved $name (1440p)", SaveDriver.save(main, sheet, "1440p · WebM"))
        val fetched = AppDriver.site.requests("GET /media/$id/")
        assertEquals(listOf("GET /media/$id/271 Range: bytes=1000-"), fetched.filter { "271 Range" in it })
        assertEquals("GET /media/$id/251", fetched.last { "/251" in it })
        // Robolectric's muxer writes each track's samples as they come: the video, then the audio.
        assertEquals(mapOf("Movies/GarviDex/$name" to (video + audio).contentHashCode()), SaveDriver.saved(main))
        assertEquals(emptyList<String>(), main.cacheDir.list()!!.toList())
    }
}
