/*
 * A closed hierarchy of legal text blocks holding Compose AnnotatedString text, so a when over its
 * subclasses can be exhaustive.
 */
package com.ralvonex.ballylive.feature.domain.model

import androidx.compose.ui.text.AnnotatedString

sealed class LegalTextBlock {
    data class Paragraph(val text: AnnotatedString) : LegalTextBlock()
    data class Heading(val level: Int, val text: AnnotatedString) : LegalTextBlock()
    data class ListBlock(val ordered: Boolean, val items: List<AnnotatedString>) : LegalTextBlock()
}
