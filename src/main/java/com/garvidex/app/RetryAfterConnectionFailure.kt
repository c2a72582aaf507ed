/*
 * Suspends the calling coroutine for 1500 ms first, so both conditions are read after the pause,
 * not before it.
 */
package com.garvidex.app

import kotlinx.coroutines.delay

/** Waits 1.5s then retries current video if still active and player is ready. */
internal suspend fun MainActivity.retryAfterConnectionFailure() {
    delay(1500)
    if (currentStreams != null && playerReady) {
        retryCurrentVideo()
    }
}
