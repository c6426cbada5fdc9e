/*
 * Draws the in-player stack's row of live channels and moves D-pad focus into it or into a
 * browsing row below it. The stack's LazyListState holds the channels row at item 0 and browsing
 * section n at item n + 1, and activeRowIndex follows that numbering. Each row keeps a list of
 * item FocusRequesters, a LazyListState and a MutableIntState with the index focused last.
 * ChannelsTray writes that index as focus moves, and its enter rule and the move helpers read it.
 * Both helpers follow one order: set the active row, scroll the stack, scroll the row, wait a
 * frame, then request focus.
 */
package com.ralvonex.ballylive.feature.presentation.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ralvonex.ballylive.R
import com.ralvonex.ballylive.feature.domain.model.ContentItem
import com.ralvonex.ballylive.feature.domain.model.HomeSection
import com.ralvonex.ballylive.ui.util.fhdPxToDp
import com.ralvonex.ballylive.ui.util.scrollToItemClamped

/**
 * The row of live channels at the top of the in-player stack; the playing channel is marked. Up
 * and down leave the row, and focus comes back to the channel focused last.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun ChannelsTray(
    modifier: Modifier,
    channels: List<ContentItem>,
    currentlyPlayingUuid: String?,
    channelsRowState: LazyListState,
    channelsItemRequesters: List<FocusRequester>,
    channelsLastFocusedIndex: MutableIntState,
    channelsTrayFocusRequester: FocusRequester,
    onChannelClick: (ContentItem) -> Unit,
    onMoveUpFromChannels: () -> Unit,
    onMoveDownToBrowsing: () -> Unit,
    onBack: () -> Unit,
    focusedScale: Float,
    markPlaying: Boolean,
    onActivity: () -> Unit,
    onFocusChanged: (Boolean) -> Unit,
    compact: Boolean,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (!compact) Text(stringResource(R.string.tray_channels), style = MaterialTheme.typography.titleMedium)
        LazyRow(
            state = channelsRowState,
            contentPadding = PaddingValues(horizontal = fhdPxToDp(145f)),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier
                .testTag("channels-tray")
                .focusRequester(channelsTrayFocusRequester)
                .focusProperties {
                    // When focus enters the row from outside, it goes to the requester at the last
                    // focused index. If the list has no requester there, Default lets Compose pick
                    // the item.
                    enter = { channelsItemRequesters.getOrNull(channelsLastFocusedIndex.intValue) ?: FocusRequester.Default }
                }
                .onFocusChanged { onFocusChanged(it.hasFocus) }
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Runs for every key down, including left and right, which this handler does
                    // not consume and so leaves to the row's own focus movement.
                    onActivity()
                    when (event.key) {
                        // Returning true stops Compose's own focus search, so the callback alone
                        // decides where focus goes next.
                        Key.DirectionUp -> true.also { onMoveUpFromChannels() }
                        Key.DirectionDown -> true.also { onMoveDownToBrowsing() }
                        Key.Back -> true.also { onBack() }
                        else -> false
                    }
                }
                .focusGroup(),
        ) {
            // Items are keyed by channel id, so each channel's remembered focus state and fallback
            // requester stay with it when the list changes; the ids must be unique.
            itemsIndexed(channels, key = { _, channel -> channel.id }) { index, channel ->
                val playing = markPlaying && channel.uuid != null && channel.uuid == currentlyPlayingUuid
                var focused by remember { mutableStateOf(false) }
                // If the passed list is shorter than channels, the item uses its own remembered
                // requester. The D-pad can still reach it, but the enter rule and
                // moveFocusToChannels cannot target it.
                val requester = channelsItemRequesters.getOrNull(index) ?: remember { FocusRequester() }
                Column(
                    modifier = Modifier
                        .testTag("channel-${channel.id}")
                        .focusRequester(requester)
                        .onFocusChanged {
                            focused = it.isFocused
                            // Only a gain of focus updates the index, so leaving the row keeps the
                            // channel to return to.
                            if (it.isFocused) channelsLastFocusedIndex.intValue = index
                        }
                        .scale(if (focused) focusedScale else 1f)
                        .size(width = 180.dp, height = 90.dp)
                        .background(if (playing) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface)
                        .border(2.dp, if (focused) MaterialTheme.colorScheme.secondary else Color.Transparent)
                        .clickable { onChannelClick(channel) }
                        .padding(8.dp),
                ) {
                    Text(channel.title)
                    // playing needs a non-null uuid, so two channels without a uuid never count as
                    // the one playing.
                    if (playing) Text(stringResource(R.string.tray_now_playing), style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

/** Focuses the channel tray at the channel focused last, with the stack scrolled to the top. */
internal suspend fun moveFocusToChannels(
    channels: List<ContentItem>,
    listState: LazyListState,
    channelsLastFocusedIndex: MutableIntState,
    channelsRowState: LazyListState,
    channelsTrayFocusRequester: FocusRequester,
    activeRowIndex: MutableIntState,
) {
    // coerceIn(0, -1) would throw on an empty list, and there would be nothing to focus anyway.
    if (channels.isEmpty()) return
    setActiveRowIndex(activeRowIndex, 0)
    // Scroll the stack to the top before focusing the channels row
    listState.scrollToItem(0)
    // A remembered index past the end is pulled back: index 7 with 5 channels becomes 4.
    val targetIndex = channelsLastFocusedIndex.intValue.coerceIn(0, channels.lastIndex)
    channelsRowState.scrollToItemClamped(targetIndex, channels.size)
    // Waits one frame so the scrolled-to item is composed and its requester attached before focus
    // is asked for.
    withFrameNanos { }
    channelsTrayFocusRequester.requestFocus()
}

/** Focuses a browsing row at its item focused last; a row that does not exist is left alone. */
internal suspend fun moveFocusToBrowsingRow(
    browsingSections: List<HomeSection>,
    rowItemRequesters: List<List<FocusRequester>>,
    lastFocusedIndices: List<MutableIntState>,
    listState: LazyListState,
    rowStates: List<LazyListState>,
    activeRowIndex: MutableIntState,
    targetBrowsing: Int,
) {
    val section = browsingSections.getOrNull(targetBrowsing) ?: return
    val requesters = rowItemRequesters.getOrNull(targetBrowsing) ?: emptyList()
    if (section.items.isEmpty() || requesters.isEmpty()) return

    // The remembered index is clamped to the section's items: 12 with 10 items becomes 9.
    val preferredIndex = (lastFocusedIndices.getOrNull(targetBrowsing)?.intValue ?: 0)
        .coerceIn(0, section.items.lastIndex)
    // Fall back to the last item that has a requester
    val targetIndex = if (requesters.getOrNull(preferredIndex) != null) {
        preferredIndex
    } else {
        if (requesters.lastIndex < 0) return
        // When the preferred item has no requester, the last requester that has an item is used:
        // 10 items with 6 requesters and preferred index 8 gives 5.
        requesters.lastIndex.coerceAtMost(section.items.lastIndex)
    }

    // Item 0 of the stack is the channels row, so browsing section 0 sits at stack index 1.
    val listIndex = targetBrowsing + 1
    setActiveRowIndex(activeRowIndex, listIndex)
    listState.scrollToItem(listIndex)
    val paginationState = section.paginationState
    // The row counts as still paging while more pages exist or one is loading. The negation of
    // this is passed as the third argument of scrollToItemClamped.
    val paginationAlive = paginationState?.hasMore == true || paginationState?.isLoadingMore == true
    rowStates.getOrNull(targetBrowsing)?.scrollToItemClamped(
        targetIndex,
        section.items.size,
        !paginationAlive,
    )
    withFrameNanos { }
    // Requested only after a frame, for the same reason as in moveFocusToChannels.
    requesters.getOrNull(targetIndex)?.requestFocus()
    // Settle the row position again once focus has landed
    withFrameNanos { }
    rowStates.getOrNull(targetBrowsing)?.scrollToItemClamped(
        targetIndex,
        section.items.size,
        !paginationAlive,
    )
    withFrameNanos { }
    // Focus is asked for again at the same item after the row has been scrolled a second time.
    requesters.getOrNull(targetIndex)?.requestFocus()
}

/** Which stack row (0 the channels, n the browsing section n - 1) holds focus. */
fun setActiveRowIndex(activeRowIndex: MutableIntState, index: Int) {
    // Both move helpers call this before scrolling, so the active row already matches the row that
    // is about to take focus.
    activeRowIndex.intValue = index
}
