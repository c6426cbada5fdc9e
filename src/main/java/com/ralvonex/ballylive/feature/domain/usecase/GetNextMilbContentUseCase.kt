/*
 * Picks what to play after the current MiLB item. It reads page 1 of programs for the MiLB
 * broadcast type, maps them to ContentItems, and takes the earliest-starting one that has a
 * milbLevel and is not the current item. If none qualifies, it returns the first channel that has
 * playback; other exceptions become Result.Error.
 */
package com.ralvonex.ballylive.feature.domain.usecase

import android.util.Log
import com.ralvonex.ballylive.feature.data.mapper.ChannelMappers
import com.ralvonex.ballylive.feature.data.mapper.ProgramMappers
import com.ralvonex.ballylive.feature.data.network.ApiService
import com.ralvonex.ballylive.feature.domain.model.ContentItem
import javax.inject.Inject
import kotlinx.coroutines.CancellationException

/**
 * Finds the next MiLB game to play, falling back to the first playable channel.
 */
class GetNextMilbContentUseCase @Inject constructor(
    private val api: ApiService,
) {

    /**
     * This nested Result hides kotlin.Result inside this class.
     */
    sealed class Result {
        data class MilbGame(val item: ContentItem) : Result()

        data class DefaultChannel(val item: ContentItem) : Result()

        data class Error(val message: String) : Result()
    }

    suspend operator fun invoke(currentItem: ContentItem): Result = try {
        val response = api.getPrograms(page = 1, broadcastType = BROADCAST_TYPE_MILB, platform = "amazon_firetv")
        // A missing startTime counts as Long.MAX_VALUE, so a game starting at 500 beats one with
        // no start time.
        val allItems = response.data
            .map { ProgramMappers.toContentItem(it) }
        // Filter to live (has milbLevel), exclude current program
        val nextGame = allItems
            .filter { it.milbLevel != null && it.id != currentItem.id }
            .minByOrNull { it.startTime ?: Long.MAX_VALUE }

        if (nextGame != null) {
            Log.d(TAG, "Next MiLB game: '${nextGame.title}' (id=${nextGame.id})")
            Result.MilbGame(nextGame)
        } else {
            Log.d(TAG, "No live MiLB games, falling back to default channel")
            resolveDefaultChannel()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e(TAG, "Failed to resolve next MiLB content", e)
        Result.Error(e.message ?: "Failed to find next content")
    }

    private suspend fun resolveDefaultChannel(): Result {
        val channels = api.getChannels()
        // Channels without playback are skipped, and an empty list also ends in Error.
        val first = channels.data.firstOrNull { it.playback != null }
            ?: return Result.Error("No playable channels found")
        return Result.DefaultChannel(ChannelMappers.toContentItem(first))
    }

    companion object {
        private const val TAG = "GetNextMilbContent"
        private const val BROADCAST_TYPE_MILB = "milb_zone"
    }
}
