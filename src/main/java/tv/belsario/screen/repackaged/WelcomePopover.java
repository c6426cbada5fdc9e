/*
 * Shows a "Welcome" toast for a signed-in user, with repeats controlled by showMode. onSignInEvent
 * picks a label from the event's full name or login, decides whether to show it, and calls
 * showToast. showToast records the time under that label and posts the toast to the UI thread,
 * where it finds the visible activity. One shared instance comes from getInstance, so this history
 * lasts as long as the process.
 */
package tv.belsario.screen.repackaged;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;
import java.util.HashMap;

import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

public class WelcomePopover {
	
	/**
	 * Unlike the other tags here, this one is written out in full.
	 */
	private static final String TAG = "VZBSDK_WelcomePopover";
	
	/*
	 Private member variables
	 */
	private long lastShownTime = -1;

	public enum ShowMode
	{
		/**
		 * Shows again only after the app has come to the foreground since the last toast for any
		 * user.
		 */
		SHOW_ONCE,
		/**
		 * Works like SHOW_ONCE, but keeps a separate last-shown time for each label.
		 */
		SHOW_ONCE_PER_USER,
		SHOW_ALWAYS
	}
	
	/*
	 Public member variables
	 */
	public ShowMode showMode = ShowMode.SHOW_ONCE_PER_USER;

	/**
	 * Maps each user label to the time its toast was last requested.
	 */
	private HashMap<String, Long> shownUsers = new HashMap<>();

	/* Singleton setup */
	public static WelcomePopover instance = null;

	private WelcomePopover() {
	}

	/**
	 * The instance is created on the first call and reused after that.
	 */
	public static WelcomePopover getInstance() {
		if (instance == null) {
			instance = new WelcomePopover();
		}

		return instance;
	}
	
	private void showToast(String message) {
		// The time is recorded before the toast is posted, so a toast that is skipped because no
		// activity is visible still counts as shown.
		lastShownTime = Calendar.getInstance().getTimeInMillis();
		shownUsers.put(message, lastShownTime);

		final String toastMessage = message;

		AsyncManager.runOnUI(new Runnable() {
			@Override
			public void run() {
				// Fetch the activity at the time the toast is to be shown
				Activity activity = AppStateMonitor.getInstance().getVisibleActivity();

				Log.i(TAG, "showToast - visible activity = " + activity);
				if (activity != null) {
					Logger.i(TAG, "Showing welcome popover for " + toastMessage);
					Toast.makeText(activity, "Welcome " + toastMessage, Toast.LENGTH_LONG).show();
				} else {
					Logger.w(TAG, "Visible activity is null. Not showing the sign-in toast.");
				}
			}
		});
	}
	
	public void onSignInEvent(SigninEvent e)
	{
		if (e == null) return; // nothing to do for us
		
		Logger.v(TAG, "Signin event = " + e.toString());
		
		// Prefer the full name, fall back to the login
		String userLabel = e.getUserFullName();
		String userLogin = e.getUserLogin();
		// An empty full name falls back to the login; if both are empty, nothing is shown.
		if (TextUtils.isEmpty(userLabel))
			userLabel = userLogin;
		
		// If empty user label
		if (TextUtils.isEmpty(userLabel))
		{
			Logger.d(TAG, "Empty user label");
			return;
		}
		
		Logger.v(TAG, "User label = " + userLabel);

		if (this.showMode == ShowMode.SHOW_ALWAYS) {
			showToast(userLabel);
		} else if (this.showMode == ShowMode.SHOW_ONCE) {
			AppStateMonitor appStateMonitor = AppStateMonitor.getInstance();
			// lastShownTime starts at -1, so before the first toast any foreground time of zero or
			// more passes this check.
			if (appStateMonitor.appForegroundedTime() > lastShownTime) {
				showToast(userLabel);
			}
		} else if (this.showMode == ShowMode.SHOW_ONCE_PER_USER) {
			if (shownUsers.containsKey(userLabel)) {
				AppStateMonitor appStateMonitor = AppStateMonitor.getInstance();
				// Example: if label "X" was shown at 1000 and the app was last foregrounded at
				// 900, nothing is shown; after it is foregrounded again at 2000, the toast appears
				// again.
				if (appStateMonitor.appForegroundedTime() > shownUsers.get(userLabel)) {
					showToast(userLabel);
				}
			} else {
				showToast(userLabel);
			}
		}
	    
	}
}
