/*
 * Lists the two lists the favorites screen switches between.
 */
package com.ralvonex.ballylive.feature.presentation.profile

enum class FavoritesTab {
    Teams,
    Players,
}
