/*
 * An identified legal page whose content is a sequence of text blocks.
 */
package com.ralvonex.ballylive.feature.domain.model

data class LegalPage(
    val id: String,
    val blocks: List<LegalTextBlock>,
)
