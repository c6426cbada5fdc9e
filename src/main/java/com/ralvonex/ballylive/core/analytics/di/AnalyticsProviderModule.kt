package com.ralvonex.ballylive.core.analytics.di

import dagger.Module
import dagger.Provides
import javax.inject.Named
import javax.inject.Singleton

/**
 * Provides project credentials for the analytics services.
 */
@Module
object AnalyticsProviderModule {

    /**
     * MixpanelManager.initialize() checks for this exact string and skips setup while the token
     * still equals it.
     */
    @Provides
    @Singleton
    @Named("mixpanelProjectToken")
    fun provideMixpanelProjectToken(): String = "YOUR_MIXPANEL_PROJECT_TOKEN"

    @Provides
    @Singleton
    @Named("muxEnvKey")
    fun provideMuxEnvKey(): String = "YOUR_MUX_ENV_KEY"
}
