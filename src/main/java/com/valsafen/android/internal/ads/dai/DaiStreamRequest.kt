/*
 * Waits up to 15 seconds for the stream URL that the ads loader delivers through a deferred, then
 * loads the source again with that URL. If no URL arrives in time, it cancels the request and
 * emits a manifest load error. In either case the optional callback is reached: with null on
 * failure, or through setSourceDirect on success.
 */
package com.valsafen.android.internal.ads.dai

import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.source.GoogleDaiTypedSource
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.internal.event.player.PlayerErrorEvent
import com.valsafen.android.internal.util.ResultCallback
import java.util.Date
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withTimeoutOrNull

class DaiStreamRequest(
    private val requestDeferred: Deferred<String?>,
    private val sourceLoader: GoogleDaiIntegrationImpl,
    private val callback: ResultCallback<Void>?,
    private val description: SourceDescription,
    private val source: GoogleDaiTypedSource,
    private val config: ValsaFenConfig
) {

    suspend fun execute() {
        // The timeout is 15000 ms. A request that completes with a null URL also yields null here,
        // so it follows the same failure path as a timeout.
        val streamUrl = withTimeoutOrNull(15000) { requestDeferred.await() }
        if (streamUrl == null) { // timeout
            // An already cancelled request skips the error event, but the callback below still
            // receives null.
            if (!requestDeferred.isCancelled) {
                requestDeferred.cancel()
                sourceLoader.dispatchEvent(
                    PlayerErrorEvent(
                        Date(), ValsaFenException(
                            ErrorCode.MANIFEST_LOAD_ERROR, "Failed to request the stream from ads loader."
                        )
                    )
                )
            }
            callback?.onResult(null)
            return
        }
        setSourceInternal(
            description = description,
            source = source,
            streamUrl = streamUrl,
            config = config,
            callback = callback
        )
    }

    private fun setSourceInternal(
        description: SourceDescription,
        source: GoogleDaiTypedSource,
        streamUrl: String,
        config: ValsaFenConfig,
        callback: ResultCallback<Void>?
    ) {
        // Replace the first source with a copy pointing at the stream URL returned by the ads loader.
        val sources = description.sources.toMutableList()
        // Only index 0 is replaced and any other sources are kept. An empty source list would make
        // this index throw.
        sources[0] = source.copy(streamUrl)
        sourceLoader.setSourceDirect(description.copy(sources), config, callback)
    }
}
