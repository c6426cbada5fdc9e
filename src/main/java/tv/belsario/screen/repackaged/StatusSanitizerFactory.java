package tv.belsario.screen.repackaged;

import tv.belsario.screen.api.messages.VideoInfo;

public class StatusSanitizerFactory {

    private StatusSanitizerFactory() {
    }

    /** A fresh sanitizer for each video, since it remembers the video's last status. */
    public static StatusSanitizer create(VideoInfo videoInfo) {
        return new VideoStatusSanitizer();
    }
}
