/*
 * Sets up and tears down the environment the SDK's tests run in. Construction resets the SDK's
 * process-wide singletons, points network lookups at the loopback interface through a system
 * property, starts StandInBackend on its default port with a DIAL responder on loopback, and
 * reports an Ethernet connection; close undoes these and closes every sender made. In between,
 * tests drive a plain Activity's lifecycle, poll the main looper with await or settle while
 * background threads run, and read what senders and the backend's metrics received.
 */
package tv.belsario.screen.repackaged

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkInfo
import standin.StandInBackend
import standin.StandInSender
import tv.belsario.config.api.ConfigManager
import tv.belsario.screen.api.Belsario
import tv.belsario.sync.SyncMessages
import tv.belsario.utils.NetworkUtils
import tv.belsario.utils.appstatemonitor.AppStateMonitor

/**
 * The test's part around the SDK: the stand-in backend on the app's configured port with a DIAL
 * responder on the loopback network, a LAN, a fresh SDK (its singletons reset), and the app's
 * activity in the foreground or background.
 */
class BelsarioHost : AutoCloseable {
    val app = RuntimeEnvironment.getApplication()
    val backend: StandInBackend
    /**
     * Null until the first foreground call builds it.
     */
    private var activity: ActivityController<Activity>? = null
    private val senders = mutableListOf<StandInSender>()

    init {
        // Resetting first clears singletons left by an earlier test, and the interface property
        // names loopback, which is also where the DIAL responder is started.
        resetSdk()
        System.setProperty(NetworkUtils.INTERFACE_PROPERTY, "lo")
        backend = StandInBackend.start(StandInBackend.DEFAULT_PORT)
        backend.startDialResponder("lo", UDN)
        setLan(true)
    }

    fun setLan(connected: Boolean) {
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Both states report a connected network; without LAN the connection is mobile rather than
        // absent.
        val type = if (connected) ConnectivityManager.TYPE_ETHERNET else ConnectivityManager.TYPE_MOBILE
        shadowOf(manager).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
        )
    }

    fun foreground(intent: Intent? = null) {
        // The controller is created only on the first call, with that call's intent; every call
        // then starts and resumes it.
        activity = (activity ?: Robolectric.buildActivity(Activity::class.java, intent).also { it.create() })
            .also { it.start().resume() }
    }

    fun background() {
        // Throws if foreground was never called.
        activity!!.pause().stop()
    }

    fun visibleActivity(): Activity = activity!!.get()

    /** Runs the main looper until the condition holds; background threads work meanwhile. */
    fun await(what: String, seconds: Long = 10, condition: () -> Boolean) {
        // Waits in wall-clock time, idling the main looper and sleeping 20 ms between checks so
        // background threads can progress; on timeout the AssertionError names what was awaited.
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("Timed out waiting for $what")
    }

    /** Lets background work and the main looper run for a while. */
    fun settle(millis: Long = 300) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    fun controller(): ScreenController = ScreenController.getInstance()

    /**
     * Waits up to 15 seconds; a missing instance counts as not active.
     */
    fun awaitActive() = await("the SDK to become active", 15) { ScreenController.instance?.isSdkActive == true }

    /** The screen's channel on the relay, from its JOIN. */
    fun screenChannel(): String = backend.relay().joins().last { it.endsWith(" screen") }.split(" ")[0]

    fun sender(id: String = "phone-1"): StandInSender =
        StandInSender(backend.relayPort(), screenChannel(), id).also { senders += it }

    fun received(sender: StandInSender, name: String, type: String? = null): List<JSONObject> =
        sender.received().map(::JSONObject)
            .filter { SyncMessages.getCmdName(it) == name && (type == null || SyncMessages.getCmdType(it) == type) }

    fun metrics(event: String): List<JSONObject> =
        backend.metrics().map(::JSONObject).filter { it.getString("event") == event }

    override fun close() {
        // Senders close first, then the SDK is reset before the backend it talks to is closed.
        senders.forEach { it.close() }
        resetSdk()
        backend.close()
        System.clearProperty(NetworkUtils.INTERFACE_PROPERTY)
    }

    companion object {
        /**
         * The device id the DIAL responder announces.
         */
        const val UDN = "uuid:5e1f5a7e-0d1c-4a6b-9c3e-2f4d6b8a0c1e"
        const val SHORT_USN = "uuid:2f4d6b8a0c1e"

        fun command(name: String, type: String = "req", param: String = "NONE", extra: JSONObject.() -> Unit = {}) =
            SyncMessages.createBodyWithCmd("video", name, type, param).apply(extra).toString()

        /** The SDK keeps process-wide singletons; each test starts from none. */
        fun resetSdk() {
            (staticField(SsdpIdManager::class.java, "instance") as SsdpIdManager?)?.let { manager ->
                (field(manager, "scanner") as SsdpScanner?)?.stopScan()
            }
            (staticField(AppStateMonitor::class.java, "instance") as AppStateMonitor?)?.let { monitor ->
                (field(monitor, "application") as Application?)?.unregisterActivityLifecycleCallbacks(monitor)
            }
            // The old SSDP scanner has been stopped and the old monitor unregistered; both had to
            // be read from their singletons before the loop below nulls those fields.
            ScreenController.resetInstance()
            ConfigManager.removeInstance()
            WelcomePopover.instance = null
            // Clears these statics by reflection, then empties the metrics pending list so no
            // queued report carries into the next test.
            for ((owner, name) in listOf(
                SsdpIdManager::class.java to "instance", Belsario::class.java to "instance",
                AppStateMonitor::class.java to "instance", MetricsReporter::class.java to "metricsUrl",
            )) setStaticField(owner, name, null)
            (staticField(MetricsReporter::class.java, "pending") as MutableList<*>).clear()
        }

        /**
         * Static fields are read and written with a null receiver.
         */
        private fun staticField(owner: Class<*>, name: String): Any? =
            owner.getDeclaredField(name).apply { isAccessible = true }.get(null)

        private fun setStaticField(owner: Class<*>, name: String, value: Any?) =
            owner.getDeclaredField(name).apply { isAccessible = true }.set(null, value)

        fun field(owner: Any, name: String): Any? =
            owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)
    }
}
