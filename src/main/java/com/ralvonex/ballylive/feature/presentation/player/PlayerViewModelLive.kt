package com.ralvonex.ballylive.feature.presentation.player

import com.ralvonex.ballylive.feature.domain.model.AuthState
import com.ralvonex.ballylive.feature.domain.model.ChatMessage
import com.ralvonex.ballylive.feature.domain.model.ContentItem
import com.ralvonex.ballylive.feature.domain.model.FavoriteCountDelta
import com.ralvonex.ballylive.feature.domain.model.applyFavoriteCountDelta
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** The part of the playing item that decides its crowd chat. */
data class CrowdChatItemSnapshot(val chatId: String, val programId: String, val isChannel: Boolean, val channelUuid: String)

fun crowdChatItemSnapshotOrNull(item: ContentItem?): CrowdChatItemSnapshot? = item?.let {
    CrowdChatItemSnapshot(it.chatId.orEmpty().trim(), it.id, it.isChannel, it.uuid.orEmpty())
}

/** Everyone sees the same chat; the auth state only decides whose likes are shown. */
@Suppress("UNUSED_PARAMETER")
fun buildCrowdChatTarget(snapshot: CrowdChatItemSnapshot?, authState: AuthState): CrowdChatTarget? =
    snapshot?.let { CrowdChatTarget(it.chatId, it.programId, it.isChannel, it.channelUuid) }

internal suspend fun PlayerViewModel.observeLiveMessages(chatId: String) {
    chatRepository.observeCrowdChat(chatId).collect(crowdChatCollector(this))
}

/** Shows each list of messages, keeping the likes in flight. */
internal fun crowdChatCollector(vm: PlayerViewModel): FlowCollector<List<ChatMessage>> = FlowCollector { messages ->
    vm._crowdChatState.update { state ->
        (state as? CrowdChatUiState.Success)?.copy(messages = messages)
            ?: CrowdChatUiState.Success(messages = messages, likeActionInProgressTimetokens = emptySet())
    }
}

/** Likes or unlikes the message, shows it as the backend now has it, and ends the in-flight mark either way. */
internal suspend fun toggleCrowdChatLike(message: ChatMessage, vm: PlayerViewModel) {
    try {
        vm.chatRepository.toggleLike(message).onSuccess { updated ->
            vm.updateCrowdChatMessage(message.timetoken) { updated }
        }
    } finally {
        vm.setCrowdChatLikeInProgress(message.timetoken, false)
    }
}

/** The socket pushes each program's live favorites count: it shows on every card of that program. */
internal fun PlayerViewModel.applyViewerCountUpdates(byId: Map<String, Int>) {
    if (byId.isEmpty()) return
    applyToItems { item -> byId[item.id]?.takeIf { it != item.favoritePlayersCount }?.let { item.copy(favoritePlayersCount = it) } ?: item }
}

internal fun PlayerViewModel.applyFavoriteCountDelta(delta: FavoriteCountDelta) {
    applyToItems { it.applyFavoriteCountDelta(delta) }
}

/** Applies a change to the playing item, the channels and the browsing rows, replacing only what changed. */
private fun PlayerViewModel.applyToItems(change: (ContentItem) -> ContentItem) {
    _currentPlayingItem.update { it?.let(change) }
    _channels.forEachIndexed { index, channel ->
        val updated = change(channel)
        if (updated !== channel) _channels[index] = updated
    }
    _browsingSections.update { sections ->
        sections.map { section ->
            val items = section.items.map(change)
            if (items.indices.all { items[it] === section.items[it] }) section else section.copy(items = items)
        }
    }
}
