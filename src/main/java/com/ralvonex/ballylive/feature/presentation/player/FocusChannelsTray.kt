/*
 * Moves focus to the channels tray by handing every argument, by name, to moveFocusToChannels.
 * Being suspend, it must run in a coroutine and returns only once that call completes.
 */
package com.ralvonex.ballylive.feature.presentation.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusRequester
import com.ralvonex.ballylive.feature.domain.model.ContentItem

internal suspend fun focusChannelsTray(
    channels: List<ContentItem>,
    listState: LazyListState,
    channelsLastFocusedIndex: MutableIntState,
    channelsRowState: LazyListState,
    channelsTrayFocusRequester: FocusRequester,
    activeRowIndex: MutableIntState,
) {
    moveFocusToChannels(
        channels = channels,
        listState = listState,
        channelsLastFocusedIndex = channelsLastFocusedIndex,
        channelsRowState = channelsRowState,
        channelsTrayFocusRequester = channelsTrayFocusRequester,
        activeRowIndex = activeRowIndex,
    )
}
