package com.ralvonex.ballylive.feature.presentation.player

import com.ralvonex.ballylive.feature.domain.model.ContentItem
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton

/** The items the screens hand each other, by program id; one store for the whole app. */
@Singleton
class ContentItemStore @Inject constructor() {
    private val items = ConcurrentHashMap<String, ContentItem>()

    fun get(programId: String): ContentItem? = items[programId]

    fun put(item: ContentItem) {
        items[item.id] = item
    }
}
