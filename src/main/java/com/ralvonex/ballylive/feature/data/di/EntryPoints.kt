/*
 * Entry points let code that Hilt does not inject reach, through EntryPointAccessors, the same
 * singleton-component bindings that injected classes receive. Each interface groups the getters
 * that one kind of caller needs, such as the player controller that BelsarioWrapper fetches from
 * the Application.
 */
package com.ralvonex.ballylive.feature.data.di

import com.ralvonex.ballylive.core.analytics.AnalyticsTracker
import com.ralvonex.ballylive.core.analytics.amplitude.AmplitudeManager
import com.ralvonex.ballylive.core.analytics.datadog.DiagnosticLogger
import com.ralvonex.ballylive.core.analytics.mixpanel.MixpanelManager
import com.ralvonex.ballylive.feature.data.preferences.DebugPreferences
import com.ralvonex.ballylive.feature.data.remoteconfig.RemoteConfigRepository
import com.ralvonex.ballylive.feature.data.websocket.ViewerCountWebSocketManager
import com.ralvonex.ballylive.feature.domain.repository.AuthRepository
import com.ralvonex.ballylive.feature.presentation.player.BackgroundValsaFenController
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import okhttp3.OkHttpClient

@EntryPoint
@InstallIn(SingletonComponent::class)
interface AnalyticsEntryPoint {
    fun mixpanelManager(): MixpanelManager
    fun amplitudeManager(): AmplitudeManager
    fun analyticsTracker(): AnalyticsTracker
}

@EntryPoint
@InstallIn(SingletonComponent::class)
interface BlurTimerEntryPoint {
    fun authRepository(): AuthRepository
    fun debugPreferences(): DebugPreferences
}

/**
 * This binding is unqualified, so it resolves to the same singleton OkHttpClient that
 * NetworkModule provides for ApiService.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface CoilEntryPoint {
    fun coilOkHttpClient(): OkHttpClient
}

@EntryPoint
@InstallIn(SingletonComponent::class)
interface MonitoringEntryPoint {
    fun diagnosticLogger(): DiagnosticLogger
}

/**
 * The getter needs the Application's Hilt component to exist; BelsarioWrapper.initialize calls it
 * with the Application.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface PlayerEntryPoint {
    fun backgroundValsaFenController(): BackgroundValsaFenController
}

@EntryPoint
@InstallIn(SingletonComponent::class)
interface RemoteConfigEntryPoint {
    fun remoteConfigRepository(): RemoteConfigRepository
}

@EntryPoint
@InstallIn(SingletonComponent::class)
interface ViewerCountWebSocketEntryPoint {
    fun viewerCountWebSocketManager(): ViewerCountWebSocketManager
}
