/*
 * Shows the user's followed teams or players, one tab at a time, each with a follow toggle. The
 * view model is loaded once when the screen enters composition. A row layout shared by both tabs
 * draws whichever list is selected, and a press routes to the team or player toggle.
 */
package com.ralvonex.ballylive.feature.presentation.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralvonex.ballylive.R

/** The teams and players the signed-in user follows, each with its follow toggle. */
@Composable
fun MyFavoritesScreen(onClose: () -> Unit, modifier: Modifier = Modifier) {
    // `viewModel()` returns the same instance for the nearest owner across recompositions.
    val favorites: MyFavoritesViewModel = viewModel()
    val ui by favorites.uiState.collectAsState()
    // Keyed on `Unit`, so the load runs once each time the screen enters composition.
    LaunchedEffect(Unit) { favorites.loadFavorites() }

    Column(
        modifier = modifier.testTag("my-favorites").width(480.dp).background(MaterialTheme.colorScheme.surface).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(stringResource(R.string.root_my_favorites), style = MaterialTheme.typography.titleLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { favorites.selectTab(FavoritesTab.Teams) }) { Text(stringResource(R.string.my_favorites_teams)) }
            Button(onClick = { favorites.selectTab(FavoritesTab.Players) }) { Text(stringResource(R.string.my_favorites_players)) }
        }
        // Both lists become (id, name, followed) triples, so one row layout serves either tab.
        val rows = when (ui.selectedTab) {
            FavoritesTab.Teams -> ui.teams.map { Triple(it.id, it.name, it.isFollowed) }
            FavoritesTab.Players -> ui.players.map { Triple(it.id, it.name, it.isFollowed) }
        }
        rows.forEach { (id, name, followed) ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(name)
                Button(
                    onClick = { if (ui.selectedTab == FavoritesTab.Teams) favorites.toggleTeam(id) else favorites.togglePlayer(id) },
                    modifier = Modifier.testTag("my-favorite-$id"),
                ) { Text(stringResource(if (followed) R.string.favorites_unfollow else R.string.favorites_follow)) }
            }
        }
        // Closing only calls back; nothing is sent to the view model.
        Button(onClick = onClose) { Text(stringResource(R.string.favorites_close)) }
    }
}
