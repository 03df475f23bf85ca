/*
 * Active Objects entity for the HtmlProfiles table: each row is a named profile holding a URL, a
 * type, a user, a password, an access token and two free-text parameter strings. Each
 * getter/setter pair defines one column, and the Entity base supplies the numeric primary key.
 */
package org.ellaria.confluence.html.ao.entity;

import com.atlassian.activeobjects.tx.Transactional;

import java.io.Serializable;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Table("HtmlProfiles")
@Transactional
public interface ProfileEntity extends Entity, Serializable {

    /**
     * NOT NULL and UNIQUE constraints, so the database rejects a profile with no name or with a
     * name already used.
     */
    @NotNull
    @Unique
    @Accessor("PROFILE_NAME")
    public String getProfileName();

    /**
     * Names the same PROFILE_NAME column as the accessor, so both map to one field.
     */
    @Mutator("PROFILE_NAME")
    public void setProfileName(String value);

    /**
     * application URL
     */
    public String getUrl();
    public void setUrl(String url);
    
    /**
     * application Type
     */
    public String getProfileType();
    public void setProfileType(String profileType);
    
    /**
     * user
     */
    public String getUser();
    public void setUser(String name);
    
    /**
     * password
     */
    @StringLength(-1)
    public String getPassword();
    /**
     * A length of -1 removes the string length limit, so long passwords and tokens are stored as
     * unbounded text rather than being cut off.
     */
    @StringLength(-1)
    public void setPassword(String password);
        
    /**
     * accessToken
     */
    @StringLength(-1)
    public String getAccessToken();
    @StringLength(-1)
    public void setAccessToken(String accessToken);
    
    /**
     * urlParams
     */
    public String getUrlParams();
    public void setUrlParams(String urlParams);
    
    /**
     * headerParams
     */
    public String getHeaderParams();
    public void setHeaderParams(String headerParams);

}
