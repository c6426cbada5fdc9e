/*
 * Turns a crowd chat target into a channel id and streams that channel into the chat state.
 */
package com.ralvonex.ballylive.feature.presentation.player

internal suspend fun PlayerViewModel.observeCrowdChatTarget(target: CrowdChatTarget) {
    val channelId = resolveCrowdChatId(target)
    if (channelId.isBlank()) {
        _crowdChatState.value = CrowdChatUiState.Empty
        return
    }

    _crowdChatState.value = CrowdChatUiState.Loading
    // This call suspends for as long as the flow runs.
    chatRepository.observeCrowdChat(channelId).collect(crowdChatCollector(this))
}
