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
