/*
 * Tracks how long one video has played and reports a view start, per-minute progress and ad events
 * to MetricsReporter, as a TimerTask meant to be run repeatedly. Callers push the latest
 * VideoStatus through setStatus, and each run() adds the wall-clock time since the previous tick
 * to the played total while the status is PLAYING. Progress is reported when the count of whole
 * played minutes grows. Every report carries the same session id, built once at construction.
 */
package tv.belsario.screen.repackaged;

import android.text.TextUtils;

import java.util.Calendar;
import java.util.TimerTask;

import tv.belsario.config.controller.IDUtils;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.utils.Logger;

public class PlaybackMonitor extends TimerTask {
    public static final int MINUTE_MS = 1000 * 60;
    private VideoInfo videoInfo;
    private volatile VideoStatus status;
    private long playedMs;
    private long minutesPlayed;
    private long lastMinute;
    private long positionMs;
    private long startTime;
    private long lastTickTime;
    private String sessionId;
    private boolean startReported;

    public PlaybackMonitor(VideoInfo videoInfo) {
        this.videoInfo = videoInfo;
        // The session id joins construction time in ms, the device ID and the video GUID with
        // colons, so each monitor instance gets its own id.
        sessionId = String.format("%s:%s:%s", String.valueOf(Calendar.getInstance().getTimeInMillis()),
                IDUtils.getMyDeviceID(), getGuid());
    }

    private void reportProgress() {
        // Long division already truncates, so 125000 ms played gives minute 2.
        long currentMin = (long) Math.floor(playedMs / MINUTE_MS);
        // lastMinute starts at 0, so the first report comes once 60000 ms have played; if ticks
        // skip past several minutes, one report covers the jump.
        if (currentMin > lastMinute) {
            lastMinute = currentMin;
            // status is read directly here; this is reached only from run(), after its null check.
            MetricsReporter.trackScreenTVViewDuration(sessionId, getGuid(), getTitle(), isLive(),
                    positionMs, minutesPlayed, status.getDuration(), playedMs, lastMinute);
        }
    }

    private long getDuration() {
        return status != null ? status.getDuration() : 0;
    }

    private String getGuid() {
        return videoInfo != null && !TextUtils.isEmpty(videoInfo.getGUID()) ? videoInfo.getGUID() : "UNKNOWN";
    }

    private long getPosition() {
        return status != null ? status.getPosition() : 0;
    }

    private String getTitle() {
        return videoInfo != null && !TextUtils.isEmpty(videoInfo.getTitle()) ? videoInfo.getTitle() : "UNKNOWN";
    }

    private boolean isLive() {
        return videoInfo != null ? videoInfo.isLive() : false;
    }

    private void reportStart() {
        // The flag keeps pause and resume from reporting a second start for the same monitor.
        if (startReported) return;
        startReported = true;
        MetricsReporter.trackScreenTVViewStart(sessionId, getGuid(), getTitle(), getDuration(), isLive());
    }

    public void reportEvent(String adId, long eventTimeMs) {
        // A null or empty ad id is reported as "UNKNOWN".
        if (adId == null || TextUtils.isEmpty(adId)) adId = "UNKNOWN";
        MetricsReporter.trackScreenAdView(sessionId, getGuid(), getTitle(), getPosition(), getDuration(), isLive(), adId, eventTimeMs);
    }

    public void setStatus(VideoStatus status) {
        this.status = status;
    }

    @Override
    public void run() {
        Logger.v(getClass().getSimpleName(), "Playback monitor running");
        if (videoInfo != null && status != null) {
            if (startTime == 0) {
                startTime = Calendar.getInstance().getTimeInMillis();
            }
            if (PlaybackStatus.PLAYING == status.mPlaybackStatus) {
                reportStart();
                // The first PLAYING tick adds 0 because lastTickTime is still 0. lastTickTime also
                // moves on paused ticks, so a paused tick at 10000 ms followed by a playing tick
                // at 11000 ms adds only 1000 ms.
                playedMs += lastTickTime > 0 ? Calendar.getInstance().getTimeInMillis() - lastTickTime : 0;
            }
            lastTickTime = Calendar.getInstance().getTimeInMillis();
            // Live streams report played time as their position, so for them minutesPlayed follows
            // playedMs.
            positionMs = videoInfo.isLive() ? playedMs : status.getPosition();
            minutesPlayed = (long) Math.floor(positionMs / MINUTE_MS);
            reportProgress();
        }
    }
}
