package com.ralvonex.ballylive

/** The build's settings: this is the Fire TV build, with Amplitude on. */
object BuildConfig {
    const val DEBUG = false
    const val AMPLITUDE_ENABLED = true
    const val FLAVOR_DEVICE = "amazon_firetv"
}
