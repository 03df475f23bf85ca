package org.ellaria.confluence.table.bean;

import org.apache.commons.lang3.StringUtils;
import org.ellaria.confluence.scriptutil.EncryptDecryptHelper;

/**
 * A connection profile as the settings screen and the REST resource handle it: where a macro
 * fetches its data (url) and how (user, password, access token, header and URL parameters).
 */
public class ProfileBean {

    private String profileName;
    private String user;
    private String profileType;
    private String url;
    private String headerParams;
    private String urlParams;
    private String accessToken;
    private String password;

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getProfileType() {
        return profileType;
    }

    public void setProfileType(String profileType) {
        this.profileType = profileType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHeaderParams() {
        return headerParams;
    }

    public void setHeaderParams(String headerParams) {
        this.headerParams = headerParams;
    }

    public String getUrlParams() {
        return urlParams;
    }

    public void setUrlParams(String urlParams) {
        this.urlParams = urlParams;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * The profile as it is stored: "key=value|..." (read back by ScriptUtils.getMap), with the
     * password and access token encrypted. Blank values are left out.
     *
     * @throws Exception when the secrets can't be encrypted
     */
    public String getProfileString() throws Exception {
        // The key order is fixed, and profileName is never written: the caller keeps the string
        // under the profile name as its key. A bean with every field blank gives "".
        StringBuilder profile = new StringBuilder();
        append(profile, "user", user);
        append(profile, "profiletype", profileType);
        append(profile, "url", url);
        append(profile, "headerparams", headerParams);
        append(profile, "urlparams", urlParams);
        // A blank secret is passed on as null rather than encrypted, so append drops it and no
        // encrypted empty value is stored.
        append(profile, "accesstoken", StringUtils.isBlank(accessToken) ? null : EncryptDecryptHelper.encryptText(accessToken));
        append(profile, "password", StringUtils.isBlank(password) ? null : EncryptDecryptHelper.encryptText(password));
        return profile.toString();
    }

    /**
     * Writes a value only when it is non-blank, trimmed and followed by '|'. For example, user "
     * amy " and url "x" give "user=amy|url=x|", with a trailing '|'.
     */
    private static void append(StringBuilder profile, String key, String value) {
        if (StringUtils.isNotBlank(value)) {
            profile.append(key).append('=').append(value.trim()).append('|');
        }
    }

    /**
     * Names the profile without its secrets.
     */
    @Override
    public String toString() {
        return "ProfileBean [profileName=" + profileName + ", profileType=" + profileType + ", url=" + url + ", user=" + user + "]";
    }
}
