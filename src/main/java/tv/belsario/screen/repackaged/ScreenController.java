/*
 * Runs the screen side of the SDK as one lazily created controller. It tracks LAN, config and
 * sync-channel state, and turns on the video adapter listeners only when all three are up. init
 * resets state, builds the SyncController, sets up config without fetching, and registers for
 * connectivity and app-state changes. It then drives updateSdkState, which moves from LAN to
 * config fetch to sync init to activation; callbacks call back into it after each step. Remote
 * commands are posted to the UI thread. setSelectedVideo starts a timer that polls playback status
 * and forwards it to senders and to the PlaybackMonitor.
 */
package tv.belsario.screen.repackaged;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.SDKMode;
import tv.belsario.config.api.URLMode;
import tv.belsario.config.controller.IDUtils;
import tv.belsario.config.environment.Environment;
import tv.belsario.screen.api.Belsario;
import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.api.adapter.IAdStatusListener;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.api.adapter.IVideoStatusListener;
import tv.belsario.screen.api.adapter.IVolumeStatusListener;
import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.sync.IChannelProvider;
import tv.belsario.sync.presence.PresenceEvent;
import tv.belsario.sync.presence.PresenceEventResult;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.appstatemonitor.AppStateListenerV2;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

public class ScreenController implements IAdStatusListener, IVideoStatusListener, IVolumeStatusListener, AppStateListenerV2 {

	// ************************************** Constants **************************************//

	private static final String LOG_TAG = "VZBSDK_" + ScreenController.class.getSimpleName();

	/**
	 * Fixed-rate period of StatusPollTask, scheduled in setSelectedVideo.
	 */
	private static final int STATUS_POLL_PERIOD_MS = 750;
	private static final int ONE_MINUTE_MS = 60 * 1000;

	// ************************************** Instance Variables **************************************//

	// Application context
	public Context context;

	// Created in init()
	public SyncController syncController;

	// Singleton instance
	public static ScreenController instance = null;

	// Video tracking and previous info variables
	public VideoSession playbackSession;
	/**
	 * Heartbeat task for the current video; StatusPollTask hands it each status it sends and the
	 * status of each new ad.
	 */
	private PlaybackMonitor videoTimerTask;
	/**
	 * One Timer carries both the PlaybackMonitor and the StatusPollTask, so cancelling it stops
	 * both.
	 */
	private Timer timer = null;

	private final Object lock = new Object();

	private int pollCount = 0;

	/**
	 * Set once the running ad has been reported to the PlaybackMonitor, so each ad is reported
	 * only once; onAdStart and setSelectedVideo clear it.
	 */
	private boolean adInProgress = false;

	/**
	 * Result of the DIAL-params check made on the last onResume, returned by isActivityVisible.
	 */
	private boolean activityVisible = false;

	/**
	 * True only after updateSdkState finds LAN, config and sync all up; disableSdk clears it.
	 */
	private boolean sdkActive = false;
	/**
	 * The next three flags form a chain in which each counts only while the earlier ones hold;
	 * disableSdk clears later flags when an earlier one drops.
	 */
	private boolean lanConnected = false;
	private boolean configFetched = false;
	private boolean syncConnected = false;
	/**
	 * Makes onForeground and onBackground act only on a real change of state.
	 */
	private boolean inForeground = false;

	private BroadcastReceiver connectivityReceiver;

	// retry settings
	private int retryAttempts = 0;
	/**
	 * Caps how many times disableSdk re-inits sync while config is fetched but sync is down; every
	 * updateSdkState call resets the count.
	 */
	private int maxRetries = 10; // default is 10

	/**
	 * Used only by stopVideo; the other commands go through Belsario.getInstance().
	 */
	private Belsario belsario;

	/**
	 * Turns presence changes into sender active/inactive calls on the app adapter; added in
	 * onForeground and removed in onBackground.
	 */
	private final IChannelProvider.IPresenceCallback presenceCallback = (PresenceEventResult result) -> {
		IAppAdapter adapter = Belsario.getInstance().getAppAdapter();

		if (adapter == null || syncController == null || result == null) {
			return;
		}

		// Reacts only at the edges. A JOIN that leaves one member means the first sender arrived,
		// and a LEAVE that leaves none means the last one left. A second sender joining (size 2)
		// triggers nothing.
		if (result.getEvent() == PresenceEvent.JOIN && syncController.getMembers().size() == 1) {
			// someone just joined ...
			adapter.onSendersActive();
		} else if (result.getEvent() == PresenceEvent.LEAVE && syncController.getMembers().isEmpty()) {
			// someone just left ...
			adapter.onSendersInactive();
		}
	};

	// ************************************** Constructors **************************************//

	private ScreenController() {
		this(new VideoSession(),
				Belsario.getInstance());
	}

	/**
	 * Lets code in the package supply the session and Belsario instance instead of the defaults from
	 * the private constructor.
	 */
	ScreenController(VideoSession state, Belsario belsario) {
		this.playbackSession = state;
		this.belsario = belsario;
	}

	/**
	 * Hands the parsed sign-in to the welcome popover and records a sign-in metric.
	 */
	private void showSigninPopover(SigninEvent event) {
		Logger.i(LOG_TAG, "Invoking welcome popover!");

		WelcomePopover.getInstance().onSignInEvent(event);

		MetricsReporter.trackScreenTVSignin(event);
	}

	// ************************************** Public Methods **************************************//

	public static ScreenController getInstance() {
		// Created on first call; resetInstance drops it so the next call builds a new one.
		if (instance == null) {
			instance = new ScreenController();
			Logger.d(LOG_TAG, "New instance of Screen Controller created");
		}
		return instance;
	}

	/**
	 * Shuts the instance down before dropping it. The next getInstance builds a new controller
	 * with a fresh VideoSession.
	 */
	public static void resetInstance() {
		if (instance != null) {
			instance.shutdown();
		}
		instance = null;
	}

	//  ************************************** Public Helper methods **************************************  //

	public void clearSelectedVideo() {
		Logger.v(LOG_TAG, "\nIn clearSelectedVideo ");

		// Marks a copy of the current status INTERRUPTED and runs it through updateVideoStatus. It
		// then re-reads the stored status, because that stored status is what gets sent.
		if (playbackSession.getVideoStatus() != null) {
			VideoStatus vidStatus = new VideoStatus(playbackSession.getVideoStatus());

			vidStatus.mPlaybackStatus = PlaybackStatus.INTERRUPTED;

			playbackSession.updateVideoStatus(vidStatus);
			vidStatus = playbackSession.getVideoStatus();
			VideoInfo vidInfo = playbackSession.getVideoInfo();

			Logger.d(LOG_TAG, "Sending sign off message " + vidStatus.toString());

			// If the stored status came back ZOMBIED no sign-off is sent, matching the rule in
			// StatusPollTask.
			if (null != syncController && vidStatus.mPlaybackStatus != PlaybackStatus.ZOMBIED) {
				syncController.sendStatus(vidInfo, vidStatus, null, new ICommandCallback<Boolean>() {
					@Override
					public void onSuccess(Boolean aBoolean) {
					}

					@Override
					public void onFailure(BelsarioError error) {
					}
				});
			}
		}

		// Stops both polling and heartbeat; nulling it lets setSelectedVideo and shutdown see
		// there is no timer.
		if (null != timer) {
			timer.cancel();
			timer = null;
		}

		playbackSession.resetCurrentVideoInfo();

		/*
		 * Start the video that was queued while the previous one was being stopped.
		 */

		if (null != playbackSession.switchVideoInfo) {
			Logger.i(LOG_TAG, "Switching to next video");
			// A video queued by startVideo during a switch is started here. Its info is copied and
			// its position read before resetSwitchVideoInfo clears them.
			startVideo(playbackSession.switchVideoInfo.copy(), playbackSession.switchPosition);
			playbackSession.resetSwitchVideoInfo();
		}
	}

	public void seekTo(final int position) {
		// Seeks only while playing, to a position from 0 up to the duration. With a duration of
		// 120, a seek to 130 is dropped.
		if (!playbackSession.isPlaying() || (position < 0)) {
			return;
		}
		if ((position > playbackSession.getVideoStatus().getDuration())) {
			return;
		}
		if (Belsario.getInstance().getVideoAdapter() == null) {
			return;
		}

		// Only PAUSED_BY_USER, BUFFERING and PLAYING accept a seek.
		if ((playbackSession.getVideoStatus().mPlaybackStatus != PlaybackStatus.PAUSED_BY_USER)
				&& (playbackSession.getVideoStatus().mPlaybackStatus != PlaybackStatus.BUFFERING)
				&& (playbackSession.getVideoStatus().mPlaybackStatus != PlaybackStatus.PLAYING)) {
			Logger.v(LOG_TAG, "Ignoring seek due to wrong state!");
			return;
		}
		AsyncManager.runOnUI(new Runnable() {
			@Override
			public void run() {
				// Both the long and the int seek variants are invoked
				Belsario.getInstance().getVideoAdapter().seek((long) position);
				Belsario.getInstance().getVideoAdapter().seek(position);
			}
		});
	}

	public void init(Application application, String appId, BelsarioOptions belsarioOptions) {

		Logger.v(LOG_TAG, "In Screen Controller init");

		// Clearing the session and all state flags lets a second init start the state chain from
		// scratch.
		playbackSession.reset();

		sdkActive = false;
		lanConnected = false;
		configFetched = false;
		syncConnected = false;
		inForeground = false;

		context = application.getApplicationContext();

		// Built before anything can reach updateSdkState or disableSdk, which both call into it.
		syncController = new SyncController(belsarioOptions.useDeviceIPSyncChannel());

		// Init Environment
		Environment.init(application);

		// A non-empty proxy host overrides the production flag; with isProduction true and a proxy
		// host set, the mode is PROXY_HOST.
		URLMode configServiceMode = belsarioOptions.isProduction() ? URLMode.PRODUCTION : URLMode.STAGING;
		if (!TextUtils.isEmpty(belsarioOptions.getConfigServiceProxyHost())) {
			configServiceMode = URLMode.PROXY_HOST;
		}

		Logger.v(LOG_TAG, "Initializing config manager without fetch with URLMode=" + configServiceMode);

		// The config fetch is put off until updateSdkState runs with LAN up.
		ConfigManager.getInstance().initWithoutFetch(this.context, appId, false,
				false, configServiceMode, belsarioOptions.getConfigServiceProxyHost());

		// Init anything that needs the metrics component
		MetricsReporter.initAdapter(belsarioOptions.getCustomMetricsAttributes());

		// Init SSDP manager
		SsdpIdManager.getInstance().init(application);

		// register for listening to foreground and background switch
		AppStateMonitor.getInstance().addListener(this);

		// connectivity monitoring
		registerConnectivityReceiver();
		// lanConnected was just set false, so onLanDisconnected returns at once, while
		// onLanConnected starts the state chain.
		if (IDUtils.isConnectedToLAN()) {
			onLanConnected();
		} else {
			onLanDisconnected();
		}
	}

	/*
	 *  Should be called by the app to pass custom events to mobile apps
	 */
	public void sendEvent(String eventName, JSONObject data) {
		Logger.d(LOG_TAG, "send event = " + eventName + " with data = " + data + " - sync controller = " + syncController);
		if (syncController != null) syncController.sendEvent(eventName, data);
	}

	/*
	 *  Should be called when we received custom events from phone
	 */
	public void onCustomEvent(CustomEvent event) {
		Logger.i(LOG_TAG, "Received custom event = " + event.toString());
		// put some logic in for handling signin events
		String eventType = event.getEventType();
		// Only the sign-in event type, matched ignoring case, opens the popover; every event, that
		// one included, still goes to the event manager.
		if (eventType != null && eventType.equalsIgnoreCase("tv.belsario.homesign.signin")) {
			SigninEvent userInfo = new SigninEvent();
			userInfo.parseAuthInfo(event.getEventData());
			this.showSigninPopover(userInfo);
		}

		// Let the app know of the custom event that was received
		Belsario.getInstance().getEventManager().notifyCustomEvent(event);

	}

	public void setSelectedVideo(VideoInfo vInfo) {

		Logger.v(LOG_TAG, "\nIn setSelectedVideo " + vInfo);

		// Per-video ad reporting state starts fresh for the new video.
		adInProgress = false;
		pollCount = 0;

		playbackSession.setVideoInfo(vInfo);

		// The old timer and both of its tasks are cancelled before a new pair is bound to vInfo.
		if (timer != null) {
			timer.cancel();
		}

		timer = new Timer();
		videoTimerTask = new PlaybackMonitor(vInfo);
		// PlaybackMonitor runs with a fixed 500 ms delay starting after 1 ms, while StatusPollTask
		// starts at once at a fixed 750 ms rate.
		timer.schedule(videoTimerTask, 1, 500);

		// kick off the timer task.
		timer.scheduleAtFixedRate(new StatusPollTask(), 0, STATUS_POLL_PERIOD_MS);
	}

	public void startVideo(final VideoInfo vInfo, final int position) {

		Logger.v(LOG_TAG, "In start " + vInfo);

		IAppAdapter appAdapter = Belsario.getInstance().getAppAdapter();
		// Starting needs an app adapter.
		if (appAdapter == null) {

			Logger.w(LOG_TAG, "Ignoring start, app adapter is not set!");
			return;

		}

		//  Handle incoming new play request when current video is pending
		if (playbackSession.isPlaying()) {

			// The same video is ignored. A different one is queued and the current one is stopped
			// with reason 102; clearSelectedVideo later starts the queued video.
			if (playbackSession.getVideoInfo().equals(vInfo)) {
				Logger.w(LOG_TAG, "Ignoring start, same video is already playing");
				return;
			} else {
				Logger.d(LOG_TAG, "Stopping current video before switching to a new one");

				playbackSession.setSwitchVideoInfo(vInfo, position);
				// 102: stop reason for switching to another video
				stopVideo(102);
				return;
			}
		}

		AsyncManager.runOnUI(new Runnable() {
			@Override
			public void run() {
				if (vInfo != null) {
					Logger.d(LOG_TAG, "Calling start() on app adapter for video = " + vInfo.getGUID());
				}
				Activity visibleActivity = AppStateMonitor.getInstance().getVisibleActivity();
				Log.i(LOG_TAG, "Invoke start with visible activity = " + visibleActivity);
				// Started against whatever activity is visible when the UI thread runs this.
				Belsario.getInstance().getAppAdapter().start(visibleActivity, vInfo, position);
			}
		});
	}

	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	public void onIdle() {
	}

	/**
	 * Stop commands go through the injected belsario, not Belsario.getInstance().
	 */
	public void stopVideo(final int reason) {
		// Both stop variants are sent, but only while the session reports playing.
		if (playbackSession.isPlaying()) {
			Logger.v(LOG_TAG, "Calling stop");

			AsyncManager.runOnUI(new Runnable() {
				@Override
				public void run() {
					// Both the plain stop and the stop with a reason are invoked
					belsario.getVideoAdapter().stop();
					belsario.getVideoAdapter().stop(reason);
				}
			});
		} else {
			Logger.w(LOG_TAG, "Got stop command when video is not playing!");
		}
	}

	public VideoStatus getCurrentVideoStatus() {

		VideoStatus vidStatus = null;

		VideoInfo vInfo = playbackSession.getVideoInfo();
		vidStatus = playbackSession.getVideoStatus();

		// Null when the session has no video or status; otherwise the adapter's live status, not
		// the session's stored one.
		if (null == vInfo || null == vidStatus) {
			return null;
		}

		vidStatus = Belsario.getInstance().getVideoAdapter().getVideoStatus();

		return vidStatus;
	}

	public boolean isConfigFetched() {
		return configFetched;
	}

	public boolean isSdkActive() {
		return sdkActive;
	}

	public void onSyncConnected() {
		// Ignores repeats; with LAN and config up, the updateSdkState call activates the SDK.
		if (syncConnected) return;
		Logger.v(LOG_TAG, "SYNC connected");
		syncConnected = true;
		updateSdkState();
	}

	public void onSyncDisconnected() {
		if (!syncConnected) return;
		Logger.v(LOG_TAG, "SYNC disconnected");
		syncConnected = false;
		// disableSdk may retry the sync connection, bounded by maxRetries.
		disableSdk();
	}

	public void pauseVideo() {
		if (playbackSession.getVideoStatus() == null) return;
		// Pause applies only from PLAYING or BUFFERING, and resume only from PAUSED_BY_USER.
		if (playbackSession.getVideoStatus().mPlaybackStatus == PlaybackStatus.PLAYING ||
				playbackSession.getVideoStatus().mPlaybackStatus == PlaybackStatus.BUFFERING) {
			AsyncManager.runOnUI(new Runnable() {
				@Override
				public void run() {
					Belsario.getInstance().getVideoAdapter().pause();
				}
			});
		}
	}

	public void resumeVideo() {
		if (playbackSession.getVideoStatus() == null) return;
		if (playbackSession.getVideoStatus().mPlaybackStatus == PlaybackStatus.PAUSED_BY_USER) {
			AsyncManager.runOnUI(new Runnable() {
				@Override
				public void run() {
					Belsario.getInstance().getVideoAdapter().play();
				}
			});
		}
	}

	public void disableSdk() {
		// Detaching the listeners stops adapter events from reaching this controller while the SDK
		// is off.
		Belsario.getInstance().getVideoAdapter().setVolumeStatusListener(null);
		Belsario.getInstance().getVideoAdapter().setAdStatusListener(null);
		Belsario.getInstance().getVideoAdapter().setVideoStatusListener(null);

		sdkActive = false;

		// Losing LAN drops config too, so the next LAN connect fetches config again before
		// reconnecting sync.
		if (!lanConnected) {
			Logger.v(LOG_TAG, "Disabling Belsario Screen SDK (not connected to LAN)!");
			configFetched = false;
			syncConnected = false;
		}

		if (!configFetched) {
			Logger.v(LOG_TAG, "Disabling Belsario Screen SDK (config not fetched)!");
			syncConnected = false;
		} else if (!syncConnected) {

			// Re-inits sync at most maxRetries times between updateSdkState calls. With the
			// default of 10, the eleventh disconnect in a row makes no further attempt.
			if (retryAttempts < maxRetries) {
				Logger.v(LOG_TAG, "OnProcessOFF Connecting to sync again");
				syncController.init();
				retryAttempts ++;
			}
		}
	}

	public void updateSdkState() {

		Logger.v(LOG_TAG, "In ProcessOnEvent " +
				"LAN=" + lanConnected + " " +
				"Config=" + configFetched + " " +
				"Sync=" + syncConnected);

		// we got an ON message, reset retry count
		retryAttempts = 0;

		if (!lanConnected) {
			Logger.w(LOG_TAG, "SHOULD NOT HAPPEN - got ON message when not connected");
			return;
		}
		if (lanConnected && !configFetched) {
			Logger.d(LOG_TAG, "Fetching config ...");
			ConfigManager config = ConfigManager.getInstance();
			// On success updateSdkState runs again and moves on to the sync step. On failure
			// disableSdk runs with configFetched false, and no refetch starts here.
			config.fetchConfigInfo(new ICommandCallback<SDKMode>() {

				@Override
				public void onSuccess(SDKMode mode) {
					Logger.d(LOG_TAG, "Successfully fetched config.");

					configFetched = true;

					Logger.d(LOG_TAG, "Initializing metrics adapter post config...");
					MetricsReporter.initAdapterPostConfig();

					updateSdkState();

				}

				@Override
				public void onFailure(BelsarioError error) {
					Logger.d(LOG_TAG, "Failed fetching config");
					configFetched = false;
					disableSdk();
				}

			});
			return;
		}
		if (lanConnected && configFetched && !syncConnected) {
			Logger.v(LOG_TAG, "Connecting to sync ...");
			// Completion arrives through onSyncConnected, which calls updateSdkState again.
			syncController.init();
			return;
		}
		if (lanConnected && configFetched && syncConnected) {
			Logger.v(LOG_TAG, "Activating SDK ...");
			// Only in this branch are this controller's listeners attached to the video adapter.
			sdkActive = true;
			Belsario.getInstance().getVideoAdapter().setVolumeStatusListener(this);
			Belsario.getInstance().getVideoAdapter().setAdStatusListener(this);
			Belsario.getInstance().getVideoAdapter().setVideoStatusListener(this);
			return;
		}
	}

	@Override
	public void onAdCompleted() {

		Logger.v(LOG_TAG, "In onComplete");

		// Cleared under lock. While adPlaying is true, polling reports PAUSED_BY_AD.
		synchronized (lock) {

			playbackSession.adPlaying = false;

		}

	}

	@Override
	public void onAdFirstQuartile() {
	}

	@Override
	public void onAdMidPoint() {
	}

	@Override
	public void onAdPodEnd() {
		Logger.v(LOG_TAG, "In onAdPodEnd");
		playbackSession.inAdPod = false;
	}

	@Override
	public void onAdPodStart() {

		Logger.v(LOG_TAG, "In onAdPodStart");
		playbackSession.inAdPod = true;
	}

	@Override
	public void onAdStart(String GUID) {

		Logger.v(LOG_TAG, "In onStart");

		// While adPlaying is set, polling reports PAUSED_BY_AD; clearing adInProgress lets the
		// next poll report this ad to the PlaybackMonitor.
		playbackSession.adPlaying = true;
		adInProgress = false;
	}

	@Override
	public void onAdThirdQuartile() {

	}

	@Override
	public void onBackground() {
		if (!inForeground) {
			return;
		}
		Logger.d(LOG_TAG, "App is in background");

		inForeground = false;

		if (syncController != null) {
			// Whether senders were present is read before the sync controller is told about the
			// background move.
			boolean hasSenders = syncController.getMembers().isEmpty() ? false : true;
			Logger.d(LOG_TAG, "BG: Has senders = " + hasSenders);
			syncController.onAppInBackground();

			IAppAdapter adapter = Belsario.getInstance().getAppAdapter();
			if (adapter == null || syncController == null) {
				return;
			} else {
				// The app hears onSendersInactive only if senders were present. The presence
				// callback is then removed, so no changes are reported while in background.
				if (hasSenders) {

					adapter.onSendersInactive();
				}

				syncController.removePresenceCallback(presenceCallback);
			}
		}
	}

	@Override
	public void onBufferingEvent() {
		Logger.v(LOG_TAG, "In onBufferingEvent");
	}

	@Override
	public void onFailedEvent() {
		Logger.v(LOG_TAG, "In onFailedEvent");
	}

	@Override
	public void onFinishedEvent() {
		Logger.v(LOG_TAG, "In onFinishedEvent");
	}

	@Override
	public void onForeground() {
		if (inForeground) {
			return;
		}
		Logger.d(LOG_TAG, "App is in foreground");

		inForeground = true;

		if (syncController != null) {
			// The presence callback is added back; before init, syncController is null and nothing
			// is registered.
			syncController.onAppInForeground();
			syncController.addPresenceCallback(presenceCallback);
		}
		return;
	}

	@Override
	public void onLoadEvent() {
		Logger.v(LOG_TAG, "In onLoadEvent");
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onPausedEvent() {
		Logger.v(LOG_TAG, "In onPausedEvent");
	}

	@Override
	public void onResume() {

		// Check if the activity was launched by Belsario
		MetricsDispatcher metricsDispatcher = new MetricsDispatcher();

		Activity topActivity = AppStateMonitor.getInstance().getVisibleActivity();
		Logger.d(LOG_TAG, "onResume - visible activity = " + topActivity);

		// Checks the DIAL params of the activity now on top.
		metricsDispatcher.checkDialParams(topActivity);
		// Records whether the activity now on top was launched from Belsario, judged by its DIAL
		// params.
		activityVisible = metricsDispatcher.isLaunchedFromBelsario();

		return;
	}

	@Override
	public void onVolumeChanged(float volume) {
		Logger.v(LOG_TAG, "In onVolumeChange");
	}

	public void mute() {
		AsyncManager.runOnUI(new Runnable() {
			@Override
			public void run() {
				Belsario.getInstance().getVideoAdapter().setMute();
			}
		});
	}

	public void shutdown() {
		// Cancels polling, disconnects sync, drops the config instance, unregisters the
		// connectivity receiver and stops listening to app state. The receiver is unregistered
		// only if init set a context.
		if (null != timer) {
			timer.cancel();
		}
		if (null != syncController) {
			syncController.disconnect();
			syncController = null;
		}
		ConfigManager.removeInstance();
		if (context != null) {
			context.unregisterReceiver(connectivityReceiver);
		}
		AppStateMonitor.getInstance().removeListener(this);
	}

	public void volumeDown() {
		AsyncManager.runOnUI(new Runnable() {
			@Override
			public void run() {
				float vol = Belsario.getInstance().getVideoAdapter().getVolume();
				// Steps down by 0.1 and stops at 0, so 0.05 becomes 0.
				vol = Math.max(vol - 0.1f, 0);
				Belsario.getInstance().getVideoAdapter().setVolume(vol);
			}
		});
	}

	public void volumeUp() {
		AsyncManager.runOnUI(new Runnable() {
			@Override
			public void run() {
				float vol = Belsario.getInstance().getVideoAdapter().getVolume();
				// Steps up by 0.1 and stops at 1.0, so 0.95 becomes 1.0.
				vol = Math.min(vol + 0.1f, 1.0f);
				Belsario.getInstance().getVideoAdapter().setVolume(vol);
			}
		});
	}

	/*
	 * Whether the activity visible on the last resume was launched by Belsario
	 */
	public boolean isActivityVisible() {
		return activityVisible;
	}

	//  ************************************** LAN state change **************************************  //

	private void onLanConnected() {

		// Acts only on a change; the IPv6 address fetch starts before the state chain runs.
		if (lanConnected) return;
		Logger.v(LOG_TAG, "LAN connected");

		lanConnected = true;

		// fetch IPV6 address
		ConfigManager.getInstance().fetchIPv6Address();

		updateSdkState();
	}

	private void onLanDisconnected() {

		if (!lanConnected) return;
		Logger.v(LOG_TAG, "LAN disconnected");

		lanConnected = false;

		disableSdk();
	}

	private void registerConnectivityReceiver() {
		// Each connectivity broadcast re-checks LAN, and the handlers ignore broadcasts that
		// change nothing.
		connectivityReceiver = new ConnectivityReceiver();
		context.registerReceiver(connectivityReceiver,
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Routes each connectivity broadcast to the matching LAN handler.
	 */
	private class ConnectivityReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (IDUtils.isConnectedToLAN()) {
				onLanConnected();
			} else {
				onLanDisconnected();
			}
		}

	}

	//  ************************************** Media Events Reporting **************************************  //

	private final class StatusPollTask extends TimerTask {

		public StatusPollTask() {

		}

		@Override
		public void run() {

			// The function is polling for Video Status regularly.
			// The polling is scheduled at fixed rate and hence the polling is regular.

			AsyncManager.runOnUI(new Runnable() {
				@Override
				public void run() {
					AdStatus adStatus = null;

					VideoStatus updatedVideoStatus = null;
					VideoInfo vInfo = playbackSession.getVideoInfo();
					VideoStatus currentVideoStatus = playbackSession.getVideoStatus();

					// Nothing is sent until setVideoInfo has given the session a video and it
					// holds a status.
					if (vInfo == null || currentVideoStatus == null) {
						// Nothing to report
						return;
					}

					// During an ad, a copy of the stored status marked PAUSED_BY_AD is sent along
					// with the adapter's ad status. Otherwise the live status is used only while
					// the session is active, and any other case stops here.
					if (playbackSession.adPlaying) {

						// Fake video status

						VideoStatus vidStatus = new VideoStatus(currentVideoStatus);
						vidStatus.mPlaybackStatus = PlaybackStatus.PAUSED_BY_AD;
						updatedVideoStatus = vidStatus;

						adStatus = Belsario.getInstance().getVideoAdapter().getAdStatus();
						if (null != adStatus) {
							Logger.v(LOG_TAG, "[AD STATUS] " + adStatus.toString());
						}
					} else if (playbackSession.active) {

						updatedVideoStatus = getCurrentVideoStatus();
					}

					if (updatedVideoStatus == null) {
						Logger.w(LOG_TAG, "UPDATED video status is null");
						return;
					}

					Logger.v(LOG_TAG, "[VIDEO STATUS - BEFORE] " + updatedVideoStatus.toString());

					/*
					 * Important section in the polling cycle where we update the video status
					 */
					playbackSession.updateVideoStatus(updatedVideoStatus);
					// The session may adjust the status, so the stored result is what gets sent.
					updatedVideoStatus = playbackSession.getVideoStatus();

					if (updatedVideoStatus == null) {
						Logger.v(LOG_TAG, "[VIDEO STATUS - AFTER] NULL");
						return;
					}

					// A separate VideoStatus is built from the stored one and is what gets sent
					// and handed to the monitor.
					VideoStatus vidStatus = new VideoStatus(updatedVideoStatus);

					Logger.v(LOG_TAG, "[VIDEO STATUS - AFTER] " + vidStatus.toString());

					// UNKNOWN is never sent to senders.
					if (vidStatus.mPlaybackStatus == PlaybackStatus.UNKNOWN) {
						Logger.d(LOG_TAG, "[VIDEO STATUS - VOID] Not sending video status unknown");
						return;
					}
					// A zombied video is reported to Belsario but never sent to senders.
					if (vidStatus.mPlaybackStatus == PlaybackStatus.ZOMBIED) {
						Belsario.getInstance().onVideoZombied();
						Logger.d(LOG_TAG, "[VIDEO STATUS - VOID] Not sending video status zombied");
						return;
					}

					// The status is sent and the heartbeat fed only while a sync controller
					// exists.
					if (null != syncController) {
						syncController.sendStatus(vInfo, vidStatus, adStatus, new ICommandCallback<Boolean>() {
							@Override
							public void onSuccess(Boolean aBoolean) {
							}

							@Override
							public void onFailure(BelsarioError error) {
							}
						});

						// Send status to videoTimerTask
						if (videoTimerTask != null) {

							// Send video status for heart beat
							videoTimerTask.setStatus(vidStatus);

							// A 30 s ad polled about 40 times at 750 ms triggers one reportEvent,
							// since adInProgress stays set until the next onAdStart.
							if (adStatus != null && !adInProgress) {
								adInProgress = true;
								long duration = adStatus.getDuration();
								String guid = adStatus.mGUID;
								videoTimerTask.reportEvent(guid, duration);
							}

						}
					}
				}
			});
		}
	}

}
