/*
 * Loads thumbnail images over HTTP into ImageViews. Each load runs as a coroutine in the scope the
 * caller passes: the fetch and the decode go to the IO dispatcher, and the bitmap is set back on
 * the scope's own (main) thread. The view's tag holds the job loading into it, so a newer load or
 * a cancel for the same view makes an older result be dropped instead of shown on a recycled row.
 */
package com.garvidex.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * [scope] should end with the screen (the activity's lifecycleScope), so loads still running then
 * are cancelled with it.
 */
class ThumbnailLoader(
    private val okHttpClient: OkHttpClient,
    private val scope: CoroutineScope
) {

    /**
     * Clears [view] and starts loading [url] into it, replacing any load still running for that
     * view. A blank URL only clears the view; a failed fetch or an undecodable body leaves it
     * empty.
     */
    fun load(url: String, view: ImageView) {
        cancel(view)
        if (url.isBlank()) return
        // LAZY so the job is in the tag before its body can run and compare against it.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            val bitmap = withContext(Dispatchers.IO) { fetch(url) }
            // Only the latest load for this view may touch it; an older one just ends.
            if (view.tag === coroutineContext[Job]) {
                view.tag = null
                if (bitmap != null) view.setImageBitmap(bitmap)
            }
        }
        view.tag = job
        job.start()
    }

    /** Stops the load running for [view], if any, and clears the image it shows. */
    fun cancel(view: ImageView) {
        (view.tag as? Job)?.cancel()
        view.tag = null
        view.setImageDrawable(null)
    }

    /** Null on any HTTP or decode failure: a missing thumbnail is not worth an error. */
    private fun fetch(url: String): Bitmap? = try {
        val request = Request.Builder().url(url).build()
        // use closes the body whichever way the block ends.
        okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) null
            else response.body?.byteStream()?.use { BitmapFactory.decodeStream(it) }
        }
    } catch (_: Exception) {
        null
    }
}
