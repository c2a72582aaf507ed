/*
 * Shows the media files this app downloaded into its own Movies and Music folders, read from
 * MediaStore and split into three tabs that each run a different query. The activity keeps one
 * list of LocalFile rows that the adapter shares by reference; choosing a tab or coming back to
 * the screen clears and refills it, then rebinds the list. Row taps and the per-row menu call back
 * into the activity to play, rename, delete or share a file through its content URI. A second flow
 * shows the download queue in a dialog, rebuilt from DownloadQueue right away and then every two
 * seconds until the dialog is dismissed.
 */
package com.garvidex.app

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.DateFormat
import java.util.Date

/**
 * App-owned "Files" screen: lists what GarviDex has downloaded, filtered into Downloads / Videos /
 * Music tabs. Reads straight from MediaStore.
 * The overflow button opens the system Downloads app.
 */
class FilesActivity : AppCompatActivity() {

    // Live-updating queue state while the queue dialog is open.
    private var queueDialog: AlertDialog? = null
    /**
     * Vertical layout inside the queue dialog that refreshQueueList empties and refills. It is
     * null while no dialog is open, which makes refreshQueueList return at once.
     */
    private var queueContainer: LinearLayout? = null
    /**
     * Bound to the main looper, so the periodic refresh runs on the UI thread and can touch the
     * dialog's views directly.
     */
    private val queueRefreshHandler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself every 2000 ms. It stops when the dialog field is null or the dialog is no
     * longer showing. The dismiss listener also removes pending posts, so no refresh runs after
     * close.
     */
    private val queueRefreshRunnable: Runnable = object : Runnable {
        override fun run() {
            val d = queueDialog ?: return
            if (!d.isShowing) return
            refreshQueueList()
            queueRefreshHandler.postDelayed(this, 2000)
        }
    }

    /**
     * Each tab selects a different MediaStore filter in queryGarviDexFiles and which button is
     * highlighted.
     */
    private enum class Tab { DOWNLOADS, VIDEOS, MUSIC }

    /**
     * One row built from a MediaStore cursor. The uri is the collection URI with the row id
     * appended, and dateAddedSeconds is in seconds. isAudio comes from the MEDIA_TYPE column and
     * decides whether a plain play goes to the service or to MainActivity.
     */
    data class LocalFile(
        val uri: Uri,
        val displayName: String,
        val mimeType: String,
        val sizeBytes: Long,
        val dateAddedSeconds: Long,
        val isAudio: Boolean,
    )

    private lateinit var tabDownloads: Button
    private lateinit var tabVideos: Button
    private lateinit var tabMusic: Button
    private lateinit var emptyText: TextView

    /**
     * Read by both updateTabButtons and loadFiles, so it must be set before either runs.
     */
    private var currentTab: Tab = Tab.DOWNLOADS
    /**
     * The same instance is handed to the adapter. loadFiles clears and refills it in place, so the
     * adapter sees new rows; assigning a new list here would leave the adapter showing the old
     * one.
     */
    private val files = ArrayList<LocalFile>()
    private lateinit var adapter: FilesAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_files)

        tabDownloads = findViewById(R.id.filesTabDownloads)
        tabVideos = findViewById(R.id.filesTabVideos)
        tabMusic = findViewById(R.id.filesTabMusic)
        tabDownloads.setOnClickListener { selectTab(Tab.DOWNLOADS) }
        tabVideos.setOnClickListener { selectTab(Tab.VIDEOS) }
        tabMusic.setOnClickListener { selectTab(Tab.MUSIC) }
        emptyText = findViewById(R.id.filesEmptyText)

        val recycler = findViewById<RecyclerView>(R.id.filesList)
        recycler.layoutManager = LinearLayoutManager(this)
        // The callbacks route taps from the adapter back into the activity, so the adapter never
        // touches MediaStore itself.
        adapter = FilesAdapter(
            files = files,
            onPlay = { playFile(it) },
            onMenu = { file, anchor -> showFileMenu(file, anchor) },
        )
        recycler.adapter = adapter

        findViewById<ImageButton>(R.id.filesOverflowButton).setOnClickListener {
            openSystemDownloads()
        }

        // Live download queue dialog: pause/resume/clear queued items without leaving Files.
        findViewById<Button>(R.id.filesQueueButton).setOnClickListener {
            showQueueDialog()
        }

        // Sets the initial tab colours and fills the list; onResume, which follows onCreate,
        // queries again.
        selectTab(Tab.DOWNLOADS)
    }

    /**
     * Reloading on every resume picks up files that were added, renamed or removed while another
     * screen or app was in front.
     */
    override fun onResume() {
        super.onResume()
        // Rescan every time we come back.
        loadFiles()
    }

    /** An open queue dialog goes with the screen; its dismiss listener stops the refreshes. */
    override fun onDestroy() {
        queueDialog?.dismiss()
        super.onDestroy()
    }

    /**
     * Order matters: the tab is stored first because the button colours and the query both read
     * currentTab.
     */
    private fun selectTab(tab: Tab) {
        currentTab = tab
        updateTabButtons()
        loadFiles()
    }

    private fun updateTabButtons() {
        val accent = ContextCompat.getColor(this, R.color.lt_red)
        val onAccent = ContextCompat.getColor(this, R.color.lt_surface)
        val idle = ContextCompat.getColor(this, R.color.lt_pill_grey)
        val onIdle = ContextCompat.getColor(this, R.color.lt_text_primary)
        // The selected tab gets the red fill with surface-coloured text, and the others get the
        // grey pill with primary text, so exactly one button looks active.
        listOf(tabDownloads to Tab.DOWNLOADS, tabVideos to Tab.VIDEOS, tabMusic to Tab.MUSIC).forEach { (button, tab) ->
            val selected = tab == currentTab
            button.setBackgroundColor(if (selected) accent else idle)
            button.setTextColor(if (selected) onAccent else onIdle)
        }
    }

    /**
     * Clearing before adding keeps the shared list instance. notifyDataSetChanged rebinds every
     * row, and the empty message is shown only when the query returned zero rows.
     */
    private fun loadFiles() {
        files.clear()
        files.addAll(queryGarviDexFiles(currentTab))
        adapter.notifyDataSetChanged()
        emptyText.visibility = if (files.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Queries MediaStore for files GarviDex downloaded into Movies/GarviDex and Music/GarviDex,
     * filtered by the current tab. API 29+ uses relative_path; older API uses the deprecated
     * _DATA path LIKE match.
     */
    private fun queryGarviDexFiles(tab: Tab): List<LocalFile> {
        val results = ArrayList<LocalFile>()
        // On API 29 and above the named external volume constant is used; below that, the literal
        // volume name "external" selects the same shared collection.
        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL)
        } else {
            MediaStore.Files.getContentUri("external")
        }

        // Only the six columns read below are requested. MEDIA_TYPE is needed both to filter and
        // to set isAudio.
        val projection = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
        )

        // The selection uses ? placeholders, and the array fills them in order, so each pattern
        // and media-type number must sit in the same position as its placeholder.
        val (selection, args) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            when (tab) {
                // Downloads is the union of the two others: a row matches when its relative path
                // starts with either folder and its type is video or audio. A
                // "Movies/GarviDex/sub/clip.mp4" row also matches, because the trailing % covers
                // subfolders.
                Tab.DOWNLOADS -> "(${MediaStore.Files.FileColumns.RELATIVE_PATH} LIKE ? OR " +
                    "${MediaStore.Files.FileColumns.RELATIVE_PATH} LIKE ?) AND ${MediaStore.Files.FileColumns.MEDIA_TYPE} IN (?, ?)" to arrayOf(
                    "Movies/GarviDex%", "Music/GarviDex%",
                    MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString(),
                    MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO.toString(),
                )
                Tab.VIDEOS -> "${MediaStore.Files.FileColumns.RELATIVE_PATH} LIKE ? AND ${MediaStore.Files.FileColumns.MEDIA_TYPE} = ?" to arrayOf(
                    "Movies/GarviDex%",
                    MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString(),
                )
                Tab.MUSIC -> "${MediaStore.Files.FileColumns.RELATIVE_PATH} LIKE ? AND ${MediaStore.Files.FileColumns.MEDIA_TYPE} = ?" to arrayOf(
                    "Music/GarviDex%",
                    MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO.toString(),
                )
            }
        } else {
            // Without RELATIVE_PATH, the absolute file path is matched instead. The leading %
            // absorbs any storage root, and the slashes on both sides pin the folder name as a
            // whole path segment.
            when (tab) {
                Tab.DOWNLOADS -> "(${MediaStore.Files.FileColumns.DATA} LIKE ? OR ${MediaStore.Files.FileColumns.DATA} LIKE ?) AND ${MediaStore.Files.FileColumns.MEDIA_TYPE} IN (?, ?)" to arrayOf(
                    "%/Movies/GarviDex/%", "%/Music/GarviDex/%",
                    MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString(),
                    MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO.toString(),
                )
                Tab.VIDEOS -> "${MediaStore.Files.FileColumns.DATA} LIKE ? AND ${MediaStore.Files.FileColumns.MEDIA_TYPE} = ?" to arrayOf(
                    "%/Movies/GarviDex/%",
                    MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString(),
                )
                Tab.MUSIC -> "${MediaStore.Files.FileColumns.DATA} LIKE ? AND ${MediaStore.Files.FileColumns.MEDIA_TYPE} = ?" to arrayOf(
                    "%/Music/GarviDex/%",
                    MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO.toString(),
                )
            }
        }

        // Rows come back newest first by DATE_ADDED. If the resolver returns a null cursor, the
        // block is skipped and an empty list is returned; use closes the cursor on every path.
        contentResolver.query(collection, projection, selection, args, "${MediaStore.Files.FileColumns.DATE_ADDED} DESC")?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
            val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME)
            val mimeColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE)
            val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE)
            val dateColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED)
            val mediaTypeColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE)

            while (cursor.moveToNext()) {
                val id = cursor.getLong(idColumn)
                val mediaType = cursor.getInt(mediaTypeColumn)
                // Null names and MIME types become empty strings, so later code never sees null;
                // shareFile falls back to a wildcard type when the MIME type is blank.
                results.add(
                    LocalFile(
                        uri = ContentUris.withAppendedId(collection, id),
                        displayName = cursor.getString(nameColumn).orEmpty(),
                        mimeType = cursor.getString(mimeColumn).orEmpty(),
                        sizeBytes = cursor.getLong(sizeColumn),
                        dateAddedSeconds = cursor.getLong(dateColumn),
                        isAudio = mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO,
                    )
                )
            }
        }
        return results
    }

    /**
     * Audio goes to the background service. Video is handed to MainActivity as a URI string plus
     * title; CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in this task instead of
     * stacking a new one, and finish removes Files from the back stack.
     */
    private fun playFile(file: LocalFile) {
        if (file.isAudio) {
            playFileAsMusic(file)
        } else {
            val intent = Intent(this, MainActivity::class.java).apply {
                putExtra("local_uri", file.uri.toString())
                putExtra("local_title", file.displayName)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            startActivity(intent)
            finish()
        }
    }

    /**
     * The content URI string is passed both as the stream and as the page URL. Starting it as a
     * foreground service lets playback continue after this screen closes. From the menu this path
     * also accepts video files, which are then played through the audio service.
     */
    private fun playFileAsMusic(file: LocalFile) {
        val service = Intent(this, PlaybackService::class.java).apply {
            putExtra("audio_url", file.uri.toString())
            putExtra("title", file.displayName)
            putExtra("page_url", file.uri.toString())
        }
        ContextCompat.startForegroundService(this, service)
        Toast.makeText(this, R.string.background_audio_playing, Toast.LENGTH_SHORT).show()
    }

    /**
     * The ids from the companion identify the chosen item; the order argument, 0 to 4, fixes the
     * display order in the menu.
     */
    private fun showFileMenu(file: LocalFile, anchor: View) {
        val popup = PopupMenu(this, anchor)
        popup.menu.add(0, MENU_PLAY_ID, 0, getString(R.string.files_play))
        popup.menu.add(0, MENU_PLAY_AS_MUSIC_ID, 1, getString(R.string.play_as_music))
        popup.menu.add(0, MENU_RENAME_ID, 2, getString(R.string.files_rename))
        popup.menu.add(0, MENU_DELETE_ID, 3, getString(R.string.files_delete))
        popup.menu.add(0, MENU_SHARE_ID, 4, getString(R.string.files_share))
        // Returning true marks the click as handled; an unknown id falls through to false, so the
        // menu treats it as unconsumed.
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                MENU_PLAY_ID -> playFile(file)
                MENU_PLAY_AS_MUSIC_ID -> playFileAsMusic(file)
                MENU_RENAME_ID -> renameFile(file)
                MENU_DELETE_ID -> deleteFile(file)
                MENU_SHARE_ID -> shareFile(file)
                else -> return@setOnMenuItemClickListener false
            }
            true
        }
        popup.show()
    }

    private fun renameFile(file: LocalFile) {
        // Only the last dot splits the extension, e.g. "clip.final.mp4" gives base "clip.final"
        // and extension ".mp4". A leading dot, as in ".nomedia" at index 0, is treated as part of
        // the base, leaving the extension empty.
        val extensionIndex = file.displayName.lastIndexOf('.')
        val baseName = if (extensionIndex > 0) file.displayName.substring(0, extensionIndex) else file.displayName
        val extension = if (extensionIndex > 0) file.displayName.substring(extensionIndex) else ""

        val input = EditText(this).apply {
            setText(baseName)
            // The cursor is placed at the end of the base name, and the extension is kept out of
            // the editable text, so a rename keeps the original file type.
            setSelection(baseName.length)
        }
        val container = FrameLayout(this).apply {
            // Padding values are in raw pixels and inset the text field from the dialog edges.
            setPadding(48, 16, 48, 0)
            addView(input)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.files_rename_title)
            .setView(container)
            .setPositiveButton(R.string.files_rename) { _, _ ->
                val newBase = input.text.toString().trim()
                // A blank or unchanged name closes the dialog without touching MediaStore.
                if (newBase.isEmpty() || newBase == baseName) return@setPositiveButton
                val values = ContentValues().apply {
                    put(MediaStore.Files.FileColumns.DISPLAY_NAME, "$newBase$extension")
                }
                // Only DISPLAY_NAME is written, and the old extension is appended back. A zero row
                // count means nothing changed, so no toast is shown and the list is not reloaded.
                val updated = contentResolver.update(file.uri, values, null, null)
                if (updated > 0) {
                    Toast.makeText(this, R.string.files_renamed, Toast.LENGTH_SHORT).show()
                    loadFiles()
                }
            }
            .setNegativeButton(R.string.files_cancel, null)
            .show()
    }

    private fun deleteFile(file: LocalFile) {
        AlertDialog.Builder(this)
            .setTitle(R.string.files_delete_title)
            .setMessage(file.displayName)
            .setPositiveButton(R.string.files_delete_confirm) { _, _ ->
                val deleted = contentResolver.delete(file.uri, null, null)
                // The index entry is dropped and the list reloaded only when MediaStore reports a
                // deleted row.
                if (deleted > 0) {
                    // Drop the matching download index entry too, if it exists.
                    val index = DownloadIndex(this)
                    index.removeByFileName(file.displayName)
                    Toast.makeText(this, R.string.files_deleted, Toast.LENGTH_SHORT).show()
                    loadFiles()
                }
            }
            .setNegativeButton(R.string.files_cancel, null)
            .show()
    }

    private fun shareFile(file: LocalFile) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            // A blank MIME type falls back to the wildcard type, so the chooser still lists apps
            // that accept any stream.
            type = file.mimeType.ifBlank { "*/*" }
            putExtra(Intent.EXTRA_STREAM, file.uri)
            // The read grant lets the receiving app open the content URI without holding storage
            // permission itself.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(intent, getString(R.string.files_share)))
    }

    private fun openSystemDownloads() {
        try {
            // Opens whatever app handles the system view-downloads action; when none exists, a
            // toast is shown instead of crashing.
            startActivity(Intent(DownloadManager.ACTION_VIEW_DOWNLOADS))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, R.string.status_no_file_manager, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shows the live download queue dialog: a scrollable list of every queue item with status,
     * progress, and pause/resume/remove controls, plus a "Clear finished" shortcut. Refreshes
     * itself every 2s so per-item progress moves without the user needing to reopen.
     */
    private fun showQueueDialog() {
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 16)
        }
        // Stored before the dialog is built, so the first refreshQueueList call below finds a
        // container to fill.
        queueContainer = content
        val scroll = ScrollView(this).apply {
            addView(content)
        }
        queueDialog = AlertDialog.Builder(this)
            .setTitle(R.string.files_queue)
            .setView(scroll)
            .setNeutralButton(R.string.queue_clear_finished) { _, _ ->
                DownloadQueue(this).clearFinished()
                refreshQueueList()
            }
            .setNegativeButton(R.string.files_cancel, null)
            .setOnDismissListener {
                queueRefreshHandler.removeCallbacks(queueRefreshRunnable)
                queueDialog = null
                queueContainer = null
            }
            .show()
        // The first fill happens immediately, and the timer's first tick follows 2000 ms later.
        refreshQueueList()
        queueRefreshHandler.postDelayed(queueRefreshRunnable, 2000)
    }

    private fun refreshQueueList() {
        val container = queueContainer ?: return
        // Each pass discards every row and rebuilds from stored state, so rows always reflect the
        // latest load and no view is reused.
        container.removeAllViews()
        val ctx = this
        // A fresh load happens on every pass. The same queue object is captured by this pass's
        // button handlers, and each handler ends with a rebuild so the change shows at once.
        val queue = DownloadQueue(ctx)
        val items = queue.load()
        if (items.isEmpty()) {
            container.addView(TextView(ctx).apply {
                text = getString(R.string.queue_empty)
                setPadding(0, 16, 0, 16)
            })
            return
        }
        val inflater = LayoutInflater.from(ctx)
        // Batch summary header - one line per batch with done/failed/pending counts, so a
        // playlist/channel download reads at a glance above its per-item rows.
        val batchIds = items.mapNotNull { it.batchId.takeIf { id -> !id.isNullOrBlank() } }.distinct()
        for (batchId in batchIds) {
            val batchItems = items.filter { it.batchId == batchId }
            val done = batchItems.count { it.status == QueueStatus.DONE }
            val failed = batchItems.count { it.status == QueueStatus.FAILED }
            // Anything neither done nor failed counts as pending, including paused items; 5 items
            // with 2 done and 1 failed show 2 pending.
            val pending = batchItems.size - done - failed
            container.addView(TextView(ctx).apply {
                text = getString(R.string.playlist_batch_summary, done, failed, pending)
                setPadding(0, 8, 0, 8)
            })
        }
        for (item in items) {
            val row = inflater.inflate(R.layout.item_queue, container, false)
            val title = row.findViewById<TextView>(R.id.queueTitle)
            val status = row.findViewById<TextView>(R.id.queueStatus)
            val actionBtn = row.findViewById<Button>(R.id.queueActionButton)
            val removeBtn = row.findViewById<Button>(R.id.queueRemoveButton)

            title.text = item.title
            status.text = queueStatusText(item)

            // The button's label and effect follow the status: active items can be paused, paused
            // or failed ones resumed, and finished ones get no button.
            when (item.status) {
                QueueStatus.QUEUED, QueueStatus.DOWNLOADING -> {
                    actionBtn.text = getString(R.string.queue_pause)
                    actionBtn.setOnClickListener {
                        // Only the status field changes; copy keeps id, progress and every other
                        // field.
                        queue.update(item.id) { it.copy(status = QueueStatus.PAUSED) }
                        refreshQueueList()
                    }
                }
                QueueStatus.PAUSED, QueueStatus.FAILED -> {
                    actionBtn.text = getString(R.string.queue_resume)
                    actionBtn.setOnClickListener {
                        // Resuming resets the item to QUEUED and clears the stored error, so the
                        // status line stops showing the old failure text.
                        queue.update(item.id) { it.copy(status = QueueStatus.QUEUED, error = null) }
                        // Kick the worker so a previously-blocked item picks up the resume immediately.
                        DownloadWorker.enqueueDrainWork(ctx, AppSettings(ctx).wifiOnlyDownloads)
                        // The worker is started with the current Wi-Fi-only setting, then the
                        // dialog is rebuilt to show the new status.
                        refreshQueueList()
                    }
                }
                // Hiding is enough because each row is freshly inflated per pass, so a hidden
                // button never carries over to another item.
                QueueStatus.DONE -> actionBtn.visibility = View.GONE
            }
            // Removal is offered for every status, including items still downloading.
            removeBtn.setOnClickListener {
                queue.remove(item.id)
                refreshQueueList()
            }
            container.addView(row)
        }
    }

    private fun queueStatusText(item: QueueItem): String = when (item.status) {
        QueueStatus.QUEUED -> getString(R.string.queue_queued)
        QueueStatus.DOWNLOADING -> {
            // Integer math truncates, e.g. 250 of 1000 bytes gives 25, and 999 of 1000 gives 99.
            // An unknown or zero total shows 0 rather than dividing by zero.
            val pct = if (item.totalBytes > 0) (item.bytesDownloaded * 100 / item.totalBytes).toInt() else 0
            getString(R.string.queue_downloading, pct)
        }
        QueueStatus.PAUSED -> getString(R.string.queue_paused)
        // A failed item with no stored error shows "?" in place of the message.
        QueueStatus.FAILED -> getString(R.string.queue_failed, item.error ?: "?")
        QueueStatus.DONE -> getString(R.string.queue_done)
    }

    companion object {
        /**
         * These ids are shared by the menu builder and its click handler, so each value must stay
         * unique.
         */
        private const val MENU_PLAY_ID = 1
        private const val MENU_PLAY_AS_MUSIC_ID = 2
        private const val MENU_RENAME_ID = 3
        private const val MENU_DELETE_ID = 4
        private const val MENU_SHARE_ID = 5
    }

    /**
     * Holds no data of its own; it reads the activity's list on every bind, so it reflects
     * whatever loadFiles last put there.
     */
    private class FilesAdapter(
        private val files: List<LocalFile>,
        private val onPlay: (LocalFile) -> Unit,
        private val onMenu: (LocalFile, View) -> Unit,
    ) : RecyclerView.Adapter<FilesAdapter.FileViewHolder>() {

        class FileViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val title: TextView = view.findViewById(R.id.fileTitle)
            val meta: TextView = view.findViewById(R.id.fileMeta)
            val menuButton: ImageButton = view.findViewById(R.id.fileMenuButton)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_file, parent, false)
            return FileViewHolder(view)
        }

        override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
            val file = files[position]
            holder.title.text = file.displayName
            // DATE_ADDED is in seconds and Date expects milliseconds, hence the factor of 1000;
            // the date is formatted in the device locale's medium style.
            val date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(file.dateAddedSeconds * 1000))
            holder.meta.text = "${formatFileSize(file.sizeBytes)} \u2022 $date"
            holder.itemView.setOnClickListener { onPlay(file) }
            // The clicked menu button is passed as the popup's anchor, so the menu opens next to
            // that row.
            holder.menuButton.setOnClickListener { onMenu(file, it) }
        }

        override fun getItemCount() = files.size

        /**
         * Each unit is 1024 of the one below: 1536 bytes gives "1.5 KB", 5,242,880 gives "5.0 MB",
         * and anything under 1024 is shown as whole bytes. String.format uses the default locale,
         * so the decimal separator can be a comma.
         */
        private fun formatFileSize(bytes: Long): String {
            if (bytes < 1024) return "$bytes B"
            val kb = bytes / 1024.0
            if (kb < 1024) return String.format("%.1f KB", kb)
            val mb = kb / 1024.0
            if (mb < 1024) return String.format("%.1f MB", mb)
            val gb = mb / 1024.0
            return String.format("%.2f GB", gb)
        }
    }
}
