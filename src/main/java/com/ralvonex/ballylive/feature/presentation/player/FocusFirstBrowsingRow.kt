/*
 * Moves focus to the top browsing row by calling moveFocusToBrowsingRow with targetBrowsing fixed
 * at 0, forwarding the shared requesters, remembered indices and list states unchanged.
 */
package com.ralvonex.ballylive.feature.presentation.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusRequester
import com.ralvonex.ballylive.feature.domain.model.HomeSection

internal suspend fun focusFirstBrowsingRow(
    browsingSections: List<HomeSection>,
    rowItemRequesters: List<List<FocusRequester>>,
    lastFocusedIndices: List<MutableIntState>,
    listState: LazyListState,
    rowStates: List<LazyListState>,
    activeRowIndex: MutableIntState,
) {
    moveFocusToBrowsingRow(
        browsingSections,
        rowItemRequesters,
        lastFocusedIndices,
        listState,
        rowStates,
        activeRowIndex,
        targetBrowsing = 0,
    )
}
