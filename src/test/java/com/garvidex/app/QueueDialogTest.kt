/*
 * The queue dialog in Files: it shows a batch summary and each queued video with its status
 * and percent, refreshed every 2 s while open; Pause holds a video back from the worker, Resume
 * queues it again and schedules the worker, Remove drops it, and Clear finished empties the done.
 */
package com.garvidex.app

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Each helper reads the open queue dialog: rowViews walks its custom view down to the rows, lines
 * turns each row into a string, press clicks a button on the row with a given title, and
 * drainWhenOnWifi lets the worker run and waits for the queue to settle. The test relies on the
 * order of its steps, because the dialog's contents only change at its 2 s refresh.
 */
@RunWith(RobolectricTestRunner::class)
class QueueDialogTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * This assumes the custom view holds a ScrollView whose first child contains all the rows, and
     * each cast throws if that layout changes. Summary lines are plain TextViews, and every other
     * child is a video row.
     */
    private fun rowViews(dialog: AlertDialog): List<View> {
        val scroll = dialog.findViewById<ViewGroup>(android.R.id.custom).getChildAt(0) as ScrollView
        val content = scroll.getChildAt(0) as ViewGroup
        return (0 until content.childCount).map { content.getChildAt(it) }
    }

    /** The summary lines, then each video as "title | status | button". */
    private fun lines(dialog: AlertDialog): List<String> = rowViews(dialog).map { v ->
        if (v is TextView) v.text.toString() else {
            // A hidden action button shows as "-", which is how finished rows appear.
            val button = v.findViewById<Button>(R.id.queueActionButton)
            listOf(R.id.queueTitle, R.id.queueStatus).joinToString(" | ") { v.findViewById<TextView>(it).text } +
                " | " + (if (button.visibility == View.VISIBLE) button.text else "-")
        }
    }

    /**
     * Summary TextViews have no queueTitle child, so the safe call skips them. If no row matches
     * the title, first throws, and with duplicate titles the topmost row is used.
     */
    private fun press(dialog: AlertDialog, title: String, button: Int) =
        rowViews(dialog).first { it.findViewById<TextView>(R.id.queueTitle)?.text == title }.findViewById<View>(button).performClick()

    private fun drainWhenOnWifi() {
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(DownloadWorker.UNIQUE_WORK_NAME).get()
        // single requires exactly one ENQUEUED work item, so this fails if Resume or the playlist
        // did not schedule the worker, or scheduled it twice.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work.single { it.state == WorkInfo.State.ENQUEUED }.id)
        AppDriver.waitFor("the worker", 60) {
            DownloadQueue(context).load().none { it.status == QueueStatus.QUEUED || it.status == QueueStatus.DOWNLOADING }
        }
        // The dialog shows the drained queue only after its next 2 s refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    @Test
    fun rowsFollowTheQueueAndTheirButtonsPauseResumeRemoveAndClear() {
        // This must run before the playlist is offered, because offering the playlist schedules
        // the unique work.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        AppSettings(context).wifiOnlyDownloads = true
        val main = SaveDriver.startMain()
        SaveDriver.offerPlaylist(main, "PLgPGJmE5cpwKH0TNC9tqg20XLo8ExxORt", "Audio only")
        main.findViewById<View>(R.id.bottomFiles).performClick()
        // This builds the Files screen from the intent that the bottom Files button started.
        val screen = Robolectric.buildActivity(FilesActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val files = screen.get()
        files.findViewById<View>(R.id.filesQueueButton).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val titles = AppDriver.siteTitles("/api/playlist?list=PLgPGJmE5cpwKH0TNC9tqg20XLo8ExxORt")
        assertEquals(listOf("Batch: 0 done, 0 failed, 12 pending") + titles.map { "$it | Waiting | Pause" }, lines(dialog))

        // The worker writes its progress into the queue; the open dialog shows it at its next
        // refresh, 2 s after it opened.
        val queue = DownloadQueue(context)
        // 480_011 out of 1_920_044 is exactly a quarter of the bytes, so the row should show 25%.
        queue.update(queue.load()[0].id) { it.copy(status = QueueStatus.DOWNLOADING, bytesDownloaded = 480_011, totalBytes = 1_920_044) }
        // At 1900 ms the first refresh has not run yet, so the row still shows its old status.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertEquals("${titles[0]} | Waiting | Pause", lines(dialog)[1])
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals("${titles[0]} | Downloading 25% | Pause", lines(dialog)[1])

        press(dialog, titles[0], R.id.queueRemoveButton)
        // With the first video removed, titles[1] becomes row 1, right after the summary line.
        press(dialog, titles[1], R.id.queueActionButton)
        assertEquals("${titles[1]} | Paused | Resume", lines(dialog)[1])
        drainWhenOnWifi()
        // Of the 12 videos, one was removed and one is paused, which leaves 10 done and the paused
        // video as the only pending one.
        assertEquals(listOf("Batch: 10 done, 0 failed, 1 pending", "${titles[1]} | Paused | Resume") +
            titles.drop(2).map { "$it | Done | -" }, lines(dialog))

        press(dialog, titles[1], R.id.queueActionButton)
        assertEquals("${titles[1]} | Waiting | Pause", lines(dialog)[1])
        drainWhenOnWifi()
        assertEquals("${titles[1]} | Done | -", lines(dialog)[1])
        // The neutral button is Clear finished, and idling lets the removal finish before the
        // queue is read.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<QueueItem>(), queue.load())
        files.findViewById<View>(R.id.filesQueueButton).performClick()
        val reopened = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(listOf("The download queue is empty"), lines(reopened))
        // The screen goes away, as on rotation, and takes its open dialog and refreshes with it.
        screen.pause().stop().destroy()
        assertFalse(reopened.isShowing)
    }
}
