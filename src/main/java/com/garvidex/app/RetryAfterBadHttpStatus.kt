/*
 * The state is checked only after the 1500 ms delay, so a video cleared or a player made unready
 * meanwhile is not retried.
 */
package com.garvidex.app

import kotlinx.coroutines.delay

/** Waits 1.5s then retries current video if still active and player is ready. */
internal suspend fun MainActivity.retryAfterBadHttpStatus() {
    delay(1500)
    if (currentStreams != null && playerReady) {
        retryCurrentVideo()
    }
}
