/*
 * A titled, typed row of content items; pagination state defaults to null.
 */
package com.ralvonex.ballylive.feature.domain.model

data class HomeSection(
    val id: String,
    val title: String,
    val type: HomeSectionType,
    val items: List<ContentItem>,
    val paginationState: SectionPaginationState? = null,
)
