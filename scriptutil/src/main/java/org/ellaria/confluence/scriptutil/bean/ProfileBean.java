/*
 * Holds one connection profile as plain properties that callers set and read one at a time. No
 * setter checks, trims or links its value to another field, so a profile can hold any mix of empty
 * and filled fields. The URL, user, secrets and parameter strings are kept exactly as given.
 */
package org.ellaria.confluence.scriptutil.bean;

/**
 * A connection profile: where and how a macro fetches content (the URL, and the user, password,
 * access token, URL and header parameters that go with the request).
 */
public class ProfileBean {

	/**
	 * A plain int, so a profile whose ID was never set reads as 0.
	 */
	private int ID;
	private String profileName;
	private String url;
	private String profileType;
	private String user;
	private String password;
	private String accessToken;
	private String urlParams;
	private String headerParams;

	public int getID() {
		return ID;
	}

	public void setID(int iD) {
		ID = iD;
	}

	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getProfileType() {
		return profileType;
	}

	public void setProfileType(String profileType) {
		this.profileType = profileType;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getUrlParams() {
		return urlParams;
	}

	public void setUrlParams(String urlParams) {
		this.urlParams = urlParams;
	}

	public String getHeaderParams() {
		return headerParams;
	}

	public void setHeaderParams(String headerParams) {
		this.headerParams = headerParams;
	}

	/**
	 * Names the profile without its secrets.
	 */
	@Override
	public String toString() {
		// Leaves out urlParams and headerParams as well as password and accessToken, so the string
		// shows five of the nine fields.
		return "ProfileBean [ID=" + ID + ", profileName=" + profileName + ", url=" + url + ", profileType=" + profileType + ", user=" + user + "]";
	}
}
