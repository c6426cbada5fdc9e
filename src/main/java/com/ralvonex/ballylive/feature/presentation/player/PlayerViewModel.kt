/*
 * Backs the full-screen player: it reads the item to play from ContentItemStore under the route's
 * programId and exposes the player state, the playing item, MiLB transition state, browsing
 * carousel sections, favorites, the QR code and crowdchat as flows for the UI. When the item is
 * found, init starts the QR fetch, the program monitor, the WebSocket and favorite-delta
 * collectors and an auth-driven favorites load. The program monitor feeds resolveNextMilbContent,
 * whose countdown ends in updateCurrentPlayingItem. Because _currentPlayingItem changes there, the
 * crowdchat observer and watch-progress tracking follow the new item. Every coroutine runs in
 * viewModelScope, and each restartable job is cancelled before it is replaced. Internal members
 * are shared with helper functions that receive this view model, such as toggleCrowdChatLike.
 */
package com.ralvonex.ballylive.feature.presentation.player

import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralvonex.ballylive.core.analytics.AnalyticsTracker
import com.ralvonex.ballylive.core.analytics.event.BoxTeamSelected
import com.ralvonex.ballylive.core.analytics.event.ChannelSelected
import com.ralvonex.ballylive.core.analytics.event.CrowdChatQrCodeViewed
import com.ralvonex.ballylive.core.analytics.event.CrowdChatViewed
import com.ralvonex.ballylive.core.analytics.event.IxleLorClose
import com.ralvonex.ballylive.core.analytics.event.IxleLorIconViewed
import com.ralvonex.ballylive.core.analytics.event.IxleLorLoadError
import com.ralvonex.ballylive.core.analytics.event.IxleLorOpen
import com.ralvonex.ballylive.core.analytics.event.FavoritePlayerAdded
import com.ralvonex.ballylive.core.analytics.event.FavoritePlayerRemoved
import com.ralvonex.ballylive.core.analytics.event.FavoriteTeamsViewed
import com.ralvonex.ballylive.core.analytics.event.VideoPlayerLaunched
import com.ralvonex.ballylive.feature.data.mapper.ChannelMappers
import com.ralvonex.ballylive.feature.data.mapper.ProgramMappers
import com.ralvonex.ballylive.feature.data.network.ApiService
import com.ralvonex.ballylive.feature.data.websocket.ViewerCountWebSocketManager
import com.ralvonex.ballylive.feature.domain.favorites.FavoriteCountDeltaBroadcaster
import com.ralvonex.ballylive.feature.domain.model.AuthState
import com.ralvonex.ballylive.feature.domain.model.ChatMessage
import com.ralvonex.ballylive.feature.domain.model.ContentItem
import com.ralvonex.ballylive.feature.domain.model.FavoriteCountDelta
import com.ralvonex.ballylive.feature.domain.model.HomeSection
import com.ralvonex.ballylive.feature.domain.model.SectionPaginationState
import com.ralvonex.ballylive.feature.domain.model.Team
import com.ralvonex.ballylive.feature.domain.model.isWatchable
import com.ralvonex.ballylive.feature.domain.repository.AuthRepository
import com.ralvonex.ballylive.feature.domain.repository.ChatRepository
import com.ralvonex.ballylive.feature.domain.repository.HomeRepository
import com.ralvonex.ballylive.feature.domain.repository.QrCodeTarget
import com.ralvonex.ballylive.feature.domain.usecase.GetFavoritesDataUseCase
import com.ralvonex.ballylive.feature.domain.usecase.GetNextMilbContentUseCase
import com.ralvonex.ballylive.feature.domain.usecase.GetPublicPlayersDataUseCase
import com.ralvonex.ballylive.feature.domain.usecase.GetQrCodeUseCase
import com.ralvonex.ballylive.feature.domain.usecase.GetWatchProgressUseCase
import com.ralvonex.ballylive.feature.domain.usecase.LoadMoreHomeSectionUseCase
import com.ralvonex.ballylive.feature.domain.usecase.ObserveCurrentProgramUseCase
import com.ralvonex.ballylive.feature.domain.usecase.ToggleFavoritePlayerUseCase
import com.ralvonex.ballylive.feature.domain.usecase.ToggleFavoriteTeamUseCase
import com.ralvonex.ballylive.feature.ixlelor.IxleLorController
import com.ralvonex.ballylive.feature.presentation.favorites.FavoritesModalAction
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Hilt-injected view model for the player screen. Several collaborators are internal rather than
 * private so that helper functions outside the class, which receive this instance, can read them
 * and write the backing flows directly.
 */
@HiltViewModel
class PlayerViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    internal val store: ContentItemStore,
    private val api: ApiService,
    val authRepository: AuthRepository,
    private val getFavoritesData: GetFavoritesDataUseCase,
    private val getPublicPlayersData: GetPublicPlayersDataUseCase,
    internal val toggleFavoriteTeam: ToggleFavoriteTeamUseCase,
    internal val toggleFavoritePlayer: ToggleFavoritePlayerUseCase,
    internal val analyticsTracker: AnalyticsTracker,
    private val getQrCode: GetQrCodeUseCase,
    // MiLB handoff: Observes the channel's current program for auto-transitions
    private val observeCurrentProgram: ObserveCurrentProgramUseCase,
    // MiLB handoff: Resolves what to play next when current content ends
    private val getNextMilbContent: GetNextMilbContentUseCase,
    private val viewerCountWs: ViewerCountWebSocketManager,
    // Publishes favorite counter deltas for the linked program
    internal val favoriteCountDeltas: FavoriteCountDeltaBroadcaster,
    // Watch progress tracking for the playing item
    val watchProgressTracker: WatchProgressTracker,
    private val getWatchProgress: GetWatchProgressUseCase,
    internal val chatRepository: ChatRepository,
    // In-player carousel: browsing sections and per-section pagination
    private val homeRepository: HomeRepository,
    private val loadMoreHomeSectionUseCase: LoadMoreHomeSectionUseCase,
    ixleLorController: IxleLorController,
) : ViewModel() {

    /**
     * Exposed unchanged from the injected IxleLorController; this class only passes it through to
     * the UI.
     */
    val ixleLorUiReady = ixleLorController.uiReady

    /**
     * Navigation argument from SavedStateHandle, defaulting to an empty string when absent. It
     * stays fixed for the life of the view model even after a MiLB transition changes the playing
     * item, so every store lookup by programId still resolves to the item the screen was opened
     * with.
     */
    internal val programId: String = savedStateHandle["programId"] ?: ""

    /**
     * init replaces Loading with Ready or Error before the constructor returns, so collectors
     * attached after construction start from one of those two states.
     */
    internal val _state = MutableStateFlow<PlayerUiState>(PlayerUiState.Loading)
    val state: StateFlow<PlayerUiState> = _state

    // MiLB handoff: Current playing item (may change during transitions)
    internal val _currentPlayingItem = MutableStateFlow<ContentItem?>(store.get(programId))
    /**
     * Seeded with the same store lookup that init performs. It is the only value that changes when
     * playback moves to another item, and the program monitor guard and the crowdchat observer
     * both key off it.
     */
    val currentPlayingItem: StateFlow<ContentItem?> = _currentPlayingItem.asStateFlow()

    // MiLB handoff: transition state (Idle when no transition is active)
    private val _milbTransitionState = MutableStateFlow<MilbTransitionState>(MilbTransitionState.Idle)
    val milbTransitionState: StateFlow<MilbTransitionState> = _milbTransitionState.asStateFlow()

    // Job reference for cancellation
    private var milbTransitionJob: Job? = null
    /**
     * Both jobs are cancelled before they are relaunched, so at most one program monitor and one
     * MiLB transition run at a time.
     */
    private var programMonitorJob: Job? = null

    /**
     * A Compose snapshot list, so the UI recomposes when loadChannels clears and refills it;
     * channels is the read-only view of the same list.
     */
    internal val _channels = mutableStateListOf<ContentItem>()
    val channels: List<ContentItem> = _channels

    // In-player channel carousel sections (in-memory only; refetch when stale / after auth change)
    private var browsingLoadJob: Job? = null
    /**
     * Taken from SystemClock.elapsedRealtime, which is monotonic and unaffected by wall-clock
     * changes. It stays null until the first successful load, and the one-minute freshness check
     * compares against it.
     */
    private var lastBrowsingLoadElapsedMs: Long? = null

    /**
     * Holds the carousel sections together with each section's SectionPaginationState. Pagination
     * flags are written through updateBrowsingPagination or in the same update as new items, so
     * the isLoadingMore guard and the item list stay consistent.
     */
    internal val _browsingSections = MutableStateFlow<List<HomeSection>>(emptyList())
    val browsingSections: StateFlow<List<HomeSection>> = _browsingSections.asStateFlow()

    internal val _favoritesState = MutableStateFlow<FavoritesUiState>(FavoritesUiState.Idle)
    val favoritesState: StateFlow<FavoritesUiState> = _favoritesState.asStateFlow()

    /**
     * Created with the default SharedFlow settings (no replay, no buffer), so an event emitted
     * while nothing is collecting is dropped rather than delivered later.
     */
    private val _uiEvent = MutableSharedFlow<PlayerUiEvent>()
    val uiEvent: SharedFlow<PlayerUiEvent> = _uiEvent.asSharedFlow()

    // Whether the user is signed in, shared eagerly so it is available immediately.
    val isLoggedIn: StateFlow<Boolean> = authRepository.authState
        .map { it is AuthState.Authenticated }
        .stateIn(viewModelScope, SharingStarted.Eagerly, initialValue = false)

    // QR Code state for the crowdchat overlay.
    private val _qrCodeState = MutableStateFlow<QrCodeUiState>(QrCodeUiState.Idle)
    val qrCodeState: StateFlow<QrCodeUiState> = _qrCodeState.asStateFlow()
    /**
     * Cache key of the QR target last requested. It lets loadQrCode skip a refetch for the same
     * target once a code is shown.
     */
    private var lastQrCodeKey: String? = null

    // In-player crowdchat state for the current program.
    internal val _crowdChatState = MutableStateFlow<CrowdChatUiState>(CrowdChatUiState.Idle)
    val crowdChatState: StateFlow<CrowdChatUiState> = _crowdChatState.asStateFlow()

    /**
     * The order matters. The crowdchat observer starts first and runs even when the item is
     * missing, while all the other collectors start only after a Ready state is set.
     */
    init {
        observeCrowdChatUpdates()
        // Read the ContentItem from the store keyed by programId (zero IO).
        val item = store.get(programId)
        // A missing item puts the screen into Error, and nothing else is started, so no favorites,
        // QR code or program monitor exist for that view model.
        if (item == null) {
            _state.value = PlayerUiState.Error("ContentItem not found. Open Player from a list first.")
        } else {
            _state.value = PlayerUiState.Ready(item)
            loadQrCode(item)
            // MiLB handoff: Start observing the channel program for auto-transitions
            startProgramMonitor(item)
            // In-player favorites count updates (WebSocket push)
            observeViewerCountUpdates()
            // Favorite counter deltas
            observeFavoriteCountDeltas()
            // Refresh in-player channel trays when auth changes after first pull
            observeBrowsingAuthChanges()
            // Watch progress: start tracking for this content.
            watchProgressTracker.startTracking(item.id, item)
            // Load favorites for the current auth state and reload on every auth change.
            viewModelScope.launch {
                // distinctUntilChanged skips repeated equal auth states, so favorites reload only
                // on a real change.
                authRepository.authState
                    .distinctUntilChanged()
                    .collect { auth ->
                        val globalId = (auth as? AuthState.Authenticated)?.globalId
                        // Branches are checked in order. For example, an authenticated user with a
                        // globalId loads personal favorites. A signed-out user on a game with both
                        // team ids loads public player data. A signed-out user on content lacking
                        // a team id shows NotLoggedIn.
                        when {
                            globalId != null -> loadFavorites(globalId, item)
                            item.homeTeamId != null && item.awayTeamId != null -> loadPublicFavorites(item)
                            else -> _favoritesState.value = FavoritesUiState.NotLoggedIn
                        }
                    }
            }
        }
    }

    /**
     * Switches the player to [item], keeps the [store] in sync, restarts the program
     * monitor and starts watch progress tracking for the new item.
     */
    fun updateCurrentPlayingItem(item: ContentItem) {
        // Setting this flow first means the crowdchat observer and the program monitor's id guard
        // already see the new item by the time the monitor restarts.
        _currentPlayingItem.value = item
        // Keeps the store holding the item now on screen, so later store reads by that item's key
        // return the switched-to item.
        store.put(item)
        startProgramMonitor(item)
        // Watch progress: start tracking for the new content.
        watchProgressTracker.startTracking(item.id, item)
    }

    /**
     * Monitors the channel's current airing program during playback and starts the
     * MiLB resolution when a MiLB program comes on.
     */
    private fun startProgramMonitor(item: ContentItem) {
        // Cancels the previous monitor before checking the uuid, so switching to an item without a
        // channel uuid leaves no monitor running at all.
        programMonitorJob?.cancel()
        val channelUuid = item.uuid ?: return

        programMonitorJob = viewModelScope.launch {
            observeCurrentProgram(channelUuid, item)
                .collect { newProgram ->
                    // Ignore events for an item that is no longer playing.
                    if (_currentPlayingItem.value?.id != item.id) return@collect
                    // Only programs with a MiLB level start a transition; any other new program is
                    // ignored.
                    if (newProgram.milbLevel != null) {
                        resolveNextMilbContent(newProgram)
                    }
                }
        }
    }

    /**
     * Resolves what MiLB content to play next and starts the countdown to it.
     * Updates [milbTransitionState] while resolving.
     */
    fun resolveNextMilbContent(currentItem: ContentItem) {
        // A new resolution replaces any countdown already in progress, so only the latest program
        // change can switch playback.
        milbTransitionJob?.cancel()
        milbTransitionJob = viewModelScope.launch {
            _milbTransitionState.value = MilbTransitionState.Resolving

            // The use case decides between a MiLB game, a default channel fallback or an error.
            // Only the first two lead to a countdown, and isDefaultChannel records which one it
            // was for the UI.
            val result = getNextMilbContent(currentItem)
            when (result) {
                is GetNextMilbContentUseCase.Result.MilbGame -> {
                    startCountdown(result.item, isDefaultChannel = false)
                }
                is GetNextMilbContentUseCase.Result.DefaultChannel -> {
                    startCountdown(result.item, isDefaultChannel = true)
                }
                is GetNextMilbContentUseCase.Result.Error -> {
                    // On error the state returns to Idle and the current item keeps playing.
                    Log.e("PlayerViewModel", "MiLB transition failed: ${result.message}")
                    _milbTransitionState.value = MilbTransitionState.Idle
                }
            }
        }
    }

    /**
     * Counts down 5 seconds, then transitions to the next content.
     */
    private suspend fun startCountdown(nextItem: ContentItem, isDefaultChannel: Boolean) {
        // Emits Countdown with remainingSeconds 5, 4, 3, 2, 1, each held for one second, so the
        // switch happens about five seconds after resolution.
        val totalSeconds = 5
        for (remaining in totalSeconds downTo 1) {
            _milbTransitionState.value = MilbTransitionState.Countdown(
                nextItem = nextItem,
                remainingSeconds = remaining,
                totalSeconds = totalSeconds,
                isDefaultChannel = isDefaultChannel,
            )
            // This delay is where cancellation takes effect. cancelMilbTransition or a new
            // resolution stops the loop here, and the switch below never runs.
            delay(1000)
        }

        // Countdown finished — complete transition.
        // Report the ending item as finished before switching to the next one.
        _milbTransitionState.value = MilbTransitionState.Idle
        val endingItem = _currentPlayingItem.value
        if (endingItem != null) {
            watchProgressTracker.reportFinished(endingItem.id)
        }
        // This also restarts the program monitor for nextItem, so the handoff can chain from one
        // program to the next.
        updateCurrentPlayingItem(nextItem)
    }

    /**
     * Cancels an active MiLB transition and returns to the idle state.
     */
    fun cancelMilbTransition() {
        // Cancelling stops the countdown at its next delay. The state is reset here because a
        // cancelled job does not reach its own Idle assignment.
        milbTransitionJob?.cancel()
        milbTransitionJob = null
        _milbTransitionState.value = MilbTransitionState.Idle
    }

    /**
     * Fetches the current resume offset for the given programId from watch progress.
     * Returns null if no progress is saved or the call fails.
     */
    suspend fun fetchResumeOffset(programId: String): Int? {
        // runCatching turns any thrown failure from the use case into null, so callers only need
        // to tell a saved offset apart from its absence.
        return runCatching {
            getWatchProgress(programId)
        }.getOrNull()
    }

    /**
     * Collects WebSocket viewer count updates and applies them to the favorites state.
     */
    private fun observeViewerCountUpdates() {
        viewModelScope.launch {
            // Each emission is a map keyed by id. applyViewerCountUpdates receives the whole map
            // every time, not just the entries that changed.
            viewerCountWs.viewerCountById.collect { byId ->
                applyViewerCountUpdates(byId)
            }
        }
    }

    /**
     * Reloads in-player channel browsing sections when auth changes (no refetch on every resume).
     */
    private fun observeBrowsingAuthChanges() {
        // drop(1) skips the auth state already current when collection starts, so only later
        // sign-in or sign-out events reload trays.
        viewModelScope.launch {
            authRepository.authState
                .distinctUntilChanged()
                .drop(1)
                .collect {
                    // Only refresh trays that have already been loaded once
                    if (_browsingSections.value.isNotEmpty()) {
                        loadBrowsingSections(force = true)
                    }
                }
        }
    }

    // -----------------------------------------------------------------
    // In-player carousel (home sections) with per-section pagination
    // -----------------------------------------------------------------

    companion object {
        /**
         * Page size used when a section's pagination state carries no limit of its own.
         */
        private const val DEFAULT_PAGE_SIZE = 15
        /**
         * How many items from the end of a section focus must reach to trigger a load. For
         * example, with 20 items the load starts at index 15.
         */
        private const val LOAD_MORE_THRESHOLD = 5
        /** Max consecutive empty pages followed before aborting. */
        private const val FOR_YOU_EMPTY_PAGE_RETRY_LIMIT = 3
    }

    /**
     * Only reload in-player trays when we have no sections or data is older than one minute.
     */
    fun ensureBrowsingSectionsFresh() {
        // Non-forced, so an active load is left running, and a completed load less than a minute
        // old is reused.
        loadBrowsingSections(force = false)
    }

    /**
     * Loads the in-player browsing sections.
     *
     * @param force When true, ignores the freshness check and cancels any in-flight load.
     */
    fun loadBrowsingSections(force: Boolean = true) {
        // With force, an in-flight load is cancelled and replaced. Without force, an active load
        // wins and this call does nothing.
        if (browsingLoadJob?.isActive == true) {
            if (force) {
                browsingLoadJob?.cancel()
            } else {
                return
            }
        }

        // The freshness check runs inside the new job, so even a call that ends up skipping still
        // replaces browsingLoadJob.
        browsingLoadJob = viewModelScope.launch {
            // All three conditions must hold to skip. For example, non-empty sections loaded 30
            // 000 ms ago are kept, while the same sections loaded 61 000 ms ago, or an empty list,
            // are refetched.
            val shouldSkip = !force &&
                _browsingSections.value.isNotEmpty() &&
                lastBrowsingLoadElapsedMs?.let { last ->
                    SystemClock.elapsedRealtime() - last < 60_000L
                } == true
            if (shouldSkip) return@launch

            try {
                val sections = homeRepository.getInPlayerBrowsingSections()
                // The timestamp is recorded only after a successful fetch, so a failed load does
                // not count as fresh.
                lastBrowsingLoadElapsedMs = SystemClock.elapsedRealtime()
                _browsingSections.value = sections
            } catch (e: CancellationException) {
                // Rethrown so cancellation by a forced reload still ends this coroutine; the catch
                // below would otherwise swallow it.
                throw e
            } catch (e: Throwable) {
                // Other failures keep the previously loaded sections and timestamp.
                Log.e("PlayerViewModel", "Failed to load in-player browsing trays", e)
            }
        }
    }

    /**
     * Checks whether the user has scrolled within [LOAD_MORE_THRESHOLD] items of the end
     * of a section and, if so, kicks off a paginated load.
     */
    fun onBrowsingItemFocused(sectionId: String, itemIndex: Int) {
        checkAndLoadMore(sectionId, itemIndex)
    }

    private fun checkAndLoadMore(sectionId: String, currentIndex: Int) {
        // Unknown sections, sections without pagination, exhausted or already-loading sections,
        // and sections with no cursor are all ignored.
        val section = _browsingSections.value.find { it.id == sectionId } ?: return
        val paging = section.paginationState ?: return
        if (!paging.hasMore || paging.isLoadingMore) return
        if (paging.nextCursor == null) return

        // With fewer than LOAD_MORE_THRESHOLD items the threshold is negative, so focusing any
        // item triggers a load.
        val threshold = section.items.size - LOAD_MORE_THRESHOLD
        if (currentIndex >= threshold) {
            loadMore(sectionId)
        }
    }

    /**
     * Appends the next page for [sectionId] to [_browsingSections], updating pagination state.
     * The section is marked as loading before fetching to prevent double-loads.
     */
    private fun loadMore(sectionId: String) {
        // The section is re-read here rather than taken from the caller, so the cursor used is the
        // one in the latest state.
        val section = _browsingSections.value.find { it.id == sectionId } ?: return
        val paging = section.paginationState ?: return
        val cursor = paging.nextCursor ?: return

        // Set loading immediately to guard against re-entrant calls
        updateBrowsingPagination(sectionId) {
            it.copy(isLoadingMore = true)
        }

        // The loading flag has already been set synchronously above, so a second focus event
        // arriving before this coroutine runs sees isLoadingMore and stops in checkAndLoadMore.
        viewModelScope.launch {
            try {
                // Sections whose id starts with "for_you" keep only watchable items, so a page can
                // come back empty after filtering even when the server returned items.
                appendLoadMorePages(
                    sectionId = sectionId,
                    componentType = paging.componentType,
                    apiType = paging.apiType,
                    startCursor = cursor,
                    limit = paging.limit ?: DEFAULT_PAGE_SIZE,
                    filterWatchable = sectionId.startsWith("for_you"),
                    emptyPageRetriesLeft = FOR_YOU_EMPTY_PAGE_RETRY_LIMIT,
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown; any other failure only clears the loading flag and
                // keeps the cursor, so a later focus can retry the same page.
                throw e
            } catch (e: Throwable) {
                // This clears only isLoadingMore, which leaves hasMore and nextCursor as they were
                // before the failed fetch.
                updateBrowsingPagination(sectionId) {
                    it.copy(isLoadingMore = false)
                }
            }
        }
    }

    /**
     * Fetches [startCursor] and, when [filterWatchable] yields no items but more pages remain,
     * follows the next cursor until visible items appear, pagination ends, or the retries run out.
     * Each wire page is applied in a single state update to avoid duplicate pagination writes.
     */
    private suspend fun appendLoadMorePages(
        sectionId: String,
        componentType: String,
        apiType: String,
        startCursor: String,
        limit: Int,
        filterWatchable: Boolean,
        emptyPageRetriesLeft: Int,
    ) {
        // Follows cursors page by page. A page with visible items ends the loop through the return
        // below.
        var cursor: String? = startCursor
        // Counts extra pages after the first. With the limit of 3 and every page empty, the loop
        // fetches the start page and three more, and the fourth empty page is written as the final
        // pagination state.
        var retriesLeft = emptyPageRetriesLeft
        while (cursor != null) {
            val page = loadMoreHomeSectionUseCase(componentType, apiType, cursor, limit)
            // Filtering applies only to the appended items; the page's cursor and hasMore are used
            // unfiltered either way.
            val newItems = if (filterWatchable) {
                page.items.filter { it.isWatchable() }
            } else {
                page.items
            }
            // New items and the updated cursor, hasMore and loading flag go into one atomic
            // update, so the UI never sees items without matching pagination.
            if (newItems.isNotEmpty()) {
                _browsingSections.update { current ->
                    current.map { s ->
                        if (s.id != sectionId) return@map s
                        s.copy(
                            items = s.items + newItems,
                            paginationState = s.paginationState?.copy(
                                nextCursor = page.nextCursor,
                                hasMore = page.hasMore,
                                isLoadingMore = false,
                            ),
                        )
                    }
                }
                return
            }
            // Stops when the server has no more pages, gives no cursor, or the retry budget is
            // spent. The server's final cursor and hasMore are stored, so an exhausted section is
            // not asked again.
            if (!page.hasMore || page.nextCursor == null || retriesLeft <= 0) {
                updateBrowsingPagination(sectionId) {
                    it.copy(
                        nextCursor = page.nextCursor,
                        hasMore = page.hasMore,
                        isLoadingMore = false,
                    )
                }
                return
            }
            // An empty page with more to come moves on to the next cursor and uses up one retry.
            cursor = page.nextCursor
            retriesLeft--
        }
        // Reached only if the loop condition fails before any page is fetched; it clears the
        // loading flag.
        updateBrowsingPagination(sectionId) {
            it.copy(isLoadingMore = false)
        }
    }

    /**
     * Atomically applies [transform] to the [SectionPaginationState] of the section
     * identified by [sectionId]; sections without pagination state are left unchanged.
     */
    private fun updateBrowsingPagination(
        sectionId: String,
        transform: (SectionPaginationState) -> SectionPaginationState,
    ) {
        // update retries the transform on concurrent writes, so two coroutines changing different
        // sections cannot lose each other's changes.
        _browsingSections.update { current ->
            current.map { section ->
                if (section.id != sectionId) return@map section
                // Sections without pagination state pass through untouched, so transform is never
                // called with null.
                val pagination = section.paginationState ?: return@map section
                section.copy(paginationState = transform(pagination))
            }
        }
    }

    /**
     * Subscribes to [FavoriteCountDeltaBroadcaster] and applies each counter delta.
     */
    private fun observeFavoriteCountDeltas() {
        viewModelScope.launch {
            // Every published delta reaches applyFavoriteCountDelta, including deltas this view
            // model publishes itself after bulk follow changes.
            favoriteCountDeltas.deltas.collect { event ->
                applyFavoriteCountDelta(event)
            }
        }
    }

    /**
     * Follows the playing item and the auth state; [collectLatest] cancels the previous
     * chat work when the crowdchat target changes.
     */
    private fun observeCrowdChatUpdates() {
        viewModelScope.launch {
            // Both inputs are deduplicated, so the target is rebuilt only when the chat-relevant
            // snapshot of the playing item or the auth state actually changes.
            combine(
                _currentPlayingItem
                    .map(::crowdChatItemSnapshotOrNull)
                    .distinctUntilChanged(),
                authRepository.authState.distinctUntilChanged(),
                ::buildCrowdChatTarget,
            ).collectLatest { target ->
                if (target == null) return@collectLatest

                // Runs under collectLatest, so a new target arriving while this lookup is pending
                // cancels it.
                val chatId = resolveCrowdChatId(target)
                // Earlier messages carry over only when the new target resolves to a non-blank
                // chat id. A blank id clears the list, and pending like markers are always reset.
                val previous = _crowdChatState.value as? CrowdChatUiState.Success
                _crowdChatState.value = CrowdChatUiState.Success(
                    messages = if (chatId.isNotBlank()) previous?.messages.orEmpty() else emptyList(),
                    likeActionInProgressTimetokens = emptySet(),
                )

                // A blank chat id leaves the state as an empty Success without subscribing to live
                // messages.
                if (chatId.isNotBlank()) {
                    observeLiveMessages(chatId)
                }
            }
        }
    }

    /**
     * Resolves the chat id in order: an explicit chat id on the target, then the current airing
     * program for a channel, then a fetch of the program itself. A blank program id or any failure
     * yields an empty string.
     */
    internal suspend fun resolveCrowdChatId(target: CrowdChatTarget): String {
        // A non-blank chat id already on the target is used as is, without any network call.
        target.chatId.takeIf { it.isNotBlank() }?.let { return it }
        if (target.programId.isBlank()) return ""

        return try {
            // Channels look up whatever program is airing on the channel uuid now. A blank uuid or
            // a missing program gives an empty string.
            if (target.isChannel) {
                target.channelUuid
                    .takeIf { it.isNotBlank() }
                    ?.let { uuid -> homeRepository.getCurrentAiringProgram(uuid)?.chatId?.trim().orEmpty() }
                    .orEmpty()
            } else {
                // Non-channel content fetches its program with a fixed platform argument and takes
                // the mapped item's trimmed chat id.
                ProgramMappers.toContentItem(api.getProgram(target.programId, "amazon_firetv"))
                    .chatId
                    ?.trim()
                    .orEmpty()
            }
        } catch (e: CancellationException) {
            // Cancellation from collectLatest is rethrown so the superseded lookup stops instead
            // of being logged as a failure.
            throw e
        } catch (e: Exception) {
            // Failures resolve to an empty id, which the observer treats as having no chat.
            Log.e("PlayerViewModel", "Failed to resolve crowd chat id", e)
            ""
        }
    }

    /**
     * Toggles the current user's like on [message]. The in-flight timetoken set blocks
     * repeated toggles of the same message until the request finishes.
     */
    fun onCrowdChatLikeToggle(message: ChatMessage) {
        // Likes are ignored unless crowdchat is in Success, since the in-flight set exists only
        // there.
        val current = (_crowdChatState.value as? CrowdChatUiState.Success) ?: return
        if (message.timetoken in current.likeActionInProgressTimetokens) return

        // The marker is set before launching, so a second tap on the same message is rejected even
        // before the coroutine starts.
        setCrowdChatLikeInProgress(message.timetoken, true)
        viewModelScope.launch {
            // The work runs in a helper that receives this view model; setCrowdChatLikeInProgress
            // with false is the call that releases the marker.
            toggleCrowdChatLike(message = message, vm = this@PlayerViewModel)
        }
    }

    internal fun setCrowdChatLikeInProgress(messageTimetoken: Long, isInProgress: Boolean) {
        // Does nothing outside Success. Because the markers are a set, adding a timetoken twice or
        // removing one that is absent leaves it unchanged.
        _crowdChatState.update { state ->
            if (state !is CrowdChatUiState.Success) {
                state
            } else {
                state.copy(
                    likeActionInProgressTimetokens = if (isInProgress) {
                        state.likeActionInProgressTimetokens + messageTimetoken
                    } else {
                        state.likeActionInProgressTimetokens - messageTimetoken
                    },
                )
            }
        }
    }

    /**
     * Applies transform to every message whose timetoken matches; with no match the list is
     * rebuilt unchanged.
     */
    internal fun updateCrowdChatMessage(messageTimetoken: Long, transform: (ChatMessage) -> ChatMessage) {
        _crowdChatState.update { state ->
            if (state !is CrowdChatUiState.Success) {
                state
            } else {
                state.copy(
                    messages = state.messages.map { message ->
                        if (message.timetoken == messageTimetoken) transform(message) else message
                    },
                )
            }
        }
    }

    /**
     * Starts the channel fetch and, without waiting for it, a forced reload of the browsing
     * sections.
     */
    fun loadChannels() {
        viewModelScope.launch {
            try {
                // The list is cleared only after the fetch succeeds, so a failed request keeps the
                // channels already shown.
                val response = api.getChannels()
                // Channels without playback data are dropped, so only playable channels are
                // listed.
                val contentItems = response.data
                    .mapNotNull { dto ->
                        if (dto.playback != null) ChannelMappers.toContentItem(dto) else null
                    }

                _channels.clear()
                _channels.addAll(contentItems)
            } catch (_: Exception) {
                // Channel loading failures are ignored.
            }
        }
        // Uses the default force = true, so opening channels always refetches trays and cancels
        // any load in flight.
        loadBrowsingSections()
    }

    /**
     * Loads follow state for the game's two teams and their players for a signed-in user. Content
     * without both team ids returns immediately and leaves the favorites state untouched.
     */
    internal fun loadFavorites(globalId: String, contentItem: ContentItem) {
        val homeTeamId = contentItem.homeTeamId ?: return
        val awayTeamId = contentItem.awayTeamId ?: return
        val homeTeamIdStr = homeTeamId.toString()
        val awayTeamIdStr = awayTeamId.toString()

        viewModelScope.launch {
            _favoritesState.value = FavoritesUiState.Loading
            try {
                // The use case takes numeric team ids, while Team stores them as strings; the
                // later toggle handlers match on those strings.
                val result = getFavoritesData(globalId, homeTeamId, awayTeamId)
                // The team list is always home then away. A missing short name falls back to
                // "Home" or "Away", and the follow flag is membership in the returned favorite
                // team ids.
                val teams = listOf(
                    Team(
                        id = homeTeamIdStr,
                        name = contentItem.homeTeamShortName ?: "Home",
                        logoUrl = contentItem.homeTeamLogoUrl,
                        isFollowed = homeTeamId in result.favoriteTeamIds,
                    ),
                    Team(
                        id = awayTeamIdStr,
                        name = contentItem.awayTeamShortName ?: "Away",
                        logoUrl = contentItem.awayTeamLogoUrl,
                        isFollowed = awayTeamId in result.favoriteTeamIds,
                    ),
                )
                _favoritesState.value = FavoritesUiState.Success(
                    teams = teams,
                    playersByTeam = result.playersByTeam,
                )
            } catch (e: Exception) {
                // The error message falls back to a fixed text when the exception has none, and
                // Retry can restart the load from that state.
                Log.e("PlayerViewModel", "Failed to load favorites", e)
                _favoritesState.value = FavoritesUiState.Error(
                    e.message ?: "Failed to load favorites",
                )
            }
        }
    }

    /**
     * The signed-out counterpart of loadFavorites. It shows player data with every team marked
     * unfollowed, and it also needs both team ids.
     */
    internal fun loadPublicFavorites(contentItem: ContentItem) {
        val homeTeamId = contentItem.homeTeamId ?: return
        val awayTeamId = contentItem.awayTeamId ?: return
        val homeTeamIdStr = homeTeamId.toString()
        val awayTeamIdStr = awayTeamId.toString()

        viewModelScope.launch {
            _favoritesState.value = FavoritesUiState.Loading
            try {
                val playersByTeam = getPublicPlayersData(homeTeamId, awayTeamId)
                val teams = listOf(
                    Team(
                        id = homeTeamIdStr,
                        name = contentItem.homeTeamShortName ?: "Home",
                        logoUrl = contentItem.homeTeamLogoUrl,
                        isFollowed = false,
                    ),
                    Team(
                        id = awayTeamIdStr,
                        name = contentItem.awayTeamShortName ?: "Away",
                        logoUrl = contentItem.awayTeamLogoUrl,
                        isFollowed = false,
                    ),
                )
                // NotLoggedInWithData lets the modal show players while actions that require
                // Success stay blocked.
                _favoritesState.value = FavoritesUiState.NotLoggedInWithData(
                    teams = teams,
                    playersByTeam = playersByTeam,
                )
            } catch (e: Exception) {
                Log.e("PlayerViewModel", "Failed to load public favorites", e)
                // On failure the modal falls back to plain NotLoggedIn rather than an error, so no
                // Retry state is shown.
                _favoritesState.value = FavoritesUiState.NotLoggedIn
            }
        }
    }

    fun onFavoritesModalOpened() {
        analyticsTracker.track(FavoriteTeamsViewed())
    }

    /**
     * Handled in two passes. Retry, Close, TeamFocused and SignIn work in any state, and the
     * follow actions below run only when favorites are in Success.
     */
    fun onFavoritesAction(action: FavoritesModalAction) {
        // First handle actions that don't require Success state
        when (action) {
            is FavoritesModalAction.Retry -> {
                retryLoadFavorites()
                return
            }
            is FavoritesModalAction.Close -> {
                // Nothing to do here
                return
            }
            is FavoritesModalAction.TeamFocused -> {
                analyticsTracker.track(BoxTeamSelected(teamName = action.teamName))
                return
            }
            is FavoritesModalAction.SignIn -> {
                // Emitted from a coroutine because emit suspends. With no collector attached, the
                // navigation event is lost.
                viewModelScope.launch {
                    _uiEvent.emit(PlayerUiEvent.NavigateToLogin)
                }
                return
            }
            else -> { /* Fall through to Success state handling */ }
        }

        // Guard: the remaining actions need the Success state
        val current = (_favoritesState.value as? FavoritesUiState.Success) ?: return

        // The captured Success snapshot is passed to each handler, which builds its optimistic and
        // final states from it.
        when (action) {
            is FavoritesModalAction.TeamFollowToggle -> handleTeamToggle(current, action.teamId)
            is FavoritesModalAction.PlayerFollowToggle -> handlePlayerToggle(current, action.playerId)
            is FavoritesModalAction.FollowAllPlayers -> handleFollowAllPlayers(current, action.teamId)
            is FavoritesModalAction.UnfollowAllPlayers -> handleUnfollowAllPlayers(current, action.teamId)
            else -> { /* Handled above */ }
        }
    }

    /**
     * Repeats init's auth branching for the Retry action, using the item stored under the route
     * programId rather than the playing item.
     */
    private fun retryLoadFavorites() {
        viewModelScope.launch {
            val item = store.get(programId) ?: return@launch
            // isLoggedIn is an eagerly shared StateFlow, so first returns its current value
            // without waiting.
            val loggedInNow = isLoggedIn.first()
            if (!loggedInNow) {
                if (item.homeTeamId != null && item.awayTeamId != null) {
                    loadPublicFavorites(item)
                } else {
                    _favoritesState.value = FavoritesUiState.NotLoggedIn
                }
                return@launch
            }
            // The current auth state is read again to get the globalId. An authenticated state
            // without a globalId ends the retry without changing the favorites state.
            val authState = authRepository.authState.first()
            val globalId = (authState as? AuthState.Authenticated)?.globalId ?: return@launch
            if (item.homeTeamId != null && item.awayTeamId != null) {
                loadFavorites(globalId, item)
            }
        }
    }

    /**
     * Program id for favorite counter deltas: the item's trimmed [ContentItem.saveProgramId]
     * when present (item from [store] for the route [programId], else the playing item),
     * otherwise the player route id.
     */
    internal fun linkedProgramIdForFavoriteDelta(): String {
        // The route item is preferred over the playing item, so after a MiLB transition deltas
        // stay linked to the program the screen was opened with as long as that item remains in
        // the store.
        val item = store.get(programId) ?: _currentPlayingItem.value
        // For example, a saveProgramId of " 98 " gives "98", while a null or blank value falls
        // through to the route programId.
        item?.saveProgramId?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        return programId
    }

    /**
     * Marks the team as pending, then lets toggleTeamFollow perform the change from the captured
     * snapshot and the team's previous follow state.
     */
    private fun handleTeamToggle(current: FavoritesUiState.Success, teamId: String) {
        val team = current.teams.find { it.id == teamId } ?: return
        val wasFollowed = team.isFollowed
        // The route item supplies the league level; when it is not in the store, the level passed
        // on is null.
        val item = store.get(programId)

        _favoritesState.value = current.copy(pendingTeamId = teamId)

        val milbLeagueLevel = item?.milbLevel

        viewModelScope.launch {
            toggleTeamFollow(wasFollowed, teamId, current, team, milbLeagueLevel)
        }
    }

    /**
     * Player ids are searched across all teams, and the first player with a matching id is used.
     */
    private fun handlePlayerToggle(current: FavoritesUiState.Success, playerId: String) {
        val player = current.playersByTeam.values.flatten().find { it.id == playerId } ?: return
        val wasFollowed = player.isFollowed

        // Only pendingPlayerId changes here; the follow flag itself is left to togglePlayerFollow.
        _favoritesState.value = current.copy(pendingPlayerId = playerId)

        viewModelScope.launch {
            togglePlayerFollow(wasFollowed, playerId, current)
        }
    }

    /**
     * Thin wrappers that only send analytics events and touch no view model state.
     */
    fun trackVideoPlayerLaunched(launchLocation: String) {
        analyticsTracker.track(VideoPlayerLaunched(launchLocation = launchLocation))
    }

    /**
     * The event's logo name and placement are taken from the channel's title and subtitle.
     */
    fun trackChannelSelected(channel: ContentItem) {
        analyticsTracker.track(
            ChannelSelected(
                channelId = channel.id,
                logoName = channel.title,
                placement = channel.subtitle,
            ),
        )
    }

    /**
     * A null item sends nothing. Missing ids and names become empty strings, and the screen
     * location and sport name are fixed values.
     */
    fun trackCrowdChatViewed(contentItem: ContentItem?) {
        val item = contentItem ?: return
        analyticsTracker.track(
            CrowdChatViewed(
                gameId = item.id,
                homeTeamId = item.homeTeamId?.toString().orEmpty(),
                homeTeamName = item.homeTeamShortName.orEmpty(),
                awayTeamName = item.awayTeamShortName.orEmpty(),
                awayTeamId = item.awayTeamId?.toString().orEmpty(),
                chatId = item.chatId.orEmpty(),
                screenLocation = "fullscreen",
                sportName = "milb",
            ),
        )
    }

    /**
     * CrowdChatQrCodeViewed is sent as an object with no fields, so this event carries no item
     * data.
     */
    fun trackCrowdChatQrCodeViewed() {
        analyticsTracker.track(CrowdChatQrCodeViewed)
    }

    /**
     * The IxleLor events share one payload: item id as game id, uuid as channel id and the numeric
     * gameId as air id, with empty strings for missing values.
     */
    fun trackIxleLorIconViewed(contentItem: ContentItem?) {
        val item = contentItem ?: return
        analyticsTracker.track(
            IxleLorIconViewed(
                gameId = item.id,
                channelId = item.uuid.orEmpty(),
                airId = item.gameId?.toString().orEmpty(),
            ),
        )
    }

    fun trackIxleLorOpen(contentItem: ContentItem?) {
        val item = contentItem ?: return
        analyticsTracker.track(
            IxleLorOpen(
                gameId = item.id,
                channelId = item.uuid.orEmpty(),
                airId = item.gameId?.toString().orEmpty(),
            ),
        )
    }

    fun trackIxleLorClose(contentItem: ContentItem?) {
        val item = contentItem ?: return
        analyticsTracker.track(
            IxleLorClose(
                gameId = item.id,
                channelId = item.uuid.orEmpty(),
                airId = item.gameId?.toString().orEmpty(),
            ),
        )
    }

    /**
     * Same payload as the other IxleLor events, plus the optional error text, which may be null.
     */
    fun trackIxleLorLoadError(contentItem: ContentItem?, error: String? = null) {
        val item = contentItem ?: return
        analyticsTracker.track(
            IxleLorLoadError(
                gameId = item.id,
                channelId = item.uuid.orEmpty(),
                airId = item.gameId?.toString().orEmpty(),
                error = error,
            ),
        )
    }

    // Skips the fetch when the QR target is unchanged and a code is already shown.
    private fun loadQrCode(contentItem: ContentItem?) {
        if (contentItem == null) return
        val target = contentItem.toQrCodeTarget()
        // The skip needs both a matching key and a Success state, so a target that failed or is
        // still loading is fetched again.
        if (target.cacheKey == lastQrCodeKey && _qrCodeState.value is QrCodeUiState.Success) return
        // The key is stored before the fetch finishes, which means a failed fetch still records
        // it.
        lastQrCodeKey = target.cacheKey

        viewModelScope.launch {
            // Loading is set inside the coroutine, and the outcome of getQrCode's Result decides
            // between Success with the bitmap and Error.
            _qrCodeState.value = QrCodeUiState.Loading
            getQrCode(target)
                .onSuccess { bitmap ->
                    _qrCodeState.value = QrCodeUiState.Success(bitmap)
                }
                .onFailure {
                    Log.e("PlayerViewModel", "Failed to load QR code", it)
                    _qrCodeState.value = QrCodeUiState.Error
                }
        }
    }

    // Channels and "linear" broadcasts target the trimmed channel name; other content
    // targets the program id, taken as the segment after the last underscore of [ContentItem.id].
    private fun ContentItem.toQrCodeTarget(): QrCodeTarget {
        // The broadcast type is compared ignoring case, so "Linear" and "LINEAR" also count as
        // live.
        val isLive = isChannel || broadcastType.equals("linear", ignoreCase = true)
        return if (!isLive) {
            // For example, an id of "game_4512" yields "4512"; an id without an underscore is used
            // whole.
            QrCodeTarget.Milb(id.substringAfterLast('_'))
        } else {
            QrCodeTarget.Linear(channelName.orEmpty().trim())
        }
    }

    /**
     * Resolves ad configuration for this [ContentItem] via the shared resolver in
     * [com.ralvonex.ballylive.feature.presentation.common].
     */
    fun resolveAdConfig(item: ContentItem): AdConfig =
        com.ralvonex.ballylive.feature.presentation.common.resolveAdConfig(item)

    /**
     * Follows every player of the team in one call and then marks them all followed locally. A
     * team id missing from playersByTeam returns without setting any pending state.
     */
    private fun handleFollowAllPlayers(current: FavoritesUiState.Success, teamId: String) {
        val teamPlayers = current.playersByTeam[teamId] ?: return
        // Players not yet followed are counted before the call, so the published delta counts only
        // new follows. For example, a team of 10 players with 3 already followed gives a delta of
        // 7.
        val playersToFollow = teamPlayers.filter { !it.isFollowed }
        // The request includes every player id of the team, including players already followed.
        val playerIds = teamPlayers.map { it.id }

        // pendingBulkTeamId marks the whole team busy while the request runs.
        _favoritesState.value = current.copy(pendingBulkTeamId = teamId)

        viewModelScope.launch {
            try {
                // If this throws, the catch below only clears the pending marker, so the follow
                // flags stay as they were.
                toggleFavoritePlayer.follow(playerIds)

                // The new map is built from the snapshot captured when the action started; only
                // the target team's players change.
                val updatedPlayersByTeam = current.playersByTeam.mapValues { (key, players) ->
                    if (key == teamId) players.map { it.copy(isFollowed = true) } else players
                }

                _favoritesState.value = current.copy(
                    pendingBulkTeamId = null,
                    playersByTeam = updatedPlayersByTeam,
                )

                // The delta is published after the local state is updated; this view model also
                // receives it through observeFavoriteCountDeltas.
                favoriteCountDeltas.publish(
                    FavoriteCountDelta.Players(
                        delta = playersToFollow.size,
                        playerTeamId = teamId,
                        linkedProgramId = linkedProgramIdForFavoriteDelta(),
                    ),
                )

                val teamName = current.teams.find { it.id == teamId }?.name ?: ""
                // An added event is sent for every player of the team, including ones already
                // followed, with an empty team name when the team is not in the list.
                teamPlayers.forEach { player ->
                    analyticsTracker.track(
                        FavoritePlayerAdded(
                            playerId = player.id,
                            playerName = player.name,
                            teamId = teamId,
                            teamName = teamName,
                            sourceScreen = "player_screen",
                            leagueLevel = player.leagueLevel,
                        ),
                    )
                }
            } catch (e: Exception) {
                Log.e("PlayerViewModel", "Failed to follow all players", e)
                // Failure clears the pending marker on the original snapshot and publishes no
                // delta.
                _favoritesState.value = current.copy(pendingBulkTeamId = null)
            }
        }
    }

    /**
     * Mirror of handleFollowAllPlayers that unfollows the team's players. The delta is negative
     * and counts only players that were followed.
     */
    private fun handleUnfollowAllPlayers(current: FavoritesUiState.Success, teamId: String) {
        val teamPlayers = current.playersByTeam[teamId] ?: return
        val followedPlayers = teamPlayers.filter { it.isFollowed }
        val playerIds = teamPlayers.map { it.id }

        // An empty player list returns before any pending state is set or a request is made.
        if (playerIds.isEmpty()) return

        _favoritesState.value = current.copy(pendingBulkTeamId = teamId)

        viewModelScope.launch {
            try {
                toggleFavoritePlayer.unfollowPlayers(playerIds)

                val updatedPlayersByTeam = current.playersByTeam.mapValues { (key, players) ->
                    if (key == teamId) players.map { it.copy(isFollowed = false) } else players
                }

                _favoritesState.value = current.copy(
                    pendingBulkTeamId = null,
                    playersByTeam = updatedPlayersByTeam,
                )

                // For example, a team of 10 with 3 followed publishes a delta of -3, even though
                // all 10 ids were sent.
                favoriteCountDeltas.publish(
                    FavoriteCountDelta.Players(
                        delta = -followedPlayers.size,
                        playerTeamId = teamId,
                        linkedProgramId = linkedProgramIdForFavoriteDelta(),
                    ),
                )

                val teamName = current.teams.find { it.id == teamId }?.name ?: ""
                // A removed event is sent for every player of the team, whether or not that player
                // had been followed.
                teamPlayers.forEach { player ->
                    analyticsTracker.track(
                        FavoritePlayerRemoved(
                            playerId = player.id,
                            playerName = player.name,
                            teamId = teamId,
                            teamName = teamName,
                            sourceScreen = "player_screen",
                            leagueLevel = player.leagueLevel,
                        ),
                    )
                }
            } catch (e: Exception) {
                Log.e("PlayerViewModel", "Failed to unfollow all players", e)
                // As with follow-all, a failure only clears the busy marker on the original
                // snapshot, and no delta or analytics are sent.
                _favoritesState.value = current.copy(pendingBulkTeamId = null)
            }
        }
    }

}
