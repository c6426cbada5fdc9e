package tv.belsario.screen.repackaged;

import android.content.Context;
import android.media.AudioManager;

import tv.belsario.utils.Logger;

/*
    Logic to manage device's volume -
    reading, adjusting and implementing
*/
public class VolumeController {

	private static final String TAG = "tv.belsario.screen.repackaged.g0";

	// Volume scale is 0 to 20 (client scale)
	private int scaleMax = 20;
	private int scaleMin = 0;
	private int streamMaxVolume;
	private AudioManager audioManager;

	public boolean enabled = true;

	// Current mute state
	private boolean muted = false; 
	
	/**
	 * The music stream maximum is read once here and reused for every mapping.
	 */
	public VolumeController(Context context) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}
	
	/*
		Returns the current volume using the scale of scaleMax to scaleMin
	 */
	public int getVolume()
	{
		Logger.d(TAG, "getvolume =" + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Integer division truncates. With a maximum of 15 and a current level of 7, 20*7/15 = 9.
		int clasprange = (scaleMax * audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
				/streamMaxVolume;
		return clasprange;
		
	}
	
	/*
		Changes the current volume by the amount given in change, 
		clips values of change+current volume if they are greater 
		than scaleMax or less than scaleMin 
	 */
	public void adjustVolume(int change) {
		// Clamped to 0..20 before mapping back. For example, 9 plus 15 is capped at 20.
		int clasprange = Math.min(scaleMax, getVolume() + change);
		clasprange = Math.max(scaleMin, clasprange);
		// Maps back to stream steps, rounding toward the change, so that one step always moves the
		// stream. With a maximum of 15, 15*10/20 = 7.5 goes up to 8 and 15*8/20 = 6.
		int maprange = (streamMaxVolume * clasprange + (change > 0 ? scaleMax - 1 : 0))/scaleMax;

		Logger.v(TAG, "Adjusted Volume: " + maprange + "| claspvol= " 
				+ clasprange +  "| maxvol=" + streamMaxVolume);

		
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 
				maprange, AudioManager.FLAG_SHOW_UI);
		Logger.v(TAG, "Adjusted Volume: change = " + change + " | current volume =" + getVolume());
	}

	/**
	 * setStreamMute is only called when the tracked flag changes, so the platform sees matched
	 * mute and unmute requests.
	 */
	public void setMuted(boolean mute)
	{		
		if (mute && !muted) {
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
			muted = true;
		} else if (!mute && muted) {
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
			muted = false;
		}
	}

}
