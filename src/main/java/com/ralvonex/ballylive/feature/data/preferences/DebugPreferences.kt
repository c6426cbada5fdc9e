/*
 * Stores the developer setting for when the signed-out blur timer started in a private
 * SharedPreferences file. It mirrors that value in a StateFlow so collectors see each change, and
 * the flow is seeded from the stored value when the singleton is built.
 */
package com.ralvonex.ballylive.feature.data.preferences

import android.content.Context
import androidx.core.content.edit
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Developer settings kept across launches. */
@Singleton
class DebugPreferences @Inject constructor(@ApplicationContext context: Context) {
    private val prefs = context.getSharedPreferences("debug_preferences", Context.MODE_PRIVATE)
    private val _blurTimerStartMs = MutableStateFlow(prefs.getLong(KEY_BLUR_TIMER_START_MS, 0L))

    /** When the signed-out blur timer started (epoch ms); 0 when it has not. */
    val blurTimerStartMs: Flow<Long> = _blurTimerStartMs.asStateFlow()

    fun setBlurTimerStartMs(value: Long) {
        // commit = true writes to disk synchronously, so the value is already stored before
        // collectors of the flow see it.
        prefs.edit(commit = true) { putLong(KEY_BLUR_TIMER_START_MS, value) }
        _blurTimerStartMs.value = value
    }

    private companion object {
        const val KEY_BLUR_TIMER_START_MS = "blur_timer_start_ms"
    }
}
