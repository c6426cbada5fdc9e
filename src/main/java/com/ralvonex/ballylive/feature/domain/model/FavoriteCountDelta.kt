package com.ralvonex.ballylive.feature.domain.model

/**
 * Favorite count adjustment applied on top of [ContentItem] favorite counts.
 */
sealed class FavoriteCountDelta {
    /**
     * Player (star team) save. When [linkedProgramId] is set, matching rows include that
     * program even if the team ids do not match.
     */
    data class Players(
        val delta: Int,
        val playerTeamId: String? = null,
        val linkedProgramId: String? = null,
    ) : FavoriteCountDelta()

    /**
     * Team save; it applies only when teamId parses as a number equal to the home or away team id.
     */
    data class Teams(
        val delta: Int,
        /** Numeric team id matched against [ContentItem.homeTeamId] / [ContentItem.awayTeamId]. */
        val teamId: String,
    ) : FavoriteCountDelta()
}

/** Applies [delta] to this [ContentItem]; returns the same instance when nothing changes. */
fun ContentItem.applyFavoriteCountDelta(delta: FavoriteCountDelta): ContentItem { return when (delta) {
    is FavoriteCountDelta.Players -> {
        if (delta.delta == 0) this
        else if (!matchesPlayerFavoriteDelta(this, delta)) this
        else {
            val current = favoritePlayersCount ?: 0
            // The count never goes negative: 1 plus -3 gives 0, not -2.
            val next = (current + delta.delta).coerceAtLeast(0)
            // Returning the same instance lets list callers detect no change by identity.
            if (next == current) this else copy(favoritePlayersCount = next)
        }
    }
    is FavoriteCountDelta.Teams -> {
        if (delta.delta == 0) this
        else {
            // A non-numeric team id matches no item, so the item is left unchanged.
            val tid = delta.teamId.toLongOrNull() ?: return this
            if (homeTeamId != tid && awayTeamId != tid) return this
            val current = favoriteTeamsCount ?: 0
            val next = (current + delta.delta).coerceAtLeast(0)
            if (next == current) this else copy(favoriteTeamsCount = next)
        }
    }
} }

fun List<ContentItem>.applyFavoriteCountDelta(delta: FavoriteCountDelta): List<ContentItem> {
    if (isEmpty()) return this
    var changed = false
    val next = map { item ->
        val updated = item.applyFavoriteCountDelta(delta)
        // Reference check: any new copy marks the list as changed.
        if (updated !== item) changed = true
        updated
    }
    // An unchanged list is returned as the same instance.
    return if (changed) next else this
}

private fun matchesPlayerFavoriteDelta(item: ContentItem, delta: FavoriteCountDelta.Players): Boolean {
    // A matching linked program always counts, regardless of team ids.
    if (matchesLinkedProgram(item, delta.linkedProgramId)) return true
    val userTeamRaw = delta.playerTeamId?.trim()?.takeIf { it.isNotEmpty() } ?: return false
    val userTeamId = userTeamRaw.toLongOrNull() ?: return false
    return item.homeTeamId == userTeamId || item.awayTeamId == userTeamId
}

private fun matchesLinkedProgram(item: ContentItem, linkedProgramId: String?): Boolean {
    val linked = linkedProgramId?.trim()?.takeIf { it.isNotEmpty() } ?: return false
    if (item.id == linked || item.saveProgramId == linked) return true
    // Ids "a_42" and "b_42" share suffix "42". An id without '_' uses the whole string, and a
    // trailing '_' leaves it blank.
    val linkedSuffix = linked.substringAfterLast('_')
    if (linkedSuffix.isBlank()) return false
    // Prospect rows compare only their save program id, never their own id.
    return if (item.isProspect) {
        item.saveProgramId.substringAfterLast('_') == linkedSuffix
    } else {
        item.id.substringAfterLast('_') == linkedSuffix ||
            item.saveProgramId.substringAfterLast('_') == linkedSuffix
    }
}
