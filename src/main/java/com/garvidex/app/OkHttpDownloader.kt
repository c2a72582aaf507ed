/*
 * Adapts the NewPipe extractor's Downloader to OkHttp. execute turns the extractor's Request into
 * an OkHttp request and runs it synchronously on the calling thread. It then copies the code,
 * message, headers, body text and final URL into an extractor Response. The client can be injected
 * and defaults to 15-second connect and 30-second read and write timeouts.
 */
package com.garvidex.app

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody

import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.downloader.Response

class OkHttpDownloader(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()
) : Downloader() {
    @Throws(IOException::class)
    override fun execute(request: Request): Response {
        val okHttpRequest = okhttp3.Request.Builder()
            .url(request.url())
            .apply {
                // Each value of a repeated header is added separately, so multi-valued headers
                // survive.
                request.headers().forEach { (name, values) ->
                    values.forEach { value -> addHeader(name, value) }
                }
            }
            .apply {
                // Only POST and HEAD are mapped, and any other method is sent as GET. A POST with
                // no data gets an empty body.
                when (request.httpMethod()) {
                    "POST" -> post((request.dataToSend() ?: ByteArray(0)).toRequestBody())
                    "HEAD" -> head()
                    else -> get()
                }
            }
            .build()

        // use closes the response once the body has been read as a string. The reported URL is the
        // final one after OkHttp's redirects.
        client.newCall(okHttpRequest).execute().use { response ->
            return Response(
                response.code,
                response.message,
                response.headers.names().associateWith { response.headers.values(it) },
                response.body?.string() ?: "",
                response.request.url.toString()
            )
        }
    }
}
