/*
 * Draws one home section as a titled, horizontally scrolling row of fixed-size cards driven by the
 * D-pad. When a card gains focus, it writes its index to the shared lastFocusedIndex and then
 * reports it through onItemFocused. A click reports the item together with the section id. Up is
 * always consumed after onUp runs. Down is consumed only when onDown returns true; otherwise
 * Compose's own focus search moves focus. The caller supplies a focus requester for each index, so
 * code such as moveFocusToBrowsingRow can scroll to a card and focus it again.
 */
package com.ralvonex.ballylive.feature.presentation.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralvonex.ballylive.feature.domain.model.ContentItem
import com.ralvonex.ballylive.feature.domain.model.HomeSection

/** One browsing section: its title and a row of focusable cards. */
@Composable
internal fun BrowsingRow(
    section: HomeSection,
    rowState: LazyListState,
    requesters: List<FocusRequester>,
    lastFocusedIndex: MutableIntState,
    edge: Dp,
    onItemFocused: (Int) -> Unit,
    onItemClick: (ContentItem, String) -> Unit,
    onUp: () -> Unit,
    onDown: () -> Boolean,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The title gets the same horizontal edge padding as the row's content, so it lines up
        // with the first card.
        Text(section.title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(horizontal = edge))
        // Key handling sits on the row. Preview events reach it before the focused card, whichever
        // card that is.
        LazyRow(
            state = rowState,
            contentPadding = PaddingValues(horizontal = edge),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier
                .testTag("row-${section.id}")
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Only KeyDown gets here; key-up and other events return false above.
                    when (event.key) {
                        // Up is consumed no matter what onUp does, so focus never leaves the row
                        // by default search going up.
                        Key.DirectionUp -> true.also { onUp() }
                        // onDown's result decides: false lets Compose move focus downward by
                        // itself.
                        Key.DirectionDown -> onDown()
                        else -> false
                    }
                },
        ) {
            // Keyed by item id, so a card's remembered focus state follows its item when the list
            // changes. Duplicate ids make the lazy row throw.
            itemsIndexed(section.items, key = { _, item -> item.id }) { index, item ->
                var focused by remember { mutableStateOf(false) }
                // When the caller passes fewer requesters than items, the card remembers its own
                // requester, which the caller cannot reach to restore focus.
                val requester = requesters.getOrNull(index) ?: remember { FocusRequester() }
                Column(
                    modifier = Modifier
                        .testTag("item-${section.id}-${item.id}")
                        .focusRequester(requester)
                        .onFocusChanged {
                            // Stored only to choose the border color.
                            focused = it.isFocused
                            if (it.isFocused) {
                                // Stored before the callback, so onItemFocused already sees the
                                // new index in lastFocusedIndex.
                                lastFocusedIndex.intValue = index
                                onItemFocused(index)
                            }
                        }
                        .size(width = 240.dp, height = 135.dp)
                        .background(MaterialTheme.colorScheme.surface)
                        .border(2.dp, if (focused) MaterialTheme.colorScheme.secondary else Color.Transparent)
                        .clickable { onItemClick(item, section.id) }
                        .padding(8.dp),
                ) {
                    // Shows the title, plus the subtitle in a smaller style when it is not null.
                    Text(item.title)
                    item.subtitle?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
                }
            }
        }
    }
}
