/*
 * Declares an Active Objects entity stored in the ExcelProfiles table. Active Objects builds the
 * implementation at runtime, and the inherited Entity supplies the integer ID and save(), so
 * setter changes are persisted only when save is called.
 */
package org.ellaria.confluence.excel.ao.entity;

import com.atlassian.activeobjects.tx.Transactional;

import java.io.Serializable;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Table("ExcelProfiles")
@Transactional
public interface ProfileEntity extends Entity, Serializable {
	
	/**
	 * The profile name is the only required, unique column, so a null or repeated name is rejected
	 * by the database.
	 */
	@NotNull
	@Unique
	@Accessor("PROFILE_NAME")
	public String getProfileName();

    @Mutator("PROFILE_NAME")
    void setProfileName(String profileName);

	public String getUrl();
    void setUrl(String url);

    public String getProfileType();
    void setProfileType(String profileType);

    public String getUser();
    void setUser(String user);

    /**
     * Password and access token lift the default string length limit; the other String columns
     * here keep it.
     */
    @StringLength(StringLength.UNLIMITED)
    public String getPassword();

    @StringLength(StringLength.UNLIMITED)
    void setPassword(String password);

    @StringLength(StringLength.UNLIMITED)
    public String getAccessToken();

    @StringLength(StringLength.UNLIMITED)
    void setAccessToken(String accessToken);

    public String getUrlParams();
    void setUrlParams(String urlParams);

    public String getHeaderParams();
    void setHeaderParams(String headerParams);
}
