/*
 * Names three connection kinds: Wi-Fi, mobile and an UNKNOWN fallback.
 */
package com.garvidex.app

enum class NetworkType {
    WIFI,
    MOBILE,
    UNKNOWN
}
