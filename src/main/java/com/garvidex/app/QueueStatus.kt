package com.garvidex.app

/**
 * Lifecycle states of a queued download, held in QueueItem.status.
 */
enum class QueueStatus {
    QUEUED,
    DOWNLOADING,
    PAUSED,
    DONE,
    FAILED
}
