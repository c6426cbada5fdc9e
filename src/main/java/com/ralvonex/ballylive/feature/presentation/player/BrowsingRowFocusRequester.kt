/*
 * Checks a target browsing-row index and, when it is in range, launches a coroutine on the given
 * scope that moves focus there, passing along the shared item requesters, remembered indices,
 * outer and per-row list states and active-row index.
 */
package com.ralvonex.ballylive.feature.presentation.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusRequester
import com.ralvonex.ballylive.feature.domain.model.HomeSection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class BrowsingRowFocusRequester(
    private val browsingSections: List<HomeSection>,
    private val scope: CoroutineScope,
    private val rowItemRequesters: List<List<FocusRequester>>,
    private val lastFocusedIndices: List<MutableIntState>,
    private val listState: LazyListState,
    private val rowStates: List<LazyListState>,
    private val activeRowIndex: MutableIntState,
) : Function1<Int, Boolean> {
    // Returns whether the target row exists and a focus move was started.
    override fun invoke(targetBrowsing: Int): Boolean {
        // Out-of-range targets, such as -1 above the first row or browsingSections.size below the
        // last, return false without launching anything.
        if (targetBrowsing !in browsingSections.indices) return false
        scope.launch {
            moveFocusToBrowsingRow(
                browsingSections,
                rowItemRequesters,
                lastFocusedIndices,
                listState,
                rowStates,
                activeRowIndex,
                targetBrowsing,
            )
        }
        // True means only that the move was launched; the coroutine may still be running when this
        // returns.
        return true
    }
}
