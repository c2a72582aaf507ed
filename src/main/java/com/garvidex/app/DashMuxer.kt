/*
 * Joins the two halves of a DASH download into one playable file: the video track of one file and
 * the audio track of another are copied, sample by sample and without re-encoding, into a new MP4
 * or WebM container through the platform MediaExtractor and MediaMuxer. DownloadEngine calls it
 * once both halves are on disk and publishes the output.
 */
package com.garvidex.app

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer

import java.io.File
import java.nio.ByteBuffer

object DashMuxer {

    /** Outcome of [mux]; [Failed.reason] is a short text shown to the user. */
    sealed interface MuxResult {
        data object Success : MuxResult
        data class Failed(val reason: String) : MuxResult
    }

    /** Smallest sample buffer; a track that states a larger largest sample gets that size. */
    private const val MIN_SAMPLE_BUFFER = 2 * 1024 * 1024

    /**
     * Writes the first video track of [videoFile] and the first audio track of [audioFile] into
     * [outputFile], replacing it. [outputFormat] is a MediaMuxer.OutputFormat value: 0 for MPEG-4,
     * 1 for WebM; the codecs must suit it (H.264/AAC in MP4, VP9/Opus in WebM). Any failure,
     * including an input without the wanted track, gives [MuxResult.Failed].
     */
    fun mux(videoFile: File, audioFile: File, outputFile: File, outputFormat: Int): MuxResult {
        val videoExtractor = MediaExtractor()
        val audioExtractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        return try {
            videoExtractor.setDataSource(videoFile.absolutePath)
            audioExtractor.setDataSource(audioFile.absolutePath)
            val videoTrack = findTrack(videoExtractor, "video/")
                ?: return MuxResult.Failed("No video track")
            val audioTrack = findTrack(audioExtractor, "audio/")
                ?: return MuxResult.Failed("No audio track")
            val videoFormat = videoExtractor.getTrackFormat(videoTrack)
            val audioFormat = audioExtractor.getTrackFormat(audioTrack)
            videoExtractor.selectTrack(videoTrack)
            audioExtractor.selectTrack(audioTrack)

            outputFile.delete()
            val out = MediaMuxer(outputFile.absolutePath, outputFormat)
            muxer = out
            val outVideo = out.addTrack(videoFormat)
            val outAudio = out.addTrack(audioFormat)
            out.start()

            val buffer = ByteBuffer.allocate(
                maxOf(MIN_SAMPLE_BUFFER, maxSampleSize(videoFormat), maxSampleSize(audioFormat))
            )
            val info = MediaCodec.BufferInfo()
            var videoEnded = false
            var audioEnded = false
            while (!videoEnded || !audioEnded) {
                // The track that is behind in time goes next, so samples reach the muxer
                // interleaved; a writer that orders tracks by time (WebM) would otherwise wait
                // on the track that is never fed.
                val takeVideo = !videoEnded &&
                    (audioEnded || videoExtractor.sampleTime <= audioExtractor.sampleTime)
                val extractor = if (takeVideo) videoExtractor else audioExtractor
                // Each sample is read into the buffer from its start; an extractor that writes at
                // the buffer's position would otherwise stack samples and overflow it.
                buffer.clear()
                val size = extractor.readSampleData(buffer, 0)
                if (size < 0) {
                    if (takeVideo) videoEnded = true else audioEnded = true
                    continue
                }
                val flags = if ((extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                    MediaCodec.BUFFER_FLAG_KEY_FRAME
                } else 0
                info.set(0, size, extractor.sampleTime, flags)
                out.writeSampleData(if (takeVideo) outVideo else outAudio, buffer, info)
                extractor.advance()
            }
            // stop writes the container's index; until then the file is not playable.
            out.stop()
            MuxResult.Success
        } catch (e: Exception) {
            MuxResult.Failed(e.message ?: "Could not combine video and audio")
        } finally {
            videoExtractor.release()
            audioExtractor.release()
            // release on a muxer that failed mid-way can throw again; the first failure is the
            // one reported.
            try { muxer?.release() } catch (_: Exception) {}
        }
    }

    /** Index of the first track whose MIME type starts with [mimePrefix], or null. */
    private fun findTrack(extractor: MediaExtractor, mimePrefix: String): Int? =
        (0 until extractor.trackCount).firstOrNull { i ->
            val mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)
            mime?.startsWith(mimePrefix) == true
        }

    /** The largest sample the track states, or 0 when it states none. */
    private fun maxSampleSize(format: MediaFormat): Int =
        if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
            format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
        } else 0
}
