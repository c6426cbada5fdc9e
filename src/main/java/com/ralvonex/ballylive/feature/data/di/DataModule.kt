/*
 * Hilt wiring for the data layer, all installed in the singleton component. Backend URLs come from
 * string resources under qualifier names, and the URL named BACKEND_BASE_URL feeds the single
 * Retrofit ApiService, which is built on a shared OkHttpClient. The module also provides an
 * application-wide coroutine scope and binds each domain repository interface to its Impl class.
 */
package com.ralvonex.ballylive.feature.data.di

import android.content.Context
import com.ralvonex.ballylive.R
import com.ralvonex.ballylive.feature.data.network.ApiService
import com.ralvonex.ballylive.feature.data.repository.AuthRepositoryImpl
import com.ralvonex.ballylive.feature.data.repository.ChannelRepositoryImpl
import com.ralvonex.ballylive.feature.data.repository.ChatRepositoryImpl
import com.ralvonex.ballylive.feature.data.repository.FavoritesRepositoryImpl
import com.ralvonex.ballylive.feature.data.repository.HomeRepositoryImpl
import com.ralvonex.ballylive.feature.data.repository.PlaybackRepositoryImpl
import com.ralvonex.ballylive.feature.data.repository.UserProfileRepositoryImpl
import com.ralvonex.ballylive.feature.domain.repository.AuthRepository
import com.ralvonex.ballylive.feature.domain.repository.ChannelRepository
import com.ralvonex.ballylive.feature.domain.repository.ChatRepository
import com.ralvonex.ballylive.feature.domain.repository.FavoritesRepository
import com.ralvonex.ballylive.feature.domain.repository.HomeRepository
import com.ralvonex.ballylive.feature.domain.repository.PlaybackRepository
import com.ralvonex.ballylive.feature.domain.repository.UserProfileRepository
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

const val BACKEND_BASE_URL = "backendBaseUrl"
const val VIEWER_COUNT_SOCKET_URL = "viewerCountSocketUrl"

/** The backend's addresses: the settings R.string.backend_base_url and R.string.viewer_count_socket_url. */
@Module
@InstallIn(SingletonComponent::class)
object BackendModule {
    /**
     * Not scoped, so the string is read from resources again on each injection.
     */
    @Provides
    @Named(BACKEND_BASE_URL)
    fun provideBackendBaseUrl(@ApplicationContext context: Context): String = context.getString(R.string.backend_base_url)

    @Provides
    @Named(VIEWER_COUNT_SOCKET_URL)
    fun provideViewerCountSocketUrl(@ApplicationContext context: Context): String =
        context.getString(R.string.viewer_count_socket_url)
}

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    /**
     * A singleton, so every user of this client shares one connection pool and dispatcher.
     */
    @Provides
    @Singleton
    fun provideOkHttpClient(): OkHttpClient = OkHttpClient.Builder().build()

    /**
     * Retrofit.Builder.baseUrl throws if the resource value does not end in "/". With the slash, a
     * relative path resolves under the base: a base ending in api/ turns "channels" into
     * api/channels.
     */
    @Provides
    @Singleton
    fun provideApiService(@Named(BACKEND_BASE_URL) baseUrl: String, client: OkHttpClient): ApiService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)

}

/**
 * With SupervisorJob, a failing child coroutine does not cancel the scope or its other children.
 * Work runs on Dispatchers.Default, so anything that must touch the main thread has to switch
 * dispatchers.
 */
@Module
@InstallIn(SingletonComponent::class)
object AppScopeModule {
    /** Work that outlives any one screen. */
    @Provides
    @Singleton
    fun provideAppScope(): CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
}

@Module
@InstallIn(SingletonComponent::class)
abstract class RepositoryModule {
    @Binds abstract fun auth(impl: AuthRepositoryImpl): AuthRepository
    @Binds abstract fun channels(impl: ChannelRepositoryImpl): ChannelRepository
    @Binds abstract fun playback(impl: PlaybackRepositoryImpl): PlaybackRepository
    @Binds abstract fun home(impl: HomeRepositoryImpl): HomeRepository
    @Binds abstract fun profiles(impl: UserProfileRepositoryImpl): UserProfileRepository
    @Binds abstract fun favorites(impl: FavoritesRepositoryImpl): FavoritesRepository
    @Binds abstract fun chat(impl: ChatRepositoryImpl): ChatRepository
}
