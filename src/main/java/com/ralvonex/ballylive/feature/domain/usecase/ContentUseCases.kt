package com.ralvonex.ballylive.feature.domain.usecase

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.ralvonex.ballylive.feature.data.network.ApiService
import com.ralvonex.ballylive.feature.data.network.dto.WatchProgressDto
import com.ralvonex.ballylive.feature.domain.model.AuthState
import com.ralvonex.ballylive.feature.domain.model.ContentItem
import com.ralvonex.ballylive.feature.domain.model.LoadMoreResult
import com.ralvonex.ballylive.feature.domain.repository.AuthRepository
import com.ralvonex.ballylive.feature.domain.repository.HomeRepository
import com.ralvonex.ballylive.feature.domain.repository.QrCodeTarget
import com.ralvonex.ballylive.feature.domain.repository.UserProfileRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LoadMoreHomeSectionUseCase @Inject constructor(private val home: HomeRepository) {
    suspend operator fun invoke(componentType: String, apiType: String, cursor: String, limit: Int): LoadMoreResult =
        home.loadMoreSectionItems(componentType, apiType, cursor, limit)
}

/** The program on a channel, emitted each time another one starts airing. */
class ObserveCurrentProgramUseCase @Inject constructor(private val home: HomeRepository) {
    operator fun invoke(channelUuid: String, item: ContentItem): Flow<ContentItem> = flow {
        var airingId = item.id
        while (true) {
            home.getCurrentAiringProgram(channelUuid)?.takeIf { it.id != airingId }?.let {
                airingId = it.id
                emit(it)
            }
            delay(CHECK_INTERVAL_MS)
        }
    }

    private companion object {
        const val CHECK_INTERVAL_MS = 30_000L
    }
}

/**
 * A QR code of the link a phone opens to follow the target: the app's own deep link scheme, so
 * the phone's app opens the crowd chat of that program or channel.
 */
class GetQrCodeUseCase @Inject constructor() {
    suspend operator fun invoke(target: QrCodeTarget): Result<Bitmap> = runCatching {
        val link = when (target) {
            is QrCodeTarget.Milb -> "ballylive://crowdchat/milb/${target.programId}"
            is QrCodeTarget.Linear -> "ballylive://crowdchat/linear/${android.net.Uri.encode(target.channelName)}"
        }
        val matrix = QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, SIZE, SIZE)
        Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888).apply {
            for (x in 0 until SIZE) for (y in 0 until SIZE) setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        }
    }

    private companion object {
        const val SIZE = 256
    }
}

/** Where the signed-in user stopped watching, in seconds; null when signed out or never watched. */
class GetWatchProgressUseCase @Inject constructor(
    private val auth: AuthRepository,
    private val profiles: UserProfileRepository,
    private val api: ApiService,
) {
    suspend operator fun invoke(programId: String): Int? {
        if (auth.authStateNow() !is AuthState.Authenticated) return null
        return api.getWatchProgress(signedInUserId(auth, profiles), programId).offsetSeconds
    }
}

/** Records that the signed-in user watched a program, up to the offset when given; nothing when signed out. */
class ReportProgramWatchUseCase @Inject constructor(
    private val auth: AuthRepository,
    private val profiles: UserProfileRepository,
    private val api: ApiService,
) {
    suspend operator fun invoke(programId: String, offsetSeconds: Int? = null) {
        if (auth.authStateNow() !is AuthState.Authenticated) return
        api.reportWatchProgress(signedInUserId(auth, profiles), programId, WatchProgressDto(offsetSeconds))
    }
}

private suspend fun AuthRepository.authStateNow() = authState.first()

/** The program ids the signed-in user saved to For You, following sign-in and sign-out. */
@Singleton
class ObserveSavedProgramIdsUseCase @Inject constructor(
    auth: AuthRepository,
    profiles: UserProfileRepository,
    api: ApiService,
    scope: CoroutineScope,
) {
    private val saved = MutableStateFlow<Set<String>>(emptySet())

    /** Loads and edits take turns, so a load never overwrites a later edit. */
    private val turns = Mutex()

    init {
        scope.launch {
            auth.authState.collectLatest { state ->
                turns.withLock {
                    saved.value = (state as? AuthState.Authenticated)?.let {
                        runCatching { api.getSavedPrograms(profiles.userIdOf(it.globalId)).data.toSet() }.getOrDefault(emptySet())
                    } ?: emptySet()
                }
            }
        }
    }

    operator fun invoke(): StateFlow<Set<String>> = saved.asStateFlow()

    /** Runs an edit that yields the new saved ids and a result. */
    internal suspend fun <T> edit(change: suspend () -> Pair<Set<String>, T>): T =
        turns.withLock { change().also { saved.value = it.first } }.second
}

/** Saves the program to For You, or takes it out; whether it is saved now. */
class ToggleSavedProgramUseCase @Inject constructor(
    private val auth: AuthRepository,
    private val profiles: UserProfileRepository,
    private val api: ApiService,
    private val savedPrograms: ObserveSavedProgramIdsUseCase,
) {
    suspend operator fun invoke(programId: String): Result<Boolean> = runCatching {
        val userId = signedInUserId(auth, profiles)
        savedPrograms.edit {
            val current = api.getSavedPrograms(userId).data.toSet()
            val save = programId !in current
            val response = if (save) api.saveProgram(userId, programId) else api.unsaveProgram(userId, programId)
            if (!response.isSuccessful) throw retrofit2.HttpException(response)
            (if (save) current + programId else current - programId) to save
        }
    }
}
