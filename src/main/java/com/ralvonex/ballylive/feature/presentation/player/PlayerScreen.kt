/*
 * Shows the playing item's video with controls and side panels layered over it, all driven by one
 * `PlayerViewModel`. The view model's flows are collected as Compose state, so each emission
 * recomposes the screen. A keyed effect asks the controller to play whenever the playing item's id
 * or the replay count changes. The controller's view sits at the bottom of a `Box`; the overlay
 * column, the browsing trays and two toggled panels are drawn over it. Two saveable booleans open
 * the favorites modal and the crowd chat, and two focus requesters let the trays hand focus back
 * to the controls.
 */
package com.ralvonex.ballylive.feature.presentation.player

import android.view.ViewGroup
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.ralvonex.ballylive.R
import com.ralvonex.ballylive.feature.domain.model.ContentItem
import com.ralvonex.ballylive.feature.presentation.favorites.FavoritesModalAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The player: the playing item's video with its title and progress, the MiLB hand-off countdown,
 * the favorites modal, the crowd chat with its QR code, and the channel and browsing trays.
 */
@Composable
fun PlayerScreen(
    viewModel: PlayerViewModel,
    controller: BackgroundValsaFenController,
    onNavigateToLogin: () -> Unit,
    modifier: Modifier = Modifier,
    extraActions: @Composable () -> Unit = {},
    replays: Int = 0,
) {
    // Each `collectAsState` reads the flow's current value first, then recomposes the screen on
    // every later emission.
    val state by viewModel.state.collectAsState()
    val item by viewModel.currentPlayingItem.collectAsState()
    val sections by viewModel.browsingSections.collectAsState()
    val isLoggedIn by viewModel.isLoggedIn.collectAsState()
    val transition by viewModel.milbTransitionState.collectAsState()
    // These survive recreation (for example a configuration change), so a panel that was open
    // stays open; they start closed.
    var favoritesOpen by rememberSaveable { mutableStateOf(false) }
    var chatOpen by rememberSaveable { mutableStateOf(false) }
    // Remembered so the same requester survives recomposition; `controlsFocusRequester` is
    // attached to the favorites button, so focus requests land on that button.
    val channelsTrayFocusRequester = remember { FocusRequester() }
    val controlsFocusRequester = remember { FocusRequester() }

    // Keyed on the view model, so this runs once per instance. `loadChannels` is called before
    // collecting, and the collect keeps the effect suspended for as long as it is composed. Only
    // `NavigateToLogin` is acted on.
    LaunchedEffect(viewModel) {
        viewModel.loadChannels()
        viewModel.uiEvent.collect { event -> if (event == PlayerUiEvent.NavigateToLogin) onNavigateToLogin() }
    }
    // Starts another item, or the same one again on a replay, at its saved progress; a count update
    // on the same item keeps it playing.
    LaunchedEffect(item?.id, replays) {
        // With nothing playing there is nothing to start, and the effect ends at once.
        val playing = item ?: return@LaunchedEffect
        // A missing offset starts from the beginning; an offset of 90 becomes 90.0 seconds.
        val startSec = viewModel.fetchResumeOffset(playing.id)?.toDouble() ?: 0.0
        // The player is driven on the main thread, whichever thread the read resumed on.
        withContext(Dispatchers.Main.immediate) { controller.play(playing, startSec) }
    }

    // Children draw in order, so the video is at the bottom and each later child covers it.
    Box(modifier = modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // An Android `View` can have only one parent, and adding one that already has a parent
        // throws. Detaching the controller's view first lets a new composition take it over.
        AndroidView(
            factory = { controller.view.also { (it.parent as? ViewGroup)?.removeView(it) } },
            modifier = Modifier.fillMaxSize(),
        )
        (state as? PlayerUiState.Error)?.let { Text(it.message, modifier = Modifier.align(Alignment.Center).testTag("player-error")) }
        // With no playing item, only the video and any error text are shown: no controls, trays or
        // panels.
        val playing = item ?: return@Box
        Column(modifier = Modifier.align(Alignment.TopStart).padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Title, progress slider and elapsed/total time for the playing item.
            PlayerOverlay(playing, controller, isLoggedIn)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // This toggles the modal. The view model is told only when the modal opens, not
                // when it closes.
                Button(onClick = {
                    favoritesOpen = !favoritesOpen
                    if (favoritesOpen) viewModel.onFavoritesModalOpened()
                }, modifier = Modifier.focusRequester(controlsFocusRequester)) { Text(stringResource(R.string.player_favorites)) }
                // The chat view is tracked only on opening, with the item playing at that moment.
                Button(onClick = {
                    chatOpen = !chatOpen
                    if (chatOpen) viewModel.trackCrowdChatViewed(playing)
                }) { Text(stringResource(R.string.player_crowd_chat)) }
                // Caller-supplied actions come after the two built-in buttons.
                extraActions()
            }
            (transition as? MilbTransitionState.Countdown)?.let { countdown ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Shown only during a `Countdown`; `Idle` and `Resolving` add nothing here.
                    // The next item's title and the seconds left fill the string's two arguments.
                    Text(
                        stringResource(R.string.milb_up_next, countdown.nextItem.title, countdown.remainingSeconds),
                        modifier = Modifier.testTag("milb-countdown"),
                    )
                    // Cancelling the countdown is left entirely to the view model.
                    Button(onClick = viewModel::cancelMilbTransition) { Text(stringResource(R.string.milb_cancel)) }
                }
            }
        }
        // Choosing a channel is tracked and then played. Choosing a browsing item plays it
        // directly, with no tracking call. Both go through `updateCurrentPlayingItem`, whose id
        // change restarts playback above.
        PlayerBrowsingTrays(
            channels = viewModel.channels,
            browsingSections = sections,
            currentlyPlayingItem = playing,
            isAuthenticated = isLoggedIn,
            channelsTrayFocusRequester = channelsTrayFocusRequester,
            onChannelClick = { channel ->
                viewModel.trackChannelSelected(channel)
                viewModel.updateCurrentPlayingItem(channel)
            },
            onBrowsingItemClick = viewModel::updateCurrentPlayingItem,
            onBrowsingItemFocused = viewModel::onBrowsingItemFocused,
            // Up from the channels, or back anywhere in the trays, leaves them for the player controls.
            onMoveUpFromChannels = { controlsFocusRequester.requestFocus() },
            onBack = { controlsFocusRequester.requestFocus() },
            onActivity = {},
            onTrayFocusChanged = {},
            onStackHeightChanged = {},
            onChannelsTrayHeightChanged = {},
            modifier = Modifier.align(Alignment.BottomStart),
        )
        // The modal clears its own flag through `onClose`.
        if (favoritesOpen) FavoritesModal(viewModel, onClose = { favoritesOpen = false }, modifier = Modifier.align(Alignment.CenterEnd))
        // The chat panel has no close control of its own; it closes only when the chat button is
        // pressed again.
        if (chatOpen) CrowdChatPanel(viewModel, modifier = Modifier.align(Alignment.CenterStart))
    }
}

/**
 * Draws the title, a progress slider and a time readout from the overlay state for the item. The
 * slider state is remembered once and its value is overwritten on every recomposition, so the
 * slider only reflects playback and never drives it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PlayerOverlay(item: ContentItem, controller: BackgroundValsaFenController, isAuthenticated: Boolean) {
    val overlay by rememberTheoOverlayState(item.title, controller, item, isAuthenticated)
    val slider = remember { SliderState() }
    // The fraction is played time over duration. For example, 30 s of 120 s gives 0.25. A duration
    // of 0 gives 0, and a time past the duration clamps to 1.
    slider.value = if (overlay.durationSec > 0) (overlay.currentTimeSec / overlay.durationSec).toFloat().coerceIn(0f, 1f) else 0f
    Column(modifier = Modifier.width(480.dp)) {
        Text(overlay.title, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.testTag("overlay-title"))
        // The shared track is a plain 1.dp line that looks the same at every value.
        Slider(state = slider, track = PlayerControlsBarSingletons.sliderTrack, modifier = Modifier.fillMaxWidth())
        Text("${clock(overlay.currentTimeSec)} / ${clock(overlay.durationSec)}", modifier = Modifier.testTag("overlay-time"))
    }
}

/**
 * Formats seconds as m:ss, or h:mm:ss once an hour is reached. Fractions are dropped and negatives
 * become 0. For example, 65.7 gives "1:05" and 3725 gives "1:02:05".
 */
private fun clock(seconds: Double): String {
    val total = seconds.toLong().coerceAtLeast(0)
    val (hours, minutes, secs) = Triple(total / 3600, total % 3600 / 60, total % 60)
    return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, secs) else "%d:%02d".format(minutes, secs)
}

/**
 * Draws the favorites state and sends each button press to the view model as a
 * `FavoritesModalAction`.
 */
@Composable
private fun FavoritesModal(viewModel: PlayerViewModel, onClose: () -> Unit, modifier: Modifier) {
    val favorites by viewModel.favoritesState.collectAsState()
    Column(
        modifier = modifier.testTag("favorites-modal").background(MaterialTheme.colorScheme.surface).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // `Idle` and `Loading` fall to `else`, which leaves only the close button.
        when (val state = favorites) {
            is FavoritesUiState.Success -> state.teams.forEach { team ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(team.name)
                    // The test tag uses the team id, so each team's toggle can be found
                    // separately.
                    Button(onClick = { viewModel.onFavoritesAction(FavoritesModalAction.TeamFollowToggle(team.id)) }, modifier = Modifier.testTag("team-${team.id}")) {
                        Text(stringResource(if (team.isFollowed) R.string.favorites_unfollow else R.string.favorites_follow))
                    }
                    Button(onClick = { viewModel.onFavoritesAction(FavoritesModalAction.FollowAllPlayers(team.id)) }) { Text(stringResource(R.string.favorites_follow_all)) }
                    Button(onClick = { viewModel.onFavoritesAction(FavoritesModalAction.UnfollowAllPlayers(team.id)) }) { Text(stringResource(R.string.favorites_unfollow_all)) }
                }
                // Players are grouped under their team's row. A team with no entry in the map
                // shows no players.
                state.playersByTeam[team.id].orEmpty().forEach { player ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(player.name)
                        Button(onClick = { viewModel.onFavoritesAction(FavoritesModalAction.PlayerFollowToggle(player.id)) }, modifier = Modifier.testTag("player-${player.id}")) {
                            Text(stringResource(if (player.isFollowed) R.string.favorites_unfollow else R.string.favorites_follow))
                        }
                    }
                }
            }
            is FavoritesUiState.NotLoggedInWithData -> {
                // Signed out, only the team names are listed; the players carried by this state
                // are not shown.
                state.teams.forEach { team -> Text(team.name) }
                Button(onClick = { viewModel.onFavoritesAction(FavoritesModalAction.SignIn) }) { Text(stringResource(R.string.favorites_sign_in)) }
            }
            FavoritesUiState.NotLoggedIn -> Button(onClick = { viewModel.onFavoritesAction(FavoritesModalAction.SignIn) }) {
                Text(stringResource(R.string.favorites_sign_in))
            }
            is FavoritesUiState.Error -> Button(onClick = { viewModel.onFavoritesAction(FavoritesModalAction.Retry) }) {
                Text(stringResource(R.string.favorites_retry))
            }
            else -> {}
        }
        // The view model hears the close before the screen's flag is cleared.
        Button(onClick = {
            viewModel.onFavoritesAction(FavoritesModalAction.Close)
            onClose()
        }) { Text(stringResource(R.string.favorites_close)) }
    }
}

/**
 * Lists the crowd chat messages, each with a like button, and shows the QR code once one is ready.
 * The QR view is tracked once for each new code value.
 */
@Composable
private fun CrowdChatPanel(viewModel: PlayerViewModel, modifier: Modifier) {
    val chat by viewModel.crowdChatState.collectAsState()
    val qrCode by viewModel.qrCodeState.collectAsState()
    Column(
        modifier = modifier.testTag("crowd-chat").width(360.dp).background(MaterialTheme.colorScheme.surface).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // `Idle`, `Loading` and `Empty` all give an empty list and so show the empty text.
        val messages = (chat as? CrowdChatUiState.Success)?.messages.orEmpty()
        if (messages.isEmpty()) Text(stringResource(R.string.crowd_chat_empty))
        messages.forEach { message ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("${message.userName}: ${message.text}", modifier = Modifier.weight(1f))
                // Tagged by the message's timetoken. The like count comes from the message itself,
                // so it changes only when the view model replaces that message.
                Button(onClick = { viewModel.onCrowdChatLikeToggle(message) }, modifier = Modifier.testTag("like-${message.timetoken}")) {
                    Text(stringResource(R.string.crowd_chat_likes, message.likeCount))
                }
            }
        }
        (qrCode as? QrCodeUiState.Success)?.let { code ->
            LaunchedEffect(code) { viewModel.trackCrowdChatQrCodeViewed() }
            Text(stringResource(R.string.crowd_chat_qr))
            // The Android bitmap is wrapped for Compose each time this recomposes and drawn at
            // 160.dp square.
            Image(code.bitmap.asImageBitmap(), contentDescription = stringResource(R.string.crowd_chat_qr), modifier = Modifier.size(160.dp).testTag("crowd-chat-qr"))
        }
    }
}
