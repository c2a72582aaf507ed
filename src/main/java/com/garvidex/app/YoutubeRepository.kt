/*
 * Wraps NewPipe's YouTube service for the app: searching, a merged personalized feed, a kiosk home
 * feed, playlist batches, autocomplete and stream lookup. Every blocking extractor call runs on
 * Dispatchers.IO. Creating any instance runs a one-time, process-wide NewPipe.init guarded by a
 * shared lock. Extractor calls therefore rely on an instance having been created. search and
 * loadStream publish progress through one StateFlow, always writing Loading before the result,
 * while the other methods return values directly and turn failures into empty lists or null. Every
 * video card goes through cardThumbnail, and both stream lookups share the single retry in
 * fetchStreamInfo.
 */
package com.garvidex.app

import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.ListExtractor
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.stream.StreamInfoItem

/**
 * Repository class that handles all YouTube video fetching operations.
 * Acts as a single source of truth for searching, getting stream info, playlists, and more.
 *
 * @property _state Internal state of video loading operations
 * @property state Public state for observing video loading state
 */
class YoutubeRepository {

    // Initialize NewPipe with custom downloader
    init {
        // The lock object is shared by every instance, so creating several repositories, even on
        // different threads, calls NewPipe.init at most once per process.
        synchronized(NewPipeInitLock) {
            if (!NewPipeInitLock.initialized) {
                NewPipe.init(OkHttpDownloader())
                NewPipeInitLock.initialized = true
            }
        }
    }

    // MutableStateFlow for internal state management
    private val _state = MutableStateFlow<VideoState>(VideoState.Idle)
    // StateFlow for external state observation
    val state: StateFlow<VideoState> = _state.asStateFlow()

    /**
     * Searches for videos based on the given query.
     * Emits Loading state while fetching, then Results or Error.
     */
    suspend fun search(query: String) {
        // This is set before the fetch suspends, so observers see Loading for the whole network
        // wait, replacing whatever an earlier search left.
        _state.value = VideoState.Loading
        // Main search asks for up to MAX_SEARCH_RESULTS items;
        // recommendation paths use MAX_PERSONALIZED_PER_TERM instead.
        _state.value = try {
            VideoState.Results(fetchSearchItems(query, MAX_SEARCH_RESULTS))
        } catch (e: Exception) {
            // An exception with a null message still produces a non-empty error text.
            VideoState.Error(e.message ?: "Search failed")
        }
    }

    /**
     * Single source of truth for "one search query → list of
     * streams", used by both [search] and [loadPersonalizedFeed].
     * Surfaces failures to the caller so each consumer can choose
     * its own state-shape (state-emitting for [search], silent for
     * the recommendation path).
     */
    private suspend fun fetchSearchItems(query: String, maxResults: Int): List<VideoItem> = withContext(Dispatchers.IO) {
        // fetchPage does the first network request and initialPage is read only after it; failures
        // here reach the caller, unlike failures on later pages.
        val extractor = ServiceList.YouTube.getSearchExtractor(query)
        extractor.fetchPage()

        // Walk result pages until enough items are collected, capped
        // at MAX_SEARCH_PAGES pages.
        val collected = mutableListOf<VideoItem>()
        var pageResult: ListExtractor.InfoItemsPage<*> = extractor.initialPage
        var pagesFetched = 0
        // Either limit ends the walk: with maxResults 30 and pages yielding 20 streams each, the
        // loop ends once the second page's items are added (40 collected), and the final take
        // trims the list to 30.
        while (collected.size < maxResults && pagesFetched < MAX_SEARCH_PAGES) {
            // A page counts against MAX_SEARCH_PAGES even if it holds only channels or playlists,
            // since non-stream entries are dropped here.
            pagesFetched++
            collected += pageResult.items.filterIsInstance<StreamInfoItem>().map { s ->
                VideoItem(
                    title     = s.name,
                    uploader  = s.uploaderName,
                    durationSeconds = s.duration,
                    url       = s.url,
                    thumbnailUrl = cardThumbnail(s),
                )
            }
            // A failing hasNextPage() is treated the same as no next page.
            val nextPage = try { if (pageResult.hasNextPage()) pageResult.nextPage else null } catch (_: Exception) { null }
            if (nextPage == null) break
            // A failed page read ends the walk with the items gathered so far, rather than failing
            // the whole search.
            pageResult = try { extractor.getPage(nextPage) } catch (_: Exception) { break }
        }
        collected.take(maxResults)
    }

    /**
     * Loads a personalized feed based on search terms.
     * Each term is searched in parallel, then merged (dedupe by url, cap 20).
     * Returns an empty list if all sub-queries fail - the caller may fall back to [loadHomeFeed].
     */
    suspend fun loadPersonalizedFeed(terms: List<String>): List<VideoItem> = coroutineScope {
        // Only the first three terms are searched, which limits the parallel requests to three.
        val usedTerms = terms.take(MAX_FEED_TERMS)
        val searches = usedTerms.map { term ->
            async(Dispatchers.IO) {
                // Each async catches its own failure, so one failing term yields an empty list
                // instead of cancelling the coroutineScope and the other searches.
                try {
                    fetchSearchItems(term, MAX_PERSONALIZED_PER_TERM)
                } catch (_: Exception) {
                    emptyList()
                }
            }
        }
        val seen = mutableSetOf<String>()
        val merged = mutableListOf<VideoItem>()
        // Awaiting in term order gives earlier terms priority: three terms with 8 distinct results
        // each make 24 items, but the list stops at 20, so the last term's final 4 are dropped.
        for (deferred in searches) {
            // Breaking leaves later deferreds unread, but coroutineScope still waits for them to
            // finish before returning.
            if (merged.size >= MAX_RELATED_ITEMS) break
            for (item in deferred.await()) {
                if (merged.size >= MAX_RELATED_ITEMS) break
                // seen.add returns false for a url already taken, so the first occurrence wins.
                if (seen.add(item.url)) merged += item
            }
        }
        merged.take(MAX_RELATED_ITEMS)
    }

    /**
     * Loads home feed from YouTube's default kiosk list, capped at 20 videos.
     * Returns an empty list on failure.
     */
    suspend fun loadHomeFeed(): List<VideoItem> {
        return try {
            withContext(Dispatchers.IO) {
                // If there is no default kiosk, the IO block returns an empty list directly.
                val kioskExtractor = ServiceList.YouTube
                    .kioskList
                    .defaultKioskExtractor
                    ?: return@withContext emptyList()
                kioskExtractor.fetchPage()
                // Only the kiosk's first page is read, so fewer than 20 items come back when that
                // page holds fewer streams.
                kioskExtractor.initialPage.items
                    .filterIsInstance<StreamInfoItem>()
                    .take(MAX_HOME_FEED_ITEMS)
                    .map { s ->
                        VideoItem(
                            title     = s.name,
                            uploader  = s.uploaderName,
                            durationSeconds = s.duration,
                            url       = s.url,
                            thumbnailUrl = cardThumbnail(s),
                        )
                    }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Resolves stream information for a video URL.
     * Returns a StreamSet with stream details, or null if failed.
     */
    suspend fun resolveStream(pageUrl: String): StreamSet? {
        // Unlike loadStream, this returns the StreamSet without touching state and does not fill
        // relatedItems.
        return try {
            // Reuse the retrying fetch.
            val info = fetchStreamInfo(pageUrl)

            // Extract title, uploader, duration; keep DASH url if available
            StreamSet(
                title        = info.name,
                uploader     = info.uploaderName,
                durationSeconds = info.duration,
                pageUrl      = pageUrl,
                dashMpdUrl   = info.dashMpdUrl.ifBlank { null },
                videoStreams = info.videoStreams,
                audioStreams = info.audioStreams,
                subtitles   = info.subtitles ?: emptyList(),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // By this point both attempts in fetchStreamInfo have failed; the full exception goes
            // to the log, and the caller sees only null.
            Log.e(TAG, "resolveStream failed for $pageUrl: ${e.javaClass.simpleName}: ${e.message}", e)
            null
        }
    }

    /**
     * Fetches the videos inside a YouTube playlist.
     * Returns total items and whether there are more pages.
     * Fetches up to 100 items.
     */
    suspend fun getPlaylistItems(playlistUrl: String): PlaylistFetchResult? {
        return try {
            withContext(Dispatchers.IO) {
                // Extractor creation and the first fetch are not caught separately, so a bad url
                // or a failed first page makes the whole call return null.
                val playlistExtractor = ServiceList.YouTube.getPlaylistExtractor(playlistUrl)
                playlistExtractor.fetchPage()

                val items = mutableListOf<VideoItem>()
                var currentPage = playlistExtractor.initialPage
                var pageCount = 0
                var truncated = false

                while (items.size < MAX_PLAYLIST_BATCH_ITEMS && pageCount < MAX_PLAYLIST_PAGES) {
                    pageCount++
                    val pageItems = currentPage.items.filterIsInstance<StreamInfoItem>()
                    // added counts how many of this page's streams fit, which shows whether the
                    // cap cut the page short.
                    var added = 0
                    for (stream in pageItems) {
                        if (items.size >= MAX_PLAYLIST_BATCH_ITEMS) break
                        items += VideoItem(
                            title     = stream.name,
                            uploader  = stream.uploaderName,
                            durationSeconds = stream.duration,
                            url       = stream.url,
                            thumbnailUrl = cardThumbnail(stream),
                        )
                        added++
                    }

                    if (items.size >= MAX_PLAYLIST_BATCH_ITEMS) {
                        // With 80 items and a page of 30 streams, only 20 fit, so added is 20 < 30
                        // and hasMore is true without asking for a next page; if the page's last
                        // stream exactly filled the batch, hasNextPage decides.
                        truncated = added < pageItems.size || hasNextPageSafely(currentPage)
                        break
                    }

                    // With the page budget used up, no further page is fetched.
                    if (pageCount >= MAX_PLAYLIST_PAGES) break
                    // A failing hasNextPage() is treated the same as
                    // "no next page" so the partial results are kept.
                    val nextToken = try {
                        if (currentPage.hasNextPage()) currentPage.nextPage else null
                    } catch (_: Exception) { null } ?: break
                    // A failed page fetch also ends the walk with the items gathered so far;
                    // currentPage still refers to the last page read.
                    currentPage = try {
                        playlistExtractor.getPage(nextToken)
                    } catch (_: Exception) { break }
                }

                // Page budget used up without filling the batch:
                // report whether more pages remain.
                if (!truncated && pageCount >= MAX_PLAYLIST_PAGES) {
                    // Here currentPage is the tenth page read, so hasMore reports whether it has a
                    // successor; walks that ended early for lack of a next page leave truncated
                    // false.
                    truncated = hasNextPageSafely(currentPage)
                }

                PlaylistFetchResult(items, hasMore = truncated)
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Reads ListExtractor.InfoItemsPage.hasNextPage(), treating
     * an exception as "no next page".
     */
    private fun hasNextPageSafely(page: ListExtractor.InfoItemsPage<StreamInfoItem>): Boolean =
        try { page.hasNextPage() } catch (_: Exception) { false }

    /**
     * Fetches YouTube autocomplete suggestions for a partial query.
     *
     * Returns an empty list when the query is blank, when no suggestion
     * extractor is available, or when the call fails.
     */
    suspend fun suggestions(query: String): List<String> {
        // Empty or whitespace-only input returns before any network call.
        if (query.isBlank()) return emptyList()
        return try {
            withContext(Dispatchers.IO) {
                // A null suggestionExtractor gives an empty list rather than an exception.
                ServiceList.YouTube.suggestionExtractor?.suggestionList(query) ?: emptyList()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Shared NewPipe StreamInfo fetch with one retry.
     *
     * On an IOException or ExtractionException the fetch is retried
     * once after a 1-second delay.
     */
    private suspend fun fetchStreamInfo(pageUrl: String): StreamInfo {
        // Only IOException and ExtractionException trigger a retry; any other exception reaches
        // the caller at once.
        return try {
            withContext(Dispatchers.IO) {
                StreamInfo.getInfo(ServiceList.YouTube, pageUrl)
            }
        } catch (e: java.io.IOException) {
            Log.w(TAG, "fetchStreamInfo: transient failure for $pageUrl, retrying once: ${e.javaClass.simpleName}: ${e.message}")
            // delay suspends rather than blocks, so cancelling during the wait abandons the retry;
            // a failed retry propagates, because it runs outside the try.
            delay(1_000)
            withContext(Dispatchers.IO) {
                StreamInfo.getInfo(ServiceList.YouTube, pageUrl)
            }
        } catch (e: org.schabi.newpipe.extractor.exceptions.ExtractionException) {
            // Extraction failures also get one more attempt.
            Log.w(TAG, "fetchStreamInfo: extractor failure for $pageUrl, retrying once: ${e.javaClass.simpleName}: ${e.message}")
            // The retry matches the IOException path: one attempt after one second, with its
            // failure propagating.
            delay(1_000)
            withContext(Dispatchers.IO) {
                StreamInfo.getInfo(ServiceList.YouTube, pageUrl)
            }
        }
    }

    /**
     * Loads stream information for a video and updates the state.
     * Handles related videos and error states.
     */
    suspend fun loadStream(pageUrl: String) {
        _state.value = VideoState.Loading

        // This replaces the Loading value with Ready or Error once the fetch and the mapping
        // finish.
        _state.value = try {
            val info = fetchStreamInfo(pageUrl)

            // Create StreamSet with video details
            VideoState.Ready(
                StreamSet(
                    title           = info.name,
                    uploader        = info.uploaderName,
                    durationSeconds = info.duration,
                    pageUrl         = pageUrl,
                    dashMpdUrl      = info.dashMpdUrl.ifBlank { null },
                    videoStreams    = info.videoStreams,
                    audioStreams    = info.audioStreams,
                    subtitles      = info.subtitles ?: emptyList(),
                    relatedItems    = (info.relatedItems ?: emptyList()).filterIsInstance<StreamInfoItem>().take(MAX_RELATED_ITEMS).map { s ->
                        VideoItem(
                            title     = s.name,
                            uploader  = s.uploaderName,
                            durationSeconds = s.duration,
                            url       = s.url,
                            thumbnailUrl = cardThumbnail(s),
                        )
                    },
                )
            )
        } catch (e: Exception) {
            Log.e(TAG, "loadStream failed for $pageUrl: ${e.javaClass.simpleName}: ${e.message}", e)
            // The class name is prefixed so different failure kinds stay distinct, for example
            // "IOException: " followed by the message or the fallback text.
            VideoState.Error(
                "${e.javaClass.simpleName}: ${e.message ?: "Could not load this video"}"
            )
        }
    }

    /**
     * Picks a thumbnail URL for a video card: the smallest roughly 16:9
     * image, else an "mqdefault.jpg" image, else the smallest sized image,
     * else the first one. Returns "" when there are no thumbnails.
     */
    private fun cardThumbnail(item: StreamInfoItem): String {
        // The read is wrapped so a failing thumbnail lookup gives this card "" instead of failing
        // the whole list.
        val thumbnails: List<Image> = try { item.thumbnails } catch (_: Exception) { emptyList() }
        if (thumbnails.isEmpty()) return ""

        // Images with zero or negative sizes are dropped first, which also prevents division by
        // zero; 320x180 (about 1.78) passes the ratio check while 480x360 (1.33) does not, and the
        // smallest area wins.
        val wide = thumbnails
            .filter { it.width > 0 && it.height > 0 }
            .filter { it.width.toDouble() / it.height in 1.7..1.85 }
            .minByOrNull { it.width * it.height }
        if (wide != null) return wide.url

        // The filename check runs only when no image with a known near-16:9 size exists.
        thumbnails.firstOrNull { it.url.contains("mqdefault.jpg") }?.url?.let { return it }

        // As a last resort, this takes the smallest image with a known size, else the first image
        // regardless of size.
        return thumbnails
            .filter { it.width > 0 && it.height > 0 }
            .minByOrNull { it.width * it.height }
            ?.url
            ?: thumbnails.firstOrNull()?.url
            ?: ""
    }

    /**
     * Holder for NewPipeExtractor initialization state.
     */
    private object NewPipeInitLock {
        /**
         * This flag is read and written only inside the synchronized block in init.
         */
        var initialized: Boolean = false // Initialization flag
    }

    // Companion object with constants
    companion object {
        private const val TAG = "YoutubeRepository"
        /**
         * This caps the terms used by loadPersonalizedFeed, and with them its parallel searches.
         */
        private const val MAX_FEED_TERMS            = 3
        private const val MAX_PERSONALIZED_PER_TERM = 8
        /**
         * This one cap is shared by loadStream's related items and the merged personalized feed.
         */
        private const val MAX_RELATED_ITEMS         = 20
        private const val MAX_HOME_FEED_ITEMS       = 20
        /**
         * Maximum items returned for a single user search.
         */
        private const val MAX_SEARCH_RESULTS = 30

        /**
         * Maximum number of result pages walked in [fetchSearchItems].
         */
        private const val MAX_SEARCH_PAGES = 4

        /**
         * Maximum items returned for one playlist batch.
         */
        private const val MAX_PLAYLIST_BATCH_ITEMS = 100
        /**
         * Maximum number of playlist pages one [getPlaylistItems] call walks.
         */
        private const val MAX_PLAYLIST_PAGES       = 10
    }
}
