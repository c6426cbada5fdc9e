package tv.belsario.screen.api.messages;

/** A selectable audio or text track. */
public class VideoTrackInfo {

    public String id;
    public String language;

    public VideoTrackInfo() {
    }
}
