/*
 * Saves remote media streams and caption text into the shared Music or Movies collections and
 * reports progress through one state flow. Single-stream downloads go through download(), which
 * uses the MediaStore writer on Android 10 and later, or hands the URL to the system
 * DownloadManager on older releases. DASH pairs are handed to DownloadEngine instead. Both paths
 * try twice and move the state from Running to Done or Failed. Every MediaStore write follows the
 * same order: insert a pending row, write the bytes, clear the pending flag, and delete the row if
 * anything fails in between.
 */
package com.garvidex.app

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaMuxer
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Saves a direct stream URL to the device Gallery via MediaStore (Android 10+)
 * or the system DownloadManager (older).
 *
 * Title-based filenames; sub-folder set in Settings. Retries once on failure.
 */
class GalleryDownloader(
    private val context: Context,
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()
) {

    /**
     * There is one state holder for the whole instance, so every download method on it writes here
     * and observers see whichever call wrote last.
     */
    private val _state = MutableStateFlow<DownloadState>(DownloadState.Idle)
    val state: StateFlow<DownloadState> = _state.asStateFlow()

    /**
     * Supplies the default subfolder whenever no override is passed. An empty subfolder puts files
     * directly in Music or Movies.
     */
    private val settings = AppSettings(context)

    /**
     * @param actualLabel The real file quality resolved, e.g. "1080p".
     * @param extension   Real container extension matching the stream type.
     */
    suspend fun downloadVideo(
        title: String,
        streamUrl: String,
        actualLabel: String,
        extension: String,
        fileNameOverride: String? = null,
        subfolderOverride: String? = null
    ) {
        // The name comes from the title or the override plus the extension, and the MIME type is
        // derived from the same extension so the two match.
        val fileName = QualitySelector.fileNameFor(title, fileNameOverride, extension)
        download(
            streamUrl = streamUrl,
            fileName = fileName,
            mimeType = QualitySelector.videoMimeType(extension),
            isAudio = false,
            actualQuality = actualLabel,
            subfolderOverride = subfolderOverride,
        )
    }

    /**
     * Targets the Audio collection and the Music directory. The quality label is fixed to "Audio"
     * because no resolution applies.
     */
    suspend fun downloadAudio(
        title: String,
        streamUrl: String,
        extension: String,
        fileNameOverride: String? = null,
        subfolderOverride: String? = null
    ) {
        val fileName = QualitySelector.fileNameFor(title, fileNameOverride, extension)
        download(
            streamUrl = streamUrl,
            fileName = fileName,
            mimeType = QualitySelector.audioMimeType(extension),
            isAudio = true,
            actualQuality = "Audio",
            subfolderOverride = subfolderOverride,
        )
    }

    /**
     * Downloads a DASH pair (video-only + audio-only) through [DownloadEngine], which
     * combines them into one container and finalises to the Gallery.
     *
     * @param outputFormat Container selector passed through to [DownloadEngine].
     * @param extension "mp4" or "mkv" for the final filename.
     */
    suspend fun downloadDashVideo(
        title: String, videoUrl: String, audioUrl: String,
        actualLabel: String,
        fileNameOverride: String? = null, subfolderOverride: String? = null,
        extension: String = "mp4", mimeType: String = "video/mp4",
        outputFormat: Int = MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4,
    ) {
        val fileName = QualitySelector.fileNameFor(title, fileNameOverride, extension)
        // The subfolder is resolved once, so both attempts write to the same place.
        val sub = subfolderOverride ?: settings.downloadSubfolder
        // Progress starts at zero before the engine reports anything.
        _state.value = DownloadState.Running(0)

        var lastError: Exception? = null
        // There are at most two attempts. A Failed result or a thrown exception on the first
        // attempt leads to a second. Success or Cancelled returns immediately, so a cancellation
        // is never retried.
        repeat(2) { attempt ->
            try {
                // Progress is done times 100 divided by total. For example, 512 of 2048 bytes
                // gives 25. coerceIn keeps the value within 0..100 if done overshoots total, and
                // an unknown or zero total leaves the last value unchanged.
                // The transfer, the mux and the copy block, so they run on the IO dispatcher.
                val result = withContext(Dispatchers.IO) {
                    DownloadEngine.downloadDash(
                        context = context,
                        okHttpClient = okHttpClient,
                        videoUrl = videoUrl,
                        audioUrl = audioUrl,
                        fileName = fileName,
                        mimeType = mimeType,
                        subfolder = sub,
                        onProgress = { done, total ->
                            if (total > 0) _state.value = DownloadState.Running(((done * 100) / total).toInt().coerceIn(0, 100))
                        },
                        outputFormat = outputFormat,
                    )
                }
                when (result) {
                    DownloadEngine.EngineResult.Success -> {
                        _state.value = DownloadState.Done(fileName, actualLabel)
                        return
                    }
                    DownloadEngine.EngineResult.Cancelled -> {
                        _state.value = DownloadState.Failed("Download cancelled")
                        return
                    }
                    is DownloadEngine.EngineResult.Failed -> {
                        // Wrapping the reason in an exception lets the final Failed state show it
                        // as the error message.
                        lastError = IllegalStateException(result.reason)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                lastError = e
            }
            // This runs only between the attempts: the bar drops back to zero so the retry shows
            // fresh progress.
            if (attempt == 0) _state.value = DownloadState.Running(0)
        }
        // Reports the last attempt's message, or generic text when the exception had none.
        _state.value = DownloadState.Failed(lastError?.message ?: "Download failed")
    }

    /**
     * Copies a finished temp file out to the public Gallery.
     */
    fun publishTempFile(
        tempFile: File,
        fileName: String,
        mimeType: String,
        isAudio: Boolean,
        subfolder: String
    ): Boolean {
        // Any exception from either branch turns into false, so callers only ever see a Boolean.
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val collection = if (isAudio) MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                                 else MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                // For example, a video with subfolder "Clips" gets "Movies/Clips", while an empty
                // subfolder gives just "Movies".
                val rel = if (isAudio) {
                    if (subfolder.isEmpty()) Environment.DIRECTORY_MUSIC
                    else Environment.DIRECTORY_MUSIC + "/" + subfolder
                } else {
                    if (subfolder.isEmpty()) Environment.DIRECTORY_MOVIES
                    else Environment.DIRECTORY_MOVIES + "/" + subfolder
                }
                val resolver = context.contentResolver
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, rel)
                    // A pending row stays hidden from other apps until it is cleared, so a
                    // half-copied file is never listed.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                // A failed insert has created nothing, so it returns false with no cleanup.
                val uri = resolver.insert(collection, values) ?: return false
                return try {
                    // If no output stream can be opened, the empty row is deleted before returning
                    // false.
                    resolver.openOutputStream(uri)?.use { out ->
                        tempFile.inputStream().use { it.copyTo(out) }
                    } ?: run { resolver.delete(uri, null, null); return false }
                    // Clearing the pending flag is what makes the finished file visible in the
                    // Gallery.
                    resolver.update(uri, ContentValues().apply {
                        put(MediaStore.MediaColumns.IS_PENDING, 0)
                    }, null, null)
                    true
                } catch (e: Exception) {
                    // Removes the partly written row so a failed copy leaves no entry behind.
                    resolver.delete(uri, null, null)
                    false
                }
            } else {
                // On older releases the file is written straight into the public directory, and
                // the subfolder is created on demand.
                @Suppress("DEPRECATION")
                val base = if (isAudio)
                    File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), subfolder)
                else File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), subfolder)
                if (!base.exists()) base.mkdirs()
                val dest = File(base, fileName)
                // overwrite = true replaces an existing file of the same name instead of throwing.
                tempFile.copyTo(dest, overwrite = true)
                // Asks the media scanner to index the new file so it appears in the Gallery.
                MediaScannerConnection.scanFile(context, arrayOf(dest.absolutePath), arrayOf(mimeType), null)
                true
            }
        } catch (_: Exception) { false }
    }

    /**
     * Downloads a caption/subtitle track (WebVTT URL) as a .vtt file in Download on
     * Android 10 and later, next to videos in Movies on older releases. Returns true on success.
     */
    suspend fun downloadSubtitle(title: String, subtitleUrl: String, languageCode: String): Boolean {
        return try {
            // The network read and the file write both block, so they run on the IO dispatcher.
            withContext(Dispatchers.IO) {
                val req = Request.Builder().url(subtitleUrl)
                    .header("User-Agent", "Mozilla/5.0 (Linux; Android 10) LittleTube/1.0")
                    .header("Referer", "https://www.youtube.com/")
                    .build()
                // A non-2xx response returns false. A missing body becomes an empty string, which
                // the check below then rejects.
                val body = okHttpClient.newCall(req).execute().use { r ->
                    if (!r.isSuccessful) return@withContext false
                    r.body?.string() ?: ""
                }
                // Text shorter than 100 characters after trimming, or text without a cue arrow, is
                // treated as a non-caption response and not saved.
                if (body.trim().length < 100 || !body.contains("-->")) return@withContext false  // wasn't captions

                // The name is the sanitised title followed by the language code and ".vtt", for
                // example "<sanitised title>.en.vtt" for code "en".
                val fileName = QualitySelector.safeFileName(title) + "." + languageCode + ".vtt"
                val sub = settings.downloadSubfolder
                val mime = "text/vtt"

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // MediaStore takes no text file into the Video collection, so captions go into
                    // the Downloads collection, under Download with the videos' subfolder.
                    val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
                    val rel = if (sub.isEmpty()) Environment.DIRECTORY_DOWNLOADS else Environment.DIRECTORY_DOWNLOADS + "/" + sub
                    val values = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                        put(MediaStore.MediaColumns.MIME_TYPE, mime)
                        put(MediaStore.MediaColumns.RELATIVE_PATH, rel)
                        put(MediaStore.MediaColumns.IS_PENDING, 1)
                    }
                    // As in publishTempFile, the pending row is cleared only after a full write,
                    // and deleted on any failure.
                    val uri = context.contentResolver.insert(collection, values) ?: return@withContext false
                    try {
                        context.contentResolver.openOutputStream(uri)?.use { out -> out.write(body.toByteArray()) }
                            ?: run { context.contentResolver.delete(uri, null, null); return@withContext false }
                        context.contentResolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
                        true
                    } catch (e: Exception) {
                        context.contentResolver.delete(uri, null, null); false
                    }
                } else {
                    @Suppress("DEPRECATION")
                    val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), sub)
                    if (!dir.exists()) dir.mkdirs()
                    val file = File(dir, fileName)
                    // On older releases the text is written directly with the platform default
                    // charset and then scanned.
                    file.writeText(body)
                    MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), arrayOf(mime), null)
                    true
                }
            }
        } catch (_: Exception) { false }
    }

    /* ---------- internals ---------- */

    private suspend fun download(
        streamUrl: String,
        fileName: String,
        mimeType: String,
        isAudio: Boolean,
        actualQuality: String,
        subfolderOverride: String? = null
    ) {
        // Resets progress so observers do not see a value left over from a previous download.
        _state.value = DownloadState.Running(0)

        val sub = subfolderOverride ?: settings.downloadSubfolder
        var lastError: Exception? = null

        // The loop allows two attempts. The first writer call that returns without throwing ends
        // the loop with Done, and only the second failure is reported. The system DownloadManager
        // reports its own outcome, Done or Failed, when it finishes.
        repeat(2) { attempt ->
            try {
                // The writer is chosen by OS version: MediaStore needs Android 10 and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    downloadViaMediaStore(streamUrl, fileName, mimeType, isAudio, sub)
                } else {
                    @Suppress("DEPRECATION")
                    return downloadViaDownloadManager(streamUrl, fileName, mimeType, isAudio, sub, actualQuality)
                }
                // Reached only when the chosen writer returns normally.
                _state.value = DownloadState.Done(fileName, actualQuality)
                return
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                lastError = e
                if (attempt == 0) {
                    _state.value = DownloadState.Running(0)
                }
            }
        }
        _state.value = DownloadState.Failed(lastError?.message ?: "Download failed")
    }

    /**
     * Android 10+ — writes via MediaStore ContentResolver to Movies/<subfolder>
     * (Music/<subfolder> for audio).
     */
    private suspend fun downloadViaMediaStore(
        streamUrl: String,
        fileName: String,
        mimeType: String,
        isAudio: Boolean,
        subfolder: String
    ) {
        // The HTTP read and the resolver writes block, so they are kept off the caller's thread.
        withContext(Dispatchers.IO) {
            val resolver = context.contentResolver
            val collection = if (isAudio)
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            else
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI

            val relativePath = if (isAudio) {
                if (subfolder.isEmpty()) Environment.DIRECTORY_MUSIC
                else Environment.DIRECTORY_MUSIC + "/" + subfolder
            } else {
                if (subfolder.isEmpty()) Environment.DIRECTORY_MOVIES
                else Environment.DIRECTORY_MOVIES + "/" + subfolder
            }

            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }

            // Throwing here makes download() count the attempt as failed.
            val uri = resolver.insert(collection, values)
                ?: throw IllegalStateException("MediaStore insert failed")

            try {
                val request = Request.Builder()
                    .url(streamUrl)
                    .header("User-Agent", "Mozilla/5.0 (Linux; Android 10) LittleTube/1.0")
                    .header("Referer", "https://www.youtube.com/")
                    .build()

                // use closes the response, and with it the body stream, even when an exception is
                // thrown.
                okHttpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful)
                        // Throwing here falls through to the catch below, which deletes the
                        // pending row and rethrows so download() can retry.
                        throw IllegalStateException("HTTP ${response.code}")
                    val body = response.body ?: throw IllegalStateException("Empty response")
                    // contentLength is -1 when the server sends no length. Progress then stays at
                    // zero until the state changes to Done or Failed.
                    val total = body.contentLength()
                    resolver.openOutputStream(uri)?.use { out ->
                        var downloaded = 0L
                        // Copies in 64 KiB chunks instead of loading the whole stream into memory.
                        val buf = ByteArray(64 * 1024)
                        body.byteStream().use { stream ->
                            var read: Int
                            // read returns -1 at end of stream, which ends the loop. A return of 0
                            // is written and the loop continues.
                            while (stream.read(buf).also { read = it } >= 0) {
                                out.write(buf, 0, read)
                                downloaded += read
                                if (total > 0)
                                    // For example, 3 MiB received of 12 MiB gives 25.
                                    _state.value = DownloadState.Running(((downloaded * 100) / total).toInt())
                            }
                        }
                    } ?: throw IllegalStateException("Cannot open output stream")
                }

                // Clearing the pending flag only after the full copy means the Gallery never lists
                // a partly written file.
                resolver.update(uri, ContentValues().apply {
                    put(MediaStore.MediaColumns.IS_PENDING, 0)
                }, null, null)

            } catch (e: Exception) {
                // The row is deleted before rethrowing, so a retry inserts a fresh row instead of
                // reusing a partial one.
                resolver.delete(uri, null, null)
                throw e
            }
        }
    }

    /** Android 9 and below — uses the system DownloadManager. */
    @Suppress("DEPRECATION")
    private fun downloadViaDownloadManager(
        streamUrl: String,
        fileName: String,
        mimeType: String,
        isAudio: Boolean,
        subfolder: String,
        actualQuality: String
    ) {
        val downloadManager =
            context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val dirType = if (isAudio) Environment.DIRECTORY_MUSIC else Environment.DIRECTORY_MOVIES
        val request = DownloadManager.Request(Uri.parse(streamUrl)).apply {
            setTitle(fileName)
            setDescription("GarviDex download")
            addRequestHeader("User-Agent", "Mozilla/5.0 (Linux; Android 10) LittleTube/1.0")
            addRequestHeader("Referer", "https://www.youtube.com/")
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // The destination is relative to the public directory, for example "Clips/name.mp4",
            // or just the name when the subfolder is empty.
            setDestinationInExternalPublicDir(dirType,
                if (subfolder.isEmpty()) fileName else "$subfolder/$fileName")
            setAllowedOverMetered(true)
            // Downloads run over metered networks but not while roaming.
            setAllowedOverRoaming(false)
        }
        // enqueue returns at once with an id. The work happens in the system service, and
        // completion is handled by the receiver below.
        val downloadId = downloadManager.enqueue(request)

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                // The completion broadcast fires for every DownloadManager job, so broadcasts for
                // other ids are ignored.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) return
                // Unregistering on the first matching broadcast means this handler runs only once.
                context.unregisterReceiver(this)
                val path = queryLocalPath(downloadManager, downloadId, isAudio, subfolder, fileName)
                if (path != null) {
                    MediaScannerConnection.scanFile(context, arrayOf(path), arrayOf(mimeType), null)
                    _state.value = DownloadState.Done(fileName, actualQuality)
                } else {
                    // A failed download, or a finished one whose location cannot be resolved.
                    _state.value = DownloadState.Failed("Download finished but file not found")
                }
            }
        }
        // The receiver is registered after enqueueing and listens for completion broadcasts.
        context.registerReceiver(receiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
    }

    @Suppress("DEPRECATION")
    private fun queryLocalPath(
        manager: DownloadManager,
        downloadId: Long,
        isAudio: Boolean,
        subfolder: String,
        fileName: String
    ): String? {
        // use closes the cursor. A null cursor, one with no row for this id, or a download that
        // did not succeed falls through to null.
        manager.query(DownloadManager.Query().setFilterById(downloadId)).use { cursor ->
            if (cursor?.moveToFirst() == true && cursor.getInt(cursor.getColumnIndexOrThrow(
                    DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                val localUri =
                    cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))
                        ?: return null
                val uri = Uri.parse(localUri)
                // For a file URI, the path is the file itself, which can be scanned directly.
                if (uri.scheme == "file") return uri.path
                // For a content URI, the result is the file in the public directory for the
                // subfolder.
                if (uri.scheme == "content") {
                    val dirType = if (isAudio) Environment.DIRECTORY_MUSIC else Environment.DIRECTORY_MOVIES
                    val dir = File(Environment.getExternalStoragePublicDirectory(dirType), subfolder)
                    return File(dir, fileName).absolutePath
                }
            }
        }
        // Null tells the receiver that no row, or no usable location, was found.
        return null
    }
}
