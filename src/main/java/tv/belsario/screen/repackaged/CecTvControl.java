/*
 * Wakes an attached TV or screen, but only within a short window after the app came to the
 * foreground. turnOnTv looks up a system service by name through reflection, converts its binder
 * with the interface's Stub.asInterface and calls its no-argument one-touch command. It tries two
 * service and interface pairs in order and stops at the first that succeeds. removeScreenSaver
 * applies the same time window, then briefly takes a wake lock that forces the screen on.
 */
package tv.belsario.screen.repackaged;

import android.content.Context;
import android.os.IBinder;
import android.os.PowerManager;

import java.lang.reflect.Method;

import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/*
 Controls TV using HDMI CEC
 */
public class CecTvControl
{
	private static final String TAG = "c";

	private static final String SERVICE_MANAGER_CLASS = "android.os.ServiceManager";

	private static final String AMAZON_AUDIO_VIDEO_SERVICE = "amazon_audio_video";
	private static final String SYSTEM_SETTINGS_MANAGER_CLASS = "com.amazon.device.settings.IAmazonSystemSettingsManager";
	private static final String HDMI_SERVICE_NAME = "AmazonHdmiService";
	private static final String HDMI_SERVICE_MANAGER_CLASS = "com.amazon.android.service.hdmi.IAmazonHdmiServiceManager";

	/**
	 * The window is in milliseconds: an app foregrounded 3000 ms ago may send commands, one
	 * foregrounded 5000 ms ago is ignored.
	 */
	private static final long COMMAND_TIMEOUT_MS = 4000;
	
	
	/*
	  Turns HDMI CEC enabled TV on by sending the One Touch Play CEC command
	 */
	public static final void turnOnTv()
	{
		AppStateMonitor appStateMonitor = AppStateMonitor.getInstance();
		// Ignore if the app was foregrounded too long ago
		long timeSinceAppForegrounded = appStateMonitor.timeSinceAppForegrounded();

		if (timeSinceAppForegrounded > COMMAND_TIMEOUT_MS)
		{
			Logger.v(TAG, "IGNORING TurnOnTV command as timeSinceAppForegrounded = " + timeSinceAppForegrounded);
			return;
		}

		// do ONLY ONE of the following (whichever succeeds)
		if (!sendCecCommand(AMAZON_AUDIO_VIDEO_SERVICE, SYSTEM_SETTINGS_MANAGER_CLASS)) {
			// The second pair is tried only when the first returned false, so the command is sent
			// at most once.
			if (!sendCecCommand(HDMI_SERVICE_NAME, HDMI_SERVICE_MANAGER_CLASS)) {
				Logger.v(TAG, "Could not turn on TV using CEC");
			}
		}
	}


	public static void removeScreenSaver(Context context) {

		AppStateMonitor appStateMonitor = AppStateMonitor.getInstance();
		// Ignore if the app was foregrounded too long ago
		long timeSinceAppForegrounded = appStateMonitor.timeSinceAppForegrounded();

		if (timeSinceAppForegrounded > COMMAND_TIMEOUT_MS) {
			Logger.v(TAG, "IGNORING RemoveScreenSaver command as timeSinceAppForegrounded = " + timeSinceAppForegrounded);
			return;
		}

		// The context check runs after the time check, so a late call returns early even when the
		// context is null.
		if (context == null || context.getApplicationContext() == null)
			return;

		PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (powerManager != null)
		{
			// ACQUIRE_CAUSES_WAKEUP with FULL_WAKE_LOCK is what turns the screen on; the lock is
			// released at once, and the 500 ms timeout caps how long it could be held.
			PowerManager.WakeLock wakelock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "tv::wakelock");
			wakelock.acquire(500);
			wakelock.release();
		}
	}

	/*
		Sends a CEC command using a service on the device itself using reflection
	 */
	private static boolean sendCecCommand(String serviceName, String serviceManagerClassName) {
		boolean success = false;
		try {
			// Any failure here, such as a missing class, a missing method or an error thrown by
			// the service, lands in the catch below, leaves success false and lets turnOnTv fall
			// back to the next pair.
			Class<?> serviceManagerClass = ClassLoader.getSystemClassLoader().loadClass(SERVICE_MANAGER_CLASS);
			Class<?> serviceManagerInterface = ClassLoader.getSystemClassLoader().loadClass(serviceManagerClassName);
			Class<?> stub = ClassLoader.getSystemClassLoader().loadClass(serviceManagerClassName + "$Stub");

			if (serviceManagerClass != null && serviceManagerInterface != null && stub != null) {

				Method getServiceMethod = serviceManagerClass.getMethod("getService", String.class);
				Method oneTouchPlaybackServiceCECCommandMethod = serviceManagerInterface.getMethod("sendAsynchronousCECOneTouchCmd");
				Method reflectedAsInterfaceMethod = stub.getMethod("asInterface", IBinder.class);

				if (getServiceMethod != null && reflectedAsInterfaceMethod != null && oneTouchPlaybackServiceCECCommandMethod != null) {

					// getService and asInterface are static, hence the null receiver; a null
					// result means no service under that name and yields false.
					Object hdmiServiceManagerObject = reflectedAsInterfaceMethod.invoke(null, (IBinder)getServiceMethod.invoke(null, serviceName));

					if (hdmiServiceManagerObject != null) {
						Logger.d(TAG, "Sending One Touch Playback command to the TV");
						oneTouchPlaybackServiceCECCommandMethod.invoke(hdmiServiceManagerObject);
						// Set only after the command call returns without throwing.
						success = true;
					}
				}
			}
		} catch (Exception e) {
			Logger.d(TAG, "Exception when trying to turn on TV using CEC " + e.toString());
		}

		return success;
	}

	
}
