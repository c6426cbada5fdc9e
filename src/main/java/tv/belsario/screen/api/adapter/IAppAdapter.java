package tv.belsario.screen.api.adapter;

import android.app.Activity;

import tv.belsario.screen.api.messages.VideoInfo;

/** The app's side of the SDK: it opens the videos senders ask for and hears whether senders are around. */
public interface IAppAdapter {

    void start(Activity visibleActivity, VideoInfo videoInfo, int positionMs);

    void onSendersActive();

    void onSendersInactive();
}
