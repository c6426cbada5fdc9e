/*
 * Mutable description of a video, either as a sender asks for it or as the app plays it: ids,
 * stream URL, display text, DRM settings and two free-form JSON objects. Identity rests on three
 * fields only, so equals and hashCode treat two infos with different titles or DRM data as one
 * video. copy gives a separate object for the plain fields, but the original and the copy share
 * the JSON objects.
 */
package tv.belsario.screen.api.messages;

import org.json.JSONObject;

import java.util.Objects;

/**
 * A video a sender asks for or the app plays. Two infos are the same video when their GUID, LUID
 * and URL match.
 */
public class VideoInfo {

    private String guid;
    private String luid;
    private String videoURL;
    /**
     * Read through isLive; it plays no part in equals.
     */
    private boolean live;
    private String mobileDeeplink;
    private String title;
    private String description;
    private String imageURL;
    private boolean dvrSupported;
    private JSONObject customMetadata;
    private String protocolType;
    private String drmType;
    private String drmLicenseURL;
    private String drmCustomData;
    private JSONObject customStreamInfo;

    public VideoInfo() {
    }

    public VideoInfo copy() {
        VideoInfo copy = new VideoInfo();
        copy.guid = guid;
        copy.luid = luid;
        copy.videoURL = videoURL;
        copy.live = live;
        copy.mobileDeeplink = mobileDeeplink;
        copy.title = title;
        copy.description = description;
        copy.imageURL = imageURL;
        copy.dvrSupported = dvrSupported;
        // The JSONObject references are shared, not cloned, so a put into the copy's custom
        // metadata or stream info also shows in the original.
        copy.customMetadata = customMetadata;
        copy.protocolType = protocolType;
        copy.drmType = drmType;
        copy.drmLicenseURL = drmLicenseURL;
        copy.drmCustomData = drmCustomData;
        copy.customStreamInfo = customStreamInfo;
        return copy;
    }

    public String getGUID() {
        return guid;
    }

    public void setGUID(String guid) {
        this.guid = guid;
    }

    public String getLUID() {
        return luid;
    }

    public void setLUID(String luid) {
        this.luid = luid;
    }

    public String getVideoURL() {
        return videoURL;
    }

    public void setVideoURL(String videoURL) {
        this.videoURL = videoURL;
    }

    public boolean isLive() {
        return live;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    public String getMobileDeeplink() {
        return mobileDeeplink;
    }

    public void setMobileDeeplink(String mobileDeeplink) {
        this.mobileDeeplink = mobileDeeplink;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public boolean isDVRSupported() {
        return dvrSupported;
    }

    public void setDVRSupported(boolean dvrSupported) {
        this.dvrSupported = dvrSupported;
    }

    public JSONObject getCustomMetadata() {
        return customMetadata;
    }

    public void setCustomMetadata(JSONObject customMetadata) {
        this.customMetadata = customMetadata;
    }

    public String getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(String protocolType) {
        this.protocolType = protocolType;
    }

    public String getDrmType() {
        return drmType;
    }

    public void setDrmType(String drmType) {
        this.drmType = drmType;
    }

    public String getDrmLicenseURL() {
        return drmLicenseURL;
    }

    public void setDrmLicenseURL(String drmLicenseURL) {
        this.drmLicenseURL = drmLicenseURL;
    }

    public String getDrmCustomData() {
        return drmCustomData;
    }

    public void setDrmCustomData(String drmCustomData) {
        this.drmCustomData = drmCustomData;
    }

    public JSONObject getCustomStreamInfo() {
        return customStreamInfo;
    }

    public void setCustomStreamInfo(JSONObject customStreamInfo) {
        this.customStreamInfo = customStreamInfo;
    }

    @Override
    public boolean equals(Object other) {
        // instanceof rejects null, so equals(null) is false. An instance of a subclass can still
        // compare equal.
        if (!(other instanceof VideoInfo)) return false;
        VideoInfo that = (VideoInfo) other;
        // Objects.equals treats two nulls as equal. For example, two infos with GUID "g", both
        // LUIDs null and the same URL match, whatever their titles, live flags or DRM fields.
        return Objects.equals(guid, that.guid) && Objects.equals(luid, that.luid) && Objects.equals(videoURL, that.videoURL);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so the two agree. Changing the GUID,
        // LUID or URL of an info already used as a hash key changes its hash.
        return Objects.hash(guid, luid, videoURL);
    }

    @Override
    public String toString() {
        // Prints only some fields: description, deeplink, image, DRM and the JSON fields are left
        // out.
        return "VideoInfo{guid=" + guid + ", luid=" + luid + ", url=" + videoURL + ", live=" + live
                + ", title=" + title + ", dvr=" + dvrSupported + "}";
    }
}
