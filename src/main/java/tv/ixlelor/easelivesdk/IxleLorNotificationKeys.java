/*
 * String constants name notification events and the extra keys carried inside their messages; the
 * class holds no state or behaviour and only fixes the spelling that senders and receivers must
 * share. Notification names follow "ixlelor.<group>.<event>" with view, player, bridge and app
 * groups, while message extras are bare keys.
 */
package tv.ixlelor.easelivesdk;

/**
 * Notification keys and message extras used by the IxleLor SDK.
 *
 */
public class IxleLorNotificationKeys {

	// Ixlelor View Notifications

    public static final String VIEW_CREATED = "ixlelor.view.created";
    public static final String VIEW_READY = "ixlelor.view.ready";
    public static final String VIEW_LOAD = "ixlelor.view.load";
    public static final String VIEW_ERROR = "ixlelor.view.error";

    // Ixlelor Notifications

    public static final String EASE_LIVE_READY = "ixlelor.ready";
    /**
     * Unlike the grouped keys, EASE_LIVE_READY and this one have no middle segment, so a test on a
     * group prefix such as "ixlelor.view." matches neither.
     */
    public static final String EASE_LIVE_ERROR = "ixlelor.error";

	/**
	 * PLAYER_ERROR sits with the IxleLor notifications but shares the "ixlelor.player." prefix
	 * used by the player keys below.
	 */
	public static final String PLAYER_ERROR = "ixlelor.player.error";

	// Player Notifications

	public static final String PLAYER_STATE = "ixlelor.player.state";
	/**
	 * The player keys for metadata, state and speed differ in the prefix they are checked against:
	 * metadata has no "ixlelor.bridge." counterpart in this class, while tracks pairs with
	 * BRIDGE_TRACKS.
	 */
	public static final String PLAYER_METADATA = "ixlelor.player.metadata";
	public static final String PLAYER_TRACKS = "ixlelor.player.tracks";

	/**
	 * Player and bridge keys come in pairs that differ only in the middle segment, e.g.
	 * "ixlelor.player.time" and "ixlelor.bridge.time", so the segment decides which one a
	 * message is.
	 */
	public static final String PLAYER_TIME = "ixlelor.player.time";
	public static final String PLAYER_SPEED = "ixlelor.player.speed";

	public static final String PLAYER_VOLUME = "ixlelor.player.volume";
	public static final String PLAYER_MUTE = "ixlelor.player.mute";

	public static final String PLAYER_VIDEO_SCALE = "ixlelor.player.videoscale";

	public static final String PLAYER_STAGE = "ixlelor.player.stage";

	/**
	 * Pairs with BRIDGE_READY; the bridge also has a separate "ixlelor.bridge.app.ready", so the
	 * two ready keys under the bridge group are not interchangeable.
	 */
	public static final String PLAYER_READY = "ixlelor.player.ready";

	// Bridge Notifications

	public static final String BRIDGE_STATE = "ixlelor.bridge.state";
	public static final String BRIDGE_CREATED = "ixlelor.bridge.created";
	public static final String BRIDGE_KEEP_ALIVE = "ixlelor.bridge.keepalive";
	public static final String BRIDGE_CONFIG = "ixlelor.bridge.config";
	public static final String BRIDGE_MESSAGE = "ixlelor.bridge.message";
	public static final String BRIDGE_LANGUAGE = "ixlelor.bridge.language";

	public static final String BRIDGE_ERROR = "ixlelor.bridge.error";

	public static final String BRIDGE_TIME = "ixlelor.bridge.time";
	public static final String BRIDGE_SPEED = "ixlelor.bridge.speed";

	public static final String BRIDGE_VOLUME = "ixlelor.bridge.volume";
	public static final String BRIDGE_MUTE = "ixlelor.bridge.mute";

	public static final String BRIDGE_TRACKS = "ixlelor.bridge.tracks";

	public static final String BRIDGE_VIDEO_SCALE = "ixlelor.bridge.videoscale";

	public static final String BRIDGE_STAGE = "ixlelor.bridge.stage";
	/**
	 * The touch and swipe keys add a fourth segment under BRIDGE_STAGE, so a startsWith test on
	 * "ixlelor.bridge.stage" also matches them; only an exact comparison tells the plain stage key
	 * apart.
	 */
	public static final String BRIDGE_STAGE_TOUCH_START = "ixlelor.bridge.stage.touchstart";
	public static final String BRIDGE_STAGE_TOUCH_MOVE = "ixlelor.bridge.stage.touchmove";
	public static final String BRIDGE_STAGE_TOUCH_END = "ixlelor.bridge.stage.touchend";
	public static final String BRIDGE_STAGE_TOUCH_CANCEL = "ixlelor.bridge.stage.touchcancel";
	/**
	 * The last segment is "swipe", not "swiped" as the constant name suggests; the string value is
	 * what has to match.
	 */
	public static final String BRIDGE_STAGE_SWIPED = "ixlelor.bridge.stage.swipe";

	/**
	 * These bridge keys nest an "app" segment, so they stay distinct from the APP_ keys below,
	 * which use "ixlelor.app." directly.
	 */
	public static final String BRIDGE_APP_STATUS = "ixlelor.bridge.app.status";
	public static final String BRIDGE_READY = "ixlelor.bridge.ready";
	public static final String BRIDGE_APP_READY = "ixlelor.bridge.app.ready";
	public static final String BRIDGE_APP_LOADING = "ixlelor.bridge.app.loading";

	// Application Notifications

    public static final String APP_MESSAGE = "ixlelor.app.message";
    public static final String APP_FOCUS = "ixlelor.app.focus";
    public static final String APP_UNFOCUS = "ixlelor.app.unfocus";
    public static final String APP_KEY_EVENT = "ixlelor.app.keyevent";
	/**
	 * Mirrors BRIDGE_LANGUAGE, differing only in the group segment.
	 */
	public static final String APP_LANGUAGE = "ixlelor.app.language";

	// Message Extras

	public static final String EXTRA_MUTE = "mute";
	public static final String EXTRA_VOLUME = "volume";
	public static final String EXTRA_SPEED = "speed";
	public static final String EXTRA_CONFIG = "config";
	public static final String EXTRA_STATE = "state";
	public static final String EXTRA_LANGUAGE = "language";
	public static final String EXTRA_DIRECTION = "direction";
	public static final String EXTRA_STATUS = "status";
	public static final String EXTRA_TIMECODE = "timecode";
	/**
	 * Both keys are camelCase and case-sensitive, so "initialtimecode" would not match.
	 */
	public static final String EXTRA_INITIAL_TIMECODE = "initialTimecode";
	public static final String EXTRA_MAX_TIMECODE = "maxTimecode";
	public static final String EXTRA_TRACKS = "tracks";
	public static final String EXTRA_METADATA = "metadata";
	public static final String EXTRA_X = "x";
	public static final String EXTRA_Y = "y";
	/**
	 * The scale and pivot keys come in x and y pairs, and EXTRA_VIDEO_SCALE_DURATION sits
	 * alongside them.
	 */
	public static final String EXTRA_VIDEO_SCALE_X = "scaleX";
	public static final String EXTRA_VIDEO_SCALE_Y = "scaleY";
	public static final String EXTRA_VIDEO_PIVOT_X = "pivotX";
	public static final String EXTRA_VIDEO_PIVOT_Y = "pivotY";
	public static final String EXTRA_VIDEO_SCALE_DURATION = "scaleDuration";

	public static final String EXTRA_CONTROLS = "controls";

	// Custom extras
	public static final String EXTRA_ERROR = "error";
	public static final String EXTRA_ID = "id";
	public static final String EXTRA_AVAILABLE = "available";
	public static final String EXTRA_JSON_STRING = "jsonString";
}
