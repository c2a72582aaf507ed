/*
 * Lists the quality choices for a download; the queue stores them by name.
 */
package com.garvidex.app

enum class DownloadQuality {
  BEST,
  P1080,
  P720,
  P480,
  P360,
  P144,
  AUDIO,
  DASH_1080,
  DASH_1440,
  DASH_2160,
  DASH_WEBM_1080,
  DASH_WEBM_1440,
  DASH_WEBM_2160
}
