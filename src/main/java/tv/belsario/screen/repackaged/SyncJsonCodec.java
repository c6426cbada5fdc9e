/*
 * Converts media-session state between model objects and JSON sync message bodies. Each put method
 * builds a child object under a fixed key ("adstatus", "vinfo", "vinfoext", "vstatus") inside a
 * body the caller supplies, and returns that body so several sections can go into one message. The
 * read methods pull the same keys back out into VideoInfo, VideoStatus or CustomEvent. Every
 * method is static and keeps no state between calls. Failures are handled differently: three put
 * methods return null, putVideoInfoExt returns the body unchanged, and the readers return null.
 */
package tv.belsario.screen.repackaged;

import org.json.JSONObject;

import tv.belsario.metrics.MetricsProperties;
import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.SenderInfo;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.utils.Logger;

public class SyncJsonCodec {

    /**
     * Log tag for the Logger calls in the read methods.
     */
    public static final String TAG = "x";

    /**
     * Writes the ad's id, status, duration, position and quartile under "adstatus" using
     * two-letter keys. If any step throws, it returns null instead of the body, so callers must
     * check the result before sending.
     */
    public static JSONObject putAdStatus(JSONObject jsonBody, AdStatus adStatus) {
        JSONObject jsonAdStatus = new JSONObject();
        try {
            jsonAdStatus.put("id", adStatus.mGUID);
            jsonAdStatus.put("st", adStatus.mPlaybackStatus.toString());
            jsonAdStatus.put("du", adStatus.getDuration());
            jsonAdStatus.put("po", adStatus.getPosition());
            // Only the ad status carries a quartile. The video status has the same keys without
            // it.
            jsonAdStatus.put("qu", adStatus.mQuartile);
            jsonBody.put("adstatus", jsonAdStatus);
        } catch (Exception e) {
            e.printStackTrace();
            jsonBody = null;
        }
        return jsonBody;
    }
    
    /**
     * The child object is attached to the body as the last step. If an earlier put throws, the
     * body comes back without "vinfoext" rather than null.
     */
    public static JSONObject putVideoInfoExt(JSONObject jsonBody, VideoInfo videoInfo) {
        try {
            JSONObject jsonVideoExtInfo = new JSONObject();
            
            jsonVideoExtInfo.put("title", videoInfo.getTitle());
            jsonVideoExtInfo.put("desc", videoInfo.getDescription());
            jsonVideoExtInfo.put("imgurl", videoInfo.getImageURL());
            
            // Stored as a JSON boolean because readVideoInfo reads it back with getBoolean, which
            // rejects other types.
            jsonVideoExtInfo.put("isdvrsupported", videoInfo.isDVRSupported());
            
            jsonBody.put("vinfoext", jsonVideoExtInfo);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return jsonBody;
    }
    
    /**
     * Writes under "vstatus" and returns null on failure, matching putAdStatus.
     */
    public static JSONObject putVideoStatus(JSONObject jsonBody, VideoStatus videoStatus) {
        JSONObject jsonVideoStatus = new JSONObject();
        try {
            jsonVideoStatus.put("id", videoStatus.mGUID);
            // readVideoStatus upper-cases this string and passes it to PlaybackStatus.valueOf. The
            // toString output must therefore match a constant's name, ignoring case.
            jsonVideoStatus.put("st", videoStatus.mPlaybackStatus.toString());
            jsonVideoStatus.put("du", videoStatus.getDuration());
            jsonVideoStatus.put("po", videoStatus.getPosition());
            jsonBody.put("vstatus", jsonVideoStatus);
        } catch (Exception e) {
            e.printStackTrace();
            jsonBody = null;
        }
        return jsonBody;
    }
    
    /**
     * Returns null when "einfo" is absent or anything throws. Sender details under "remoteinfo"
     * are optional and are attached only when present.
     */
    public static CustomEvent readCustomEvent(JSONObject jsonBody) {
        try {
            // Custom Event Info
            JSONObject jsonCEventInfo = jsonBody.optJSONObject("einfo");
            if (jsonCEventInfo != null) {
                CustomEvent customEvent = new CustomEvent();
                customEvent.fromJSON(jsonCEventInfo);
                
                // Sender Info
                JSONObject jsonSenderInfo = jsonBody.optJSONObject("remoteinfo");
                if (jsonSenderInfo != null) {
                    SenderInfo senderInfo = readSenderInfo(jsonSenderInfo);
                    customEvent.setSenderInfo(senderInfo);
                }
                return customEvent;
            }
        } catch (Exception e) {
            Logger.e(TAG, "Exception occurred while reading CustomEvent from sync message body", e);
        }
        return null;

    }
    
    /*
     * VideoInfo
     */
    
    public static JSONObject putVideoInfo(JSONObject jsonBody,
                                          VideoInfo videoInfo) {
        // Only id, url and islive are written here, although readVideoInfo also accepts
        // "deeplink".
        JSONObject jsonVideoInfo = new JSONObject();
        try {
            jsonVideoInfo.put("id", videoInfo.getGUID());
            jsonVideoInfo.put("url", videoInfo.getVideoURL());
            jsonVideoInfo.put("islive", videoInfo.isLive());
            jsonBody.put("vinfo", jsonVideoInfo);
        } catch (Exception e) {
            e.printStackTrace();
            jsonBody = null;
        }
        return jsonBody;
    }
    
    /**
     * Merges the "vinfo" and "vinfoext" sections into one VideoInfo. If neither key is present, it
     * returns a default VideoInfo rather than null. It returns null only when reading throws, for
     * example when "vinfo" is present but is not a JSON object.
     */
    public static VideoInfo readVideoInfo(JSONObject jsonBody) {
        VideoInfo videoInfo = new VideoInfo();
        
        try {
            if (jsonBody.has("vinfo")) {
                JSONObject jsonVideoInfo = jsonBody.getJSONObject("vinfo");
                if (jsonVideoInfo.has("id")) {
                    videoInfo.setGUID(jsonVideoInfo.getString("id"));
                }
                if (jsonVideoInfo.has("url")) {
                    videoInfo.setVideoURL(jsonVideoInfo.getString("url"));
                }
                if (jsonVideoInfo.has("islive")) {
                    videoInfo.setLive(jsonVideoInfo.getBoolean("islive"));
                }
                if (jsonVideoInfo.has("deeplink")) {
                    // The has check means the setter runs only when the key exists.
                    String jsonMobileDeepLink = jsonVideoInfo.optString("deeplink");
                    videoInfo.setMobileDeeplink(jsonMobileDeepLink);
                }
            }
            
            if (jsonBody.has("vinfoext")) {
                JSONObject jsonVideoExtInfo = jsonBody.getJSONObject("vinfoext");
                if (jsonVideoExtInfo.has("title")) {
                    videoInfo.setTitle(jsonVideoExtInfo.getString("title"));
                }
                if (jsonVideoExtInfo.has("desc")) {
                    videoInfo.setDescription(jsonVideoExtInfo.getString("desc"));
                }
                if (jsonVideoExtInfo.has("imgurl")) {
                    videoInfo.setImageURL(jsonVideoExtInfo.getString("imgurl"));
                }
                if (jsonVideoExtInfo.has("isdvrsupported")) {
                    videoInfo.setDVRSupported(jsonVideoExtInfo.getBoolean("isdvrsupported"));
                }
                // Process these only if available
                jsonVideoExtInfo.has("cuepoints");
                // optJSONObject yields null for a value that is not an object, so non-object
                // metadata is skipped instead of failing the whole read.
                if (jsonVideoExtInfo.has("custommetadata")) {
                    JSONObject jsonCustomMetadata = jsonVideoExtInfo
                            .optJSONObject("custommetadata");
                    if (jsonCustomMetadata != null) {
                        videoInfo.setCustomMetadata(jsonCustomMetadata);
                    }
                }
                if (jsonVideoExtInfo.has("protocoltype")) {
                    videoInfo.setProtocolType(jsonVideoExtInfo
                            .getString("protocoltype"));
                }
                if (jsonVideoExtInfo.has("drmtype")) {
                    videoInfo.setDrmType(jsonVideoExtInfo.getString("drmtype"));
                }
                if (jsonVideoExtInfo.has("drmlicenseurl")) {
                    videoInfo.setDrmLicenseURL(jsonVideoExtInfo
                            .getString("drmlicenseurl"));
                }
                if (jsonVideoExtInfo.has("drmcustomdata")) {
                    videoInfo.setDrmCustomData(jsonVideoExtInfo
                            .getString("drmcustomdata"));
                }
                // Handled like custommetadata: a non-object value is ignored.
                if (jsonVideoExtInfo.has("customstreaminfo")) {
                    JSONObject jsonCustomStreamInfo = jsonVideoExtInfo
                            .optJSONObject("customstreaminfo");
                    
                    if (jsonCustomStreamInfo != null) {
                        videoInfo.setCustomStreamInfo(jsonCustomStreamInfo);
                    }
                    
                }
            }
            
        } catch (Exception e) {
            // Any fields already set are discarded, because the method returns null instead of the
            // partly filled object.
            Logger.w(TAG, e.getLocalizedMessage());
            return null;
        }
        Logger.d(TAG, videoInfo.toString());
        return videoInfo;
    }

    /**
     * A body without "vstatus" gives a default VideoStatus. Any exception returns null, with no
     * logging, unlike readVideoInfo.
     */
    public static VideoStatus readVideoStatus(JSONObject jsonBody) {
        VideoStatus videoStatus = new VideoStatus();

        try {
            if (jsonBody.has("vstatus")) {
                JSONObject jsonVideoStatus = jsonBody.getJSONObject("vstatus");
                if (jsonVideoStatus.has("id")) {
                    videoStatus.mGUID = jsonVideoStatus.getString("id");
                }
                if (jsonVideoStatus.has("du")) {
                    // getInt accepts numeric values and throws on non-numeric ones, which makes
                    // the whole status null.
                    videoStatus.setDuration(jsonVideoStatus.getInt("du"));
                }
                if (jsonVideoStatus.has("po")) {
                    videoStatus.setPosition(jsonVideoStatus.getInt("po"));
                }
                if (jsonVideoStatus.has("st")) {
                    // Upper-casing makes the match case-insensitive: "paused" and "PAUSED" both
                    // resolve to the same constant if one with that name exists. An unknown name
                    // makes valueOf throw IllegalArgumentException, so the method returns null.
                    videoStatus.mPlaybackStatus = PlaybackStatus.valueOf(jsonVideoStatus.getString("st").toUpperCase());
                }
            }
        } catch (Exception e) {
            return null;
        }
        return videoStatus;
    }

    /**
     * Keys are the string forms of MetricsProperties.Key constants, so the sender must use the
     * same names. optString does not throw on missing keys, so this method cannot fail because a
     * field is absent.
     */
    private static SenderInfo readSenderInfo(JSONObject jsonSenderInfo) {
        String senderName = jsonSenderInfo.optString(MetricsProperties.Key.REMOTE_FRIENDLY_NAME.toString());
        String senderId = jsonSenderInfo.optString(MetricsProperties.Key.REMOTE_DEVICE_ID.toString());
        String senderType = jsonSenderInfo.optString(MetricsProperties.Key.REMOTE_DEVICE_TYPE.toString());
        String senderSessionId = jsonSenderInfo.optString(MetricsProperties.Key.REMOTE_NETWORK_SESSION_ID.toString());
        SenderInfo senderInfo = new SenderInfo(senderName, senderId, senderType, senderSessionId);
        return senderInfo;
    }
    
}
