/*
 * Draws a side panel for one content item and sends its button clicks to DetailsViewModel.
 * Whenever the item id changes, it resets the view model. Once a global id is available, it loads
 * the team and player follow status. The save button appears only when the item has a non-blank
 * save program id. The team and player follow buttons appear only while their state flows hold
 * Success. The labels come from collected flows, so they change when the view model emits, not
 * when a button is clicked.
 */
package com.ralvonex.ballylive.feature.presentation.details

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralvonex.ballylive.R
import com.ralvonex.ballylive.feature.domain.model.ContentItem
import kotlinx.coroutines.flow.MutableStateFlow

/** The playing item's details: save it to For You, follow its teams or its prospect. */
@Composable
fun DetailsPanel(item: ContentItem, globalId: suspend () -> String?, onClose: () -> Unit, modifier: Modifier = Modifier) {
    // The view model is scoped to the nearest ViewModelStoreOwner. It survives recomposition and
    // is shared with any other viewModel() call for this type under that owner.
    val details: DetailsViewModel = viewModel()
    // A blank save id counts as no id: the save button is hidden and no saved flow is observed.
    val saveId = item.saveProgramId.takeIf { it.isNotBlank() }
    // Keyed on saveId, so a new item observes its own saved flow. With no id, it collects a flow
    // that stays false.
    val saved by remember(saveId) { saveId?.let(details::observeIsSaved) ?: MutableStateFlow(false) }.collectAsState()
    val teams by details.teamFollowState.collectAsState()
    val player by details.playerFollowState.collectAsState()

    // Reruns only when the id changes. A new ContentItem instance with the same id does not
    // restart it.
    LaunchedEffect(item.id) {
        // Called before globalId() suspends, so the reset happens even when no global id comes
        // back.
        details.reset()
        // When globalId() returns null, neither follow status is loaded.
        globalId()?.let { id ->
            details.loadTeamFollowStatus(item, id)
            details.loadPlayerFollowStatus(item, id)
        }
    }

    // The caller's modifier comes first, so its alignment (the root passes CenterEnd) applies to
    // the fixed 420dp panel.
    Column(
        modifier = modifier.testTag("details").width(420.dp).background(MaterialTheme.colorScheme.surface).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(item.title, style = MaterialTheme.typography.titleLarge)
        saveId?.let { id ->
            Button(onClick = { details.toggleSaved(id) }, modifier = Modifier.testTag("details-save")) {
                // The label follows the observed saved flag. After a click it flips only once
                // observeIsSaved emits the new value.
                Text(stringResource(if (saved) R.string.details_unsave else R.string.details_save))
            }
        }
        (teams as? DetailsTeamFollowState.Success)?.let { state ->
            listOf(state.homeTeamId to (state.homeTeamName to state.homeFollowed), state.awayTeamId to (state.awayTeamName to state.awayFollowed))
                .forEach { (teamId, team) ->
                    Button(onClick = { details.toggleTeamFollow(teamId) }, modifier = Modifier.testTag("details-team-$teamId")) {
                        // Each pair is teamId to (name, followed), home first, then away.
                        // team.first fills the string's name argument, and team.second picks
                        // unfollow or follow.
                        Text(stringResource(if (team.second) R.string.details_unfollow else R.string.details_follow, team.first))
                    }
                }
        }
        (player as? DetailsPlayerFollowState.Success)?.let { state ->
            Button(onClick = details::togglePlayerFollow, modifier = Modifier.testTag("details-player")) {
                // The player's name fills the same follow or unfollow string used for the team
                // buttons.
                Text(stringResource(if (state.isFollowed) R.string.details_unfollow else R.string.details_follow, state.playerName))
            }
        }
        // Closing is left entirely to the caller's onClose; the panel does not change its view
        // model here.
        Button(onClick = onClose) { Text(stringResource(R.string.favorites_close)) }
    }
}
