/*
 * Holds one connection profile's type string plus twelve boolean flags, each with a plain getter
 * and setter and no logic between them. The flags cover whether a URL, user, password and access
 * token are present, whether URL or header parameters are present, and whether the user, access
 * token or password occur within the URL or the header parameters.
 */
package org.ellaria.confluence.table.bean;

public class ProfileAnalyticsBean {

    /**
     * Stays null until setProfileType is called, because the constructor assigns nothing.
     */
    private String profileType;
    /**
     * Every boolean flag starts as false, so a freshly built bean reports nothing present until
     * its setters run.
     */
    private boolean url;
    private boolean user;
    private boolean password;
    private boolean accessToken;
    private boolean urlParams;
    private boolean headerParams;
    /**
     * The three InUrlParams flags pair with the three InHeaderParams flags below, keeping the same
     * user, access token and password order.
     */
    private boolean userInUrlParams;
    private boolean accessTokenInUrlParams;
    private boolean passwordInUrlParams;
    private boolean userInHeaderParams;
    private boolean accessTokenInHeaderParams;
    private boolean passwordInHeaderParams;

    /**
     * No-argument constructor, so the bean can be built reflectively and filled through its
     * setters.
     */
    public ProfileAnalyticsBean() {
        super();
    }

    public String getProfileType() {
        return profileType;
    }

    public void setProfileType(String profileType) {
        this.profileType = profileType;
    }

    /**
     * Boolean getters use the is prefix, so JavaBeans introspection exposes this one as the
     * property url rather than isUrl.
     */
    public boolean isUrl() {
        return url;
    }

    public void setUrl(boolean url) {
        this.url = url;
    }

    public boolean isUser() {
        return user;
    }

    public void setUser(boolean user) {
        this.user = user;
    }

    public boolean isPassword() {
        return password;
    }

    public void setPassword(boolean password) {
        this.password = password;
    }

    public boolean isAccessToken() {
        return accessToken;
    }

    public void setAccessToken(boolean accessToken) {
        this.accessToken = accessToken;
    }

    public boolean isUrlParams() {
        return urlParams;
    }

    public void setUrlParams(boolean urlParams) {
        this.urlParams = urlParams;
    }

    public boolean isHeaderParams() {
        return headerParams;
    }

    public void setHeaderParams(boolean headerParams) {
        this.headerParams = headerParams;
    }

    public boolean isUserInUrlParams() {
        return userInUrlParams;
    }

    public void setUserInUrlParams(boolean userInUrlParams) {
        this.userInUrlParams = userInUrlParams;
    }

    public boolean isAccessTokenInUrlParams() {
        return accessTokenInUrlParams;
    }

    public void setAccessTokenInUrlParams(boolean accessTokenInUrlParams) {
        this.accessTokenInUrlParams = accessTokenInUrlParams;
    }

    public boolean isPasswordInUrlParams() {
        return passwordInUrlParams;
    }

    public void setPasswordInUrlParams(boolean passwordInUrlParams) {
        this.passwordInUrlParams = passwordInUrlParams;
    }

    public boolean isUserInHeaderParams() {
        return userInHeaderParams;
    }

    public void setUserInHeaderParams(boolean userInHeaderParams) {
        this.userInHeaderParams = userInHeaderParams;
    }

    public boolean isAccessTokenInHeaderParams() {
        return accessTokenInHeaderParams;
    }

    public void setAccessTokenInHeaderParams(boolean accessTokenInHeaderParams) {
        this.accessTokenInHeaderParams = accessTokenInHeaderParams;
    }

    public boolean isPasswordInHeaderParams() {
        return passwordInHeaderParams;
    }

    public void setPasswordInHeaderParams(boolean passwordInHeaderParams) {
        this.passwordInHeaderParams = passwordInHeaderParams;
    }

}
