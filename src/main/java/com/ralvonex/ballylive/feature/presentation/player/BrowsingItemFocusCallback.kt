/*
 * Reports item focus within one browsing row by recording this row's listIndex as active, then
 * forwarding the section id and focused item index.
 */
package com.ralvonex.ballylive.feature.presentation.player

import androidx.compose.runtime.MutableIntState
import com.ralvonex.ballylive.feature.domain.model.HomeSection

internal class BrowsingItemFocusCallback(
    private val listIndex: Int,
    private val onBrowsingItemFocused: (String, Int) -> Unit,
    private val section: HomeSection,
    private val activeRowIndex: MutableIntState,
) : Function1<Int, Unit> {
    override fun invoke(itemIndex: Int) {
        // Mark this row as active before reporting the focused item.
        setActiveRowIndex(activeRowIndex, listIndex)
        // Passes the section's id rather than listIndex, so the receiver identifies the row by its
        // section.
        onBrowsingItemFocused(section.id, itemIndex)
    }
}
