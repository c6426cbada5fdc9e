/*
 * One fetched page of content items, with the cursor and flag for further pages.
 */
package com.ralvonex.ballylive.feature.domain.model

data class LoadMoreResult(
    val items: List<ContentItem>,
    val nextCursor: String?,
    val hasMore: Boolean,
)
