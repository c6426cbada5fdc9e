package com.ralvonex.ballylive.feature.data

import com.ralvonex.ballylive.feature.domain.repository.ChannelRepository
import dagger.hilt.android.testing.HiltAndroidRule
import dagger.hilt.android.testing.HiltAndroidTest
import dagger.hilt.android.testing.HiltTestApplication
import javax.inject.Inject
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StandInBackend

@HiltAndroidTest
@RunWith(RobolectricTestRunner::class)
@Config(application = HiltTestApplication::class)
class DataLayerTest {
    @get:Rule
    val hilt = HiltAndroidRule(this)

    @Inject lateinit var channels: ChannelRepository

    private lateinit var backend: StandInBackend

    @Before
    fun start() {
        backend = StandInBackend.start(StandInBackend.DEFAULT_PORT)
        hilt.inject()
    }

    @After
    fun stop() = backend.close()

    @Test
    fun listsTheChannels() = runBlocking {
        assertEquals(listOf("Bally Live One", "Bally Live Two", "Bally Live Off Air"), channels.getAllChannels().map { it.name })
    }
}
