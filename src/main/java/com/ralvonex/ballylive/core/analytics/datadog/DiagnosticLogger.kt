package com.ralvonex.ballylive.core.analytics.datadog

import com.datadog.android.log.Logger
import javax.inject.Inject
import javax.inject.Singleton

/** Problems worth knowing about in the field, sent through Datadog Logs and mirrored to logcat. */
@Singleton
class DiagnosticLogger @Inject constructor() {
    private val logger by lazy {
        Logger.Builder().setName(NAME).setLogcatLogsEnabled(true).build()
    }

    fun warn(message: String, throwable: Throwable, attributes: Map<String, String>) {
        logger.w(message, throwable, attributes)
    }

    companion object {
        const val NAME = "diagnostics"
    }
}
