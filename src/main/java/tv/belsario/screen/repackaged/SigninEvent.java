/*
 * Holds the user identity and tokens carried by a sign-in custom event. parseAuthInfo fills them
 * from the event data's "authInfo" object, and toString leaves out both tokens.
 */
package tv.belsario.screen.repackaged;

import org.json.JSONObject;

import tv.belsario.utils.Logger;

public class SigninEvent {
	private static final String LOG_TAG = "VZBSDK_" + SigninEvent.class.getSimpleName();
	
	private String userId = null;
	private String userLogin = null;
	private String userFullName = null;
	private String accessToken = null;
	private String refreshToken = null;
	
	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * With null data or no authInfo object, every field stays null. Keys missing inside authInfo
	 * become empty strings through optString.
	 */
	public void parseAuthInfo(JSONObject eventData) {
		if (eventData == null) {
			return;
		}
		
		JSONObject authInfoJSON = eventData.optJSONObject("authInfo");
		if (authInfoJSON == null) {
			return;
		}
		
		try {
			
			this.userId = authInfoJSON.optString("userId");
			this.userLogin = authInfoJSON.optString("userLogin");
			this.userFullName = authInfoJSON.optString("userFullName");
			this.accessToken = authInfoJSON.optString("accessToken");
			this.refreshToken = authInfoJSON.optString("refreshToken");
			
		} catch (Exception e) {
			// The auth JSON holds tokens, so it is not written to the log
			Logger.w(LOG_TAG, "Failed to parse userAuthInfo json");
		}
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public String getUserFullName() {
		return userFullName;
	}
	
	public String getUserId() {
		return userId;
	}
	
	public String getUserLogin() {
		return userLogin;
	}
	
	@Override
	public String toString() {
		StringBuilder loggerInfo = new StringBuilder();
		loggerInfo.append("SigninEvent [ ")
		.append("id=")
		.append(userId)
		.append(" ")
		.append("login=")
		.append(userLogin)
		.append(" ")
		.append("fullname=")
		.append(userFullName)
		.append("]");
		
		return loggerInfo.toString();
	}
}
