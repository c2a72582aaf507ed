/*
 * doSearch chooses one of three paths from a resolved watch URL or the raw input.
 */
package com.garvidex.app

/**
 * A non-null watchUrl always wins, even if input would also match a playlist; input is tested as a
 * playlist only when watchUrl is null, and is otherwise used as a search query.
 */
internal suspend fun MainActivity.doSearch(watchUrl: String?, input: String) {
    when {
        // Exact watch URL → load directly.
        watchUrl != null -> {
            // The thumbnail URL is cleared before loadStream, so no value from the previous video
            // is carried into the new load.
            currentThumbnailUrl = ""
            repository.loadStream(watchUrl)
        }
        // Playlist URL → offer a playlist download.
        isPlaylistUrl(input) -> {
            offerPlaylistDownload(input)
        }
        // Anything else → treat as a search query.
        else -> {
            // History, searchMode and the hidden chrome are all set before repository.search is
            // called.
            searchHistory.save(input)
            searchMode = true
            setSearchChromeHidden(true)
            repository.search(input)
        }
    }
}
