/*
 * Runs the app's root. RootViewModel turns a deep link, or the default channel, into a content
 * item and puts it in the store the player reads. FireTvRoot collects the link flow. The first
 * resolved item's id creates a PlayerViewModel keyed by that id, and later links reuse that
 * player. If a later link names the item already loaded while the session is inactive, the player
 * plays it again. The launch source is tracked once for the player that opened. Over the player,
 * one panel (details or My Favorites) and a sign-in prompt can be shown.
 */
package com.ralvonex.ballylive.feature.presentation.navigation

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.os.bundleOf
import androidx.lifecycle.DEFAULT_ARGS_KEY
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralvonex.ballylive.R
import com.ralvonex.ballylive.feature.domain.model.AuthState
import com.ralvonex.ballylive.feature.domain.model.ContentItem
import com.ralvonex.ballylive.feature.domain.model.DeepLinkRequest
import com.ralvonex.ballylive.feature.domain.repository.AuthRepository
import com.ralvonex.ballylive.feature.domain.repository.ChannelRepository
import com.ralvonex.ballylive.feature.domain.repository.PlaybackRepository
import com.ralvonex.ballylive.feature.domain.usecase.GetDefaultChannelUseCase
import com.ralvonex.ballylive.feature.presentation.details.DetailsPanel
import com.ralvonex.ballylive.feature.presentation.player.BackgroundValsaFenController
import com.ralvonex.ballylive.feature.presentation.player.ContentItemStore
import com.ralvonex.ballylive.feature.presentation.player.PlayerScreen
import com.ralvonex.ballylive.feature.presentation.player.PlayerViewModel
import com.ralvonex.ballylive.feature.presentation.profile.MyFavoritesScreen
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/** What the root needs to open an item: the lookups, the store the player reads, the player itself. */
@HiltViewModel
class RootViewModel @Inject constructor(
    private val playback: PlaybackRepository,
    private val channels: ChannelRepository,
    private val store: ContentItemStore,
    private val defaultChannel: GetDefaultChannelUseCase,
    val auth: AuthRepository,
    val controller: BackgroundValsaFenController,
) : ViewModel() {

    /** Looks the link's item up and puts it in the store; null when it cannot be found. */
    suspend fun open(request: DeepLinkRequest): ContentItem? = when (request) {
        is DeepLinkRequest.Program -> playback.getContentItem(request.programId)
        is DeepLinkRequest.Channel -> channels.getChannelContentItem(request.channelUuid)
    }.getOrNull()?.also(store::put)

    /** The channel a user without a link starts on. */
    suspend fun openDefaultChannel(): ContentItem? =
        defaultChannel().getOrNull()?.let { open(DeepLinkRequest.Channel(it.uuid)) }

    /**
     * first() waits for the first emitted auth state. Any state other than Authenticated gives
     * null.
     */
    suspend fun globalId(): String? = (auth.authState.first() as? AuthState.Authenticated)?.globalId
}

/**
 * LocalContext can be a ContextWrapper around the activity, so this walks baseContext until it
 * finds MainActivity. tailrec turns the walk into a loop.
 */
private tailrec fun Context.mainActivity(): MainActivity? = when (this) {
    is MainActivity -> this
    is ContextWrapper -> baseContext.mainActivity()
    else -> null
}

/**
 * The app's root: it opens the item of a deep link, or the default channel for a signed-out user,
 * on the player screen, from which the details panel and My Favorites open.
 */
@Composable
fun FireTvRoot(deepLinkRequest: StateFlow<DeepLinkRequest?>) {
    // Uses the same LocalViewModelStoreOwner that playerViewModel reads below.
    val root: RootViewModel = viewModel()
    // Null when no MainActivity is in the wrapper chain; then consumeDeepLink is skipped.
    val activity = LocalContext.current.mainActivity()
    val request by deepLinkRequest.collectAsState()
    // Decides which PlayerViewModel exists. It is only assigned while it is still null, so once
    // set it stays for the life of this saved state.
    var programId by rememberSaveable { mutableStateOf<String?>(null) }
    // The launch source that is waiting to be tracked. It is set together with programId and
    // cleared by the tracking effect.
    var launchLocation by rememberSaveable { mutableStateOf<String?>(null) }
    // Only one of Details or My Favorites can be open. The sign-in prompt is a separate flag and
    // can sit over either.
    var panel by rememberSaveable { mutableStateOf(Panel.None) }
    var askedToSignIn by rememberSaveable { mutableStateOf(false) }
    // Passed to PlayerScreen and raised each time a link asks for the already loaded item while
    // the session is inactive.
    var replays by rememberSaveable { mutableStateOf(0) }

    // Once the player is open, a later link switches its playing item, or plays it again if the player was stopped.
    val player = programId?.let { playerViewModel(it) }
    // Lets the effect below read the current player without restarting when the player appears.
    val openPlayer by rememberUpdatedState(player)

    // Restarts for every new request value. A null value takes the default-channel branch.
    LaunchedEffect(request) {
        // Copied to a local so the delegated state can be smart-cast to non-null.
        val link = request
        if (link != null) {
            // A link whose item cannot be found opens nothing, but it is still consumed below.
            root.open(link)?.let { item ->
                openPlayer?.let { open ->
                    if (open.currentPlayingItem.value?.id == item.id && !root.controller.playbackSessionState.value.isActive) replays++
                    open.updateCurrentPlayingItem(item)
                } ?: run {
                    // With no player yet, setting the id creates the PlayerViewModel for it on the
                    // next recomposition.
                    programId = item.id
                    launchLocation = LAUNCH_DEEP_LINK
                }
            }
            // Runs for both found and not-found items, after any player update.
            activity?.consumeDeepLink()
        } else if (programId == null && root.auth.authState.first() is AuthState.Unauthenticated) {
            // Only for a signed-out user with no player yet. If there is no default channel,
            // programId stays null and nothing plays.
            programId = root.openDefaultChannel()?.id
            launchLocation = LAUNCH_DEFAULT_CHANNEL
        }
    }
    // Tracked once for the player that was opened, then cleared.
    LaunchedEffect(player) {
        // Runs each time player changes. A later link reuses the same player, so only the first
        // created player is tracked.
        val location = launchLocation ?: return@LaunchedEffect
        player?.trackVideoPlayerLaunched(location)
        // Cleared after the call, so the same source is not tracked a second time.
        launchLocation = null
    }

    Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // Nothing but the background is drawn until a player exists, including the panels and the
        // sign-in prompt.
        player ?: return@Box
        // The extra buttons only set panel, which the when below reads to pick the overlay.
        PlayerScreen(
            viewModel = player,
            controller = root.controller,
            onNavigateToLogin = { askedToSignIn = true },
            replays = replays,
            extraActions = {
                Button(onClick = { panel = Panel.Details }) { Text(stringResource(R.string.root_details)) }
                Button(onClick = { panel = Panel.MyFavorites }) { Text(stringResource(R.string.root_my_favorites)) }
            },
        )
        when (panel) {
            // Details needs a playing item. While there is none, panel stays Details but nothing
            // is drawn.
            Panel.Details -> player.currentPlayingItem.collectAsState().value?.let { item ->
                DetailsPanel(item, globalId = { root.globalId() }, onClose = { panel = Panel.None }, modifier = Modifier.align(Alignment.CenterEnd))
            }
            // Centered on screen, while the details panel is aligned to the right edge.
            Panel.MyFavorites -> MyFavoritesScreen(onClose = { panel = Panel.None }, modifier = Modifier.align(Alignment.Center))
            Panel.None -> {}
        }
        // Set by the player's login request. It shows a prompt with a close button and does not
        // navigate anywhere.
        if (askedToSignIn) {
            Column(
                modifier = Modifier.align(Alignment.Center).testTag("sign-in").background(MaterialTheme.colorScheme.surface).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(stringResource(R.string.root_sign_in_prompt))
                Button(onClick = { askedToSignIn = false }) { Text(stringResource(R.string.favorites_close)) }
            }
        }
    }
}

/**
 * Held with rememberSaveable above. Kotlin enums are Serializable, so they fit in the saved state
 * bundle.
 */
private enum class Panel { None, Details, MyFavorites }

/**
 * Passed to trackVideoPlayerLaunched for a player opened from a link.
 */
private const val LAUNCH_DEEP_LINK = "deep_link"
/**
 * Passed to trackVideoPlayerLaunched for a player opened on the default channel.
 */
private const val LAUNCH_DEFAULT_CHANNEL = "default_channel"

/** The player's view model for the program, with the program id as its route argument. */
@Composable
private fun playerViewModel(programId: String): PlayerViewModel {
    // Throws IllegalStateException when no owner is provided, the same case where viewModel()
    // fails.
    val owner = checkNotNull(LocalViewModelStoreOwner.current)
    // Starts from the owner's default extras when it has them, so the only change from a plain
    // viewModel() call is DEFAULT_ARGS_KEY.
    val defaults = (owner as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras
    // The bundle becomes the view model's default args, so a SavedStateHandle reads programId as
    // if it were a navigation argument.
    val extras = MutableCreationExtras(defaults ?: androidx.lifecycle.viewmodel.CreationExtras.Empty).apply {
        set(DEFAULT_ARGS_KEY, bundleOf("programId" to programId))
    }
    // Keyed per program: id "42" gives key "player:42". Each program id gets its own
    // PlayerViewModel in the owner's store, and an earlier one is not cleared when the id changes.
    return viewModel(viewModelStoreOwner = owner, key = "player:$programId", extras = extras)
}
