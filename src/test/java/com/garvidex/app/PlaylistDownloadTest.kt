/*
 * A playlist download: the quality picked on the dialog's list queues every video, skips
 * the ones already waiting, schedules DownloadWorker (on an unmetered network only when downloads
 * are Wi-Fi only) and toasts the counts; the worker then saves the videos one by one and records
 * them. Not enough free space queues nothing, and the worker fails a video over the network's
 * size limit with that reason while it saves the others.
 */
package com.garvidex.app

import android.content.Context
import android.net.NetworkCapabilities
import android.os.Environment
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class PlaylistDownloadTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val list = "PLgPGJmE5cpwKH0TNC9tqg20XLo8ExxORt"

    @Before
    fun startWorkManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
    }

    private fun work() = WorkManager.getInstance(context).getWorkInfosForUniqueWork(DownloadWorker.UNIQUE_WORK_NAME).get()

    private fun settled(queue: DownloadQueue) =
        queue.load().none { it.status == QueueStatus.QUEUED || it.status == QueueStatus.DOWNLOADING }

    @Test
    fun everyVideoIsQueuedOnceThenSavedByTheWorker() {
        AppSettings(context).wifiOnlyDownloads = true
        // After an audio download the dialog preselects audio; the user picks 360p on its list.
        AppSettings(context).lastUsedQuality = DownloadQuality.AUDIO
        val main = SaveDriver.startMain()
        val (message, queued) = SaveDriver.offerPlaylist(main, list, "360p")
        assertTrue(message, "This playlist has 12 videos." in message)
        assertEquals("12 videos added to the download queue", queued)
        assertEquals(List(12) { DownloadQuality.P360 }, DownloadQueue(context).load().map { it.quality })
        assertEquals(listOf(WorkInfo.State.ENQUEUED to NetworkType.UNMETERED), work().map { it.state to it.constraints.requiredNetworkType })
        assertEquals("0 videos queued, 12 already in the queue", SaveDriver.offerPlaylist(main, list, "Audio only").second)

        // A run that WorkManager stops (it cancels doWork) just after taking the first video
        // leaves that video queued for the next run.
        val queue = DownloadQueue(context)
        runBlocking {
            launch(start = CoroutineStart.UNDISPATCHED) { TestListenableWorkerBuilder<DownloadWorker>(context).build().doWork() }.cancel()
        }
        assertEquals(List(12) { QueueStatus.QUEUED }, queue.load().map { it.status })

        // The device reaches Wi-Fi.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work()[0].id)
        AppDriver.waitFor("the queue to drain", 60) { settled(queue) }
        val titles = AppDriver.siteTitles("/api/playlist?list=$list")
        assertEquals(titles.map { it to QueueStatus.DONE }, queue.load().map { it.title to it.status })
        assertEquals(titles.map { "Movies/GarviDex/$it.mp4" }.toSet(), SaveDriver.saved(context).keys)
        assertEquals(titles.toSet(), DownloadIndex(context).load().filter { !it.isAudio }.map { it.title }.toSet())

        // Done videos queue again, here as audio, and the next drain saves the new items.
        assertEquals("12 videos added to the download queue", SaveDriver.offerPlaylist(main, list, "Audio only").second)
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work().single { it.state == WorkInfo.State.ENQUEUED }.id)
        AppDriver.waitFor("the second drain", 60) { settled(queue) }
        assertEquals(List(12) { DownloadQuality.P360 } + List(12) { DownloadQuality.AUDIO }, queue.load().map { it.quality })
        assertEquals(List(24) { QueueStatus.DONE }, queue.load().map { it.status })
        assertEquals(titles.toSet(), DownloadIndex(context).load().filter { it.isAudio }.map { it.title }.toSet())
    }

    @Test
    fun spaceAndSizeLimitsHoldVideosBack() {
        val main = SaveDriver.startMain()
        val storage = Environment.getExternalStorageDirectory()
        ShadowStatFs.registerStats(storage, 1000, 10, 10)
        assertEquals("Not enough free space for this playlist", SaveDriver.offerPlaylist(main, list, "1080p").second)
        assertEquals(emptyList<QueueItem>(), DownloadQueue(context).load())
        assertEquals(emptyList<WorkInfo>(), work())

        ShadowStatFs.registerStats(storage, 100_000_000, 100_000_000, 100_000_000)
        SaveDriver.onNetwork(context, NetworkCapabilities.TRANSPORT_CELLULAR)
        AppSettings(context).mobileDataLimitMb = 100
        assertEquals("12 videos added to the download queue", SaveDriver.offerPlaylist(main, list, "1080p").second)
        val queue = DownloadQueue(context)
        AppDriver.waitFor("the queue to drain", 60) { settled(queue) }
        // At 720p (the best the site has up to 1080p) a video longer than 9 min 19 s is over 100 MB.
        val short = setOf("Rainy Day Chill Music", "Piano Music for Deep Focus", "Acoustic Guitar Cover Sunset Session")
        assertEquals(
            queue.load().map { it.title to if (it.title in short) "DONE null" else "FAILED Over the 100 MB limit" },
            queue.load().map { it.title to "${it.status} ${it.error}" },
        )
        assertEquals(short.map { "Movies/GarviDex/$it.mp4" }.toSet(), SaveDriver.saved(context).keys)
        assertEquals(short, DownloadIndex(context).load().map { it.title }.toSet())
    }
}
