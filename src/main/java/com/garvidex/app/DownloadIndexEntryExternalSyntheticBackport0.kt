/*
 * Declares an empty internal singleton object that has no state or members.
 */
package com.garvidex.app

internal object DownloadIndexEntryExternalSyntheticBackport0
