/*
 * Supplies the analytics credential strings as singleton Hilt bindings under @Named qualifiers,
 * and binds AnalyticsTrackers as the app-wide AnalyticsTracker. Consumers must use the exact
 * qualifier names, for example MixpanelManager injecting "mixpanelProjectToken".
 */
package com.ralvonex.ballylive.core.analytics.di

import com.ralvonex.ballylive.core.analytics.AnalyticsTracker
import com.ralvonex.ballylive.core.analytics.AnalyticsTrackers
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Named
import javax.inject.Singleton

/**
 * Provides project credentials for the analytics services.
 */
@Module
@InstallIn(SingletonComponent::class)
object AnalyticsProviderModule {

    /**
     * MixpanelManager.initialize returns early when this value is blank or equals this exact
     * literal, leaving Mixpanel uncreated.
     */
    @Provides
    @Singleton
    @Named("mixpanelProjectToken")
    fun provideMixpanelProjectToken(): String = "YOUR_MIXPANEL_PROJECT_TOKEN"

    /**
     * AmplitudeManager.initialize() skips setup while the key still equals this placeholder.
     */
    @Provides
    @Singleton
    @Named("amplitudeApiKey")
    fun provideAmplitudeApiKey(): String = "YOUR_AMPLITUDE_API_KEY"

    @Provides
    @Singleton
    @Named("muxEnvKey")
    fun provideMuxEnvKey(): String = "YOUR_MUX_ENV_KEY"
}

@Module
@InstallIn(SingletonComponent::class)
abstract class AnalyticsTrackerModule {
    @Binds
    abstract fun bindAnalyticsTracker(trackers: AnalyticsTrackers): AnalyticsTracker
}
