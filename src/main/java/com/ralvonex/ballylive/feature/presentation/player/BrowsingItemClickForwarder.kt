/*
 * Wraps a click lambda as a Function1 object that passes each clicked ContentItem straight to it.
 */
package com.ralvonex.ballylive.feature.presentation.player

import com.ralvonex.ballylive.feature.domain.model.ContentItem

internal class BrowsingItemClickForwarder(
    private val onBrowsingItemClick: (ContentItem) -> Unit,
) : Function1<ContentItem, Unit> {
    override fun invoke(item: ContentItem) {
        onBrowsingItemClick(item)
    }
}
