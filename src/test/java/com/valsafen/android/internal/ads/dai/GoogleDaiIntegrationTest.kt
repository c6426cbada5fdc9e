package com.valsafen.android.internal.ads.dai

import android.os.Looper
import com.google.ads.interactivemedia.v3.api.AdsLoader
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.ads.interactivemedia.v3.api.StreamManager
import com.google.ads.interactivemedia.v3.api.StreamRequest
import com.valsafen.android.api.ValsaFenView
import com.valsafen.android.api.ads.ima.GoogleImaConfiguration
import com.valsafen.android.api.source.GoogleDaiTypedSource
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.ssai.dai.GoogleDaiLiveConfiguration
import com.valsafen.android.internal.player.PlaceholderPlayer
import com.valsafen.android.internal.player.PlayerImpl
import com.valsafen.android.api.ValsaFenConfig
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.Mockito.any
import org.mockito.Mockito.doReturn
import org.mockito.Mockito.mock
import org.mockito.Mockito.spy
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GoogleDaiIntegrationTest {
    private lateinit var view: ValsaFenView
    private lateinit var player: PlaceholderPlayer
    private lateinit var dai: GoogleDaiIntegrationImpl
    private val loader: AdsLoader = mock(AdsLoader::class.java)

    @Before
    fun host() {
        view = ValsaFenView(RuntimeEnvironment.getApplication())
        dai = GoogleDaiIntegrationImpl(view, GoogleImaConfiguration(ImaSdkFactory.getInstance().createImaSdkSettings()))
        player = (view.player as PlayerImpl).contentPlayer as PlaceholderPlayer
        dai.backingPlayer = player
        dai.setup()
        val controller = field(dai, "adsController") as GoogleDaiController
        val factory = spy(field(controller, "imaSdkFactory") as ImaSdkFactory)
        doReturn(loader).`when`(factory).createAdsLoader(any(), any(), any<com.google.ads.interactivemedia.v3.api.StreamDisplayContainer>())
        setField(controller, "imaSdkFactory", factory)
    }

    private fun field(owner: Any, name: String): Any? =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    private fun setField(owner: Any, name: String, value: Any?) =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)

    @Test
    fun liveSourceLoadsTheStreamImaHandsBack() {
        dai.setSource(SourceDescription.Builder(GoogleDaiTypedSource(GoogleDaiLiveConfiguration("asset"))).build(), ValsaFenConfig(), null)
        val request = ArgumentCaptor.forClass(StreamRequest::class.java)
        verify(loader).requestStream(request.capture())
        assertEquals("asset", request.value.assetKey)
    }
}
