package com.ralvonex.ballylive.belsario

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.ralvonex.ballylive.R
import tv.belsario.screen.api.Belsario
import tv.belsario.screen.api.BelsarioOptions
import tv.belsario.screen.api.adapter.IAppAdapter
import tv.belsario.screen.api.messages.VideoInfo

/**
 * Starts the second-screen SDK for the app: senders on the same network can then open videos on
 * the TV. The SDK asks the config service at the host of R.string.belsario_config_host.
 */
object BelsarioWrapper {

    private const val TAG = "BelsarioWrapper"

    /** The app's id at the second-screen service. */
    private const val APP_ID = "YOUR_BELSARIO_APP_ID"

    /** The scheme of the app's deep links, which MainActivity reads. */
    const val DEEP_LINK_SCHEME = "ballylive"

    fun initialize(application: Application) {
        val options = BelsarioOptions.Builder()
            .setConfigServiceProxyHost(application.getString(R.string.belsario_config_host))
            .setLoggingPreference(BelsarioOptions.LoggingPreference.ENABLE_INFO_LEVEL)
            .build()
        Belsario.getInstance().initialize(application, APP_ID, AppAdapter(application), options)
    }

    /**
     * Opens a sender's video through the app's own deep link to the program. The link carries no
     * position, so the player starts where the app starts it.
     */
    private class AppAdapter(private val application: Application) : IAppAdapter {

        override fun start(visibleActivity: Activity?, videoInfo: VideoInfo, positionMs: Int) {
            val link = Uri.parse("$DEEP_LINK_SCHEME://play?programId=${Uri.encode(videoInfo.guid)}")
            val intent = Intent(Intent.ACTION_VIEW, link).setPackage(application.packageName)
            val context: Context = visibleActivity ?: application.also { intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            context.startActivity(intent)
        }

        override fun onSendersActive() {
            Log.i(TAG, "Senders joined")
        }

        override fun onSendersInactive() {
            Log.i(TAG, "Senders left")
        }
    }
}
