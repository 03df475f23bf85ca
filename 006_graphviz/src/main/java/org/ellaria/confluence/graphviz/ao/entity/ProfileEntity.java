/*
 * Active Objects entity for the GvizProfiles table, marked @Transactional. Each row is a named
 * profile holding a URL, profile type, user, password, access token, and URL and header parameter
 * strings. The profile name is required and unique.
 */
package org.ellaria.confluence.graphviz.ao.entity;

import com.atlassian.activeobjects.tx.Transactional;

import java.io.Serializable;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

/**
 * Active Objects profiles entity.
 */

@Table("GvizProfiles")
@Transactional
@SuppressWarnings({"JpaAttributeTypeInspection", "JpaAttributeMemberSignatureInspection"})
public interface ProfileEntity extends Entity, Serializable {

    // The name lives in the PROFILE_NAME column, which both this accessor and setProfileName map
    // to.
    @NotNull
    @Unique
    @Accessor(value="PROFILE_NAME")
    public String getProfileName();

    @Mutator("PROFILE_NAME")
    public void setProfileName(String profileName);

    public String getUrl();

    public void setUrl(String url);

    public String getProfileType();

    public void setProfileType(String profileType);

    public String getUser();

    public void setUser(String user);

    // Password and access token are declared with unlimited length on both getter and setter, so
    // long values are not cut to the default string size.
    @StringLength(value=StringLength.UNLIMITED)
    public String getPassword();

    @StringLength(value=StringLength.UNLIMITED)
    public void setPassword(String password);

    @StringLength(value=StringLength.UNLIMITED)
    public String getAccessToken();

    @StringLength(value=StringLength.UNLIMITED)
    public void setAccessToken(String accessToken);

    public String getUrlParams();

    public void setUrlParams(String params);

    public String getHeaderParams();

    public void setHeaderParams(String params);

}
