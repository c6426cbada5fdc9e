/*
 * Adapts a one-argument click lambda to the two-argument Function2 shape, dropping the String and
 * forwarding only the item.
 */
package com.ralvonex.ballylive.feature.presentation.player

import com.ralvonex.ballylive.feature.domain.model.ContentItem

internal class BrowsingItemClickHandler(
    private val onBrowsingItemClick: (ContentItem) -> Unit,
) : Function2<ContentItem, String, Unit> {
    override fun invoke(item: ContentItem, ignored: String) {
        onBrowsingItemClick(item)
    }
}
