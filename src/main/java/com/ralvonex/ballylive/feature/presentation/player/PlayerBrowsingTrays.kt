/*
 * Renders the in-player stack of trays. A channels tray is always shown, and a vertical list of
 * browsing rows appears below it only while focus is inside the stack. Per-section scroll states,
 * last-focused item indices and item focus requesters are remembered here and handed to each row,
 * so D-pad moves between rows can return to a remembered item. activeRowIndex counts LazyColumn
 * items, where 0 is the channels tray and n is browsing section n - 1, and effects scroll the
 * column to it whenever it or stack focus changes. Stack focus also gates back handling and is
 * reported to the caller, along with the pixel heights of the stack and the channels tray.
 */
package com.ralvonex.ballylive.feature.presentation.player

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import com.ralvonex.ballylive.feature.domain.model.ContentItem
import com.ralvonex.ballylive.feature.domain.model.HomeSection
import com.ralvonex.ballylive.ui.util.NoScrollBringIntoViewSpec
import com.ralvonex.ballylive.ui.util.scrollToItemClamped
import com.ralvonex.ballylive.ui.util.fhdPxToDp
import kotlinx.coroutines.launch

/**
 * Height of the focused stack in full-HD pixel units; fhdPxToDp turns it into dp, and the result
 * is then capped at the available height.
 */
private const val IN_PLAYER_FOCUSED_STACK_HEIGHT_FHD_PX = 680f

internal val IN_PLAYER_UNFOCUSED_PEEK_DP = 120.dp
internal const val TRAY_FOCUS_ANIM_MS = 300
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun PlayerBrowsingTrays(
    channels: List<ContentItem>,
    browsingSections: List<HomeSection>,
    currentlyPlayingItem: ContentItem?,
    isAuthenticated: Boolean,
    channelsTrayFocusRequester: FocusRequester,
    onChannelClick: (ContentItem) -> Unit,
    onBrowsingItemClick: (ContentItem) -> Unit,
    onBrowsingItemFocused: (String, Int) -> Unit,
    onMoveUpFromChannels: () -> Unit,
    onBack: () -> Unit,
    onActivity: () -> Unit,
    onTrayFocusChanged: (Boolean) -> Unit,
    onStackHeightChanged: (Int) -> Unit,
    onChannelsTrayHeightChanged: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keying the remembered per-row state on the list of section ids means any change in which
    // sections exist, or in their order, discards all row scroll positions, last-focused indices
    // and requesters; item changes inside a section keep them.
    val browsingSectionsKey = browsingSections.map { it.id }
    val browsingListState = rememberLazyListState()
    val rowStates = remember(browsingSectionsKey) {
        List(browsingSections.size) { LazyListState() }
    }
    // One index per section, starting at 0, so re-entering a row can restore the item last focused
    // in it.
    val lastFocusedIndices = remember(browsingSectionsKey) {
        List(browsingSections.size) { mutableIntStateOf(0) }
    }
    val rowItemRequesters = remember(browsingSectionsKey) {
        browsingSections.map { section ->
            MutableList(section.items.size) { FocusRequester() }
        }
    }
    // Requester lists only grow: if a section gains items while its id stays the same, extra
    // requesters are appended so each item has one; surplus requesters after items are removed
    // stay in the list.
    browsingSections.forEachIndexed { sectionIndex, section ->
        val requesters = rowItemRequesters.getOrNull(sectionIndex)
        if (requesters != null) {
            while (requesters.size < section.items.size) requesters.add(FocusRequester())
        }
    }
    val channelsRowState = rememberLazyListState()
    // Not keyed, so the last-focused channel index survives changes to the channel list.
    val channelsLastFocusedIndex = remember { mutableIntStateOf(0) }
    // Recreated whenever the channel count changes; the loop below guarantees at least one
    // requester per channel.
    val channelsItemRequesters = remember(channels.size) {
        MutableList(channels.size) { FocusRequester() }
    }
    while (channelsItemRequesters.size < channels.size) {
        channelsItemRequesters.add(FocusRequester())
    }
    // Starts at 0 and is set by the channels tray focus callback; the two scroll effects read it.
    val activeRowIndex = remember { mutableIntStateOf(0) }
    var stackHasFocus by remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()

    // Horizontal inset for the browsing rows
    val rowEdge = fhdPxToDp(145f)

    // Binds this composable's state to focusChannelsTray so row callbacks can call it with no
    // arguments.
    suspend fun moveFocusToChannels() = focusChannelsTray(
        channels, browsingListState, channelsLastFocusedIndex, channelsRowState, channelsTrayFocusRequester, activeRowIndex,
    )

    // The inner call resolves to the top-level moveFocusToBrowsingRow overload because it passes
    // seven arguments, not one.
    suspend fun moveFocusToBrowsingRow(targetBrowsingIndex: Int) = moveFocusToBrowsingRow(
        browsingSections, rowItemRequesters, lastFocusedIndices, browsingListState, rowStates, activeRowIndex, targetBrowsingIndex,
    )

    // Back is intercepted only while focus is inside the stack; otherwise other handlers receive
    // it.
    BackHandler(enabled = stackHasFocus) {
        onBack()
    }

    // Returning focus to the channels tray scrolls the column to the top so the tray sits at the
    // top of the stack.
    LaunchedEffect(stackHasFocus, activeRowIndex.intValue) {
        if (stackHasFocus && activeRowIndex.intValue == 0) {
            browsingListState.scrollToItem(0)
        }
    }

    LaunchedEffect(activeRowIndex.intValue, browsingSections.size, stackHasFocus) {
        if (!stackHasFocus) return@LaunchedEffect
        // The column holds browsingSections.size + 1 items, so the inclusive range covers every
        // item. For example, with 4 sections activeRowIndex 3 scrolls to item 3, which is section
        // index 2, while 5 is ignored.
        if (activeRowIndex.intValue !in 0..browsingSections.size) return@LaunchedEffect
        browsingListState.scrollToItem(activeRowIndex.intValue)
    }
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .onFocusChanged {
                // hasFocus is true when this node or any descendant is focused, so moving between
                // trays inside the stack keeps it true.
                stackHasFocus = it.hasFocus
                onTrayFocusChanged(it.hasFocus)
            }
            .focusGroup(),
    ) {
        // Capped so the stack never exceeds the height the parent allows.
        val stackHeight = fhdPxToDp(IN_PLAYER_FOCUSED_STACK_HEIGHT_FHD_PX).coerceAtMost(maxHeight)

        // Bottom-aligned and clipped, so rows scrolled above the stack are cut off at its top
        // edge.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(stackHeight)
                .align(Alignment.BottomStart)
                .clipToBounds()
                .onSizeChanged { onStackHeightChanged(it.height) },
            contentAlignment = Alignment.TopStart,
        ) {
            // Focus changes inside the column use NoScrollBringIntoViewSpec in place of the
            // default spec; row positioning comes from the scrollToItem calls in the effects
            // above.
            CompositionLocalProvider(
                LocalBringIntoViewSpec provides NoScrollBringIntoViewSpec,
            ) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = browsingListState,
                    contentPadding = if (stackHasFocus) {
                        // Bottom padding equal to the stack height gives the column room to scroll
                        // even the last browsing row up to the top.
                        PaddingValues(bottom = stackHeight)
                    } else {
                        PaddingValues()
                    },
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                ) {
                    // The stable key keeps the channels tray's item identity when browsing rows
                    // appear or disappear below it.
                    item(key = "channels") {
                        ChannelsTray(
                            modifier = Modifier.fillMaxWidth().onSizeChanged {
                                onChannelsTrayHeightChanged(it.height)
                            },
                            channels = channels,
                            currentlyPlayingUuid = currentlyPlayingItem?.uuid,
                            channelsRowState = channelsRowState,
                            channelsItemRequesters = channelsItemRequesters,
                            channelsLastFocusedIndex = channelsLastFocusedIndex,
                            channelsTrayFocusRequester = channelsTrayFocusRequester,
                            onChannelClick = onChannelClick,
                            onMoveUpFromChannels = onMoveUpFromChannels,
                            onMoveDownToBrowsing = {
                                if (browsingSections.isEmpty()) return@ChannelsTray
                                coroutineScope.launch {
                                    // Section index 0 is the first browsing row, directly below
                                    // the channels tray.
                                    moveFocusToBrowsingRow(targetBrowsingIndex = 0)
                                }
                            },
                            onBack = onBack,
                            1f,
                            true,
                            onActivity = onActivity,
                            onFocusChanged = { hasFocus ->
                                if (hasFocus) activeRowIndex.intValue = 0
                            },
                            false,
                        )
                    }

                    // Browsing rows are composed only while the stack has focus; when focus
                    // leaves, only the channels tray remains, but the row states remembered above
                    // survive.
                    if (stackHasFocus) {
                        itemsIndexed(
                            browsingSections,
                            key = { _, section -> section.id },
                        ) { index, section ->
                            BrowsingRow(
                                section = section,
                                rowState = rowStates[index],
                                requesters = rowItemRequesters[index],
                                lastFocusedIndex = lastFocusedIndices[index],
                                edge = rowEdge,
                                onItemFocused = remember(section) {
                                    // index + 1 is this row's position in the LazyColumn, the same
                                    // numbering activeRowIndex uses.
                                    BrowsingItemFocusCallback(index + 1, onBrowsingItemFocused, section, activeRowIndex)
                                },
                                onItemClick = remember(onBrowsingItemClick) {
                                    // Remembered against onBrowsingItemClick, so the wrapper is
                                    // rebuilt only when that callback changes.
                                    BrowsingItemClickHandler(BrowsingItemClickForwarder(onBrowsingItemClick))
                                },
                                onUp = {
                                    coroutineScope.launch {
                                        // The first browsing row moves up into the channels tray;
                                        // any other row moves to the row above it.
                                        if (index == 0) moveFocusToChannels() else focusPreviousBrowsingRow(
                                            index, browsingSections, rowItemRequesters, lastFocusedIndices,
                                            browsingListState, rowStates, activeRowIndex,
                                        )
                                    }
                                },
                                onDown = {
                                    BrowsingRowFocusRequester(
                                        browsingSections, coroutineScope, rowItemRequesters, lastFocusedIndices,
                                        browsingListState, rowStates, activeRowIndex,
                                    )(index + 1)
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}
