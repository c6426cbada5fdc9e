/*
 * Moves focus up one browsing row by delegating to moveFocusToBrowsingRow with the shared
 * requesters, remembered indices and list states.
 */
package com.ralvonex.ballylive.feature.presentation.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusRequester
import com.ralvonex.ballylive.feature.domain.model.HomeSection

internal suspend fun focusPreviousBrowsingRow(
    browsingFrom: Int,
    browsingSections: List<HomeSection>,
    rowItemRequesters: List<List<FocusRequester>>,
    lastFocusedIndices: List<MutableIntState>,
    listState: LazyListState,
    rowStates: List<LazyListState>,
    activeRowIndex: MutableIntState,
) {
    // The target is browsingFrom - 1, so from row 3 focus goes to row 2; from row 0 the target is
    // -1, which is passed on as is.
    moveFocusToBrowsingRow(
        browsingSections,
        rowItemRequesters,
        lastFocusedIndices,
        listState,
        rowStates,
        activeRowIndex,
        targetBrowsing = browsingFrom - 1,
    )
}
