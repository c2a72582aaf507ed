/*
 * Installs the pre-warmed player only when no player is ready yet. Otherwise nothing changes and
 * claimed keeps whatever value the caller gave it.
 */
package com.garvidex.app

import kotlin.jvm.internal.Ref

/** Binds a pre-warmed PlayerManager, configures wake mode, and attaches the
 *  event listener. Sets playerReady = true on success. */
internal fun MainActivity.bindPrewarmedPlayer(
    pm: PlayerManager,
    claimed: Ref.BooleanRef
) {
    if (!playerReady) {
        playerManager = pm
        pm.bind(playerView)
        pm.applyWakeMode()
        attachPlayerListener()
        playerReady = true
        claimed.element = true  // signal that we claimed
    }
}
