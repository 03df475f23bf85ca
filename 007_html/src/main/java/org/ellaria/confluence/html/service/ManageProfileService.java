/*
 * Declares the profile storage operations called by the REST resource and the migration listener;
 * with Active Objects' @Transactional on the interface, each call runs in a transaction.
 */
package org.ellaria.confluence.html.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.google.gson.JsonObject;

import java.util.List;

import org.ellaria.confluence.html.ao.entity.ProfileEntity;
import org.ellaria.confluence.scriptutil.bean.ProfileBean;

@Transactional
public interface ManageProfileService {
    public ProfileEntity addProfile(ProfileBean profileBean) throws Exception;

    public void updateProfile(String profileName, ProfileBean profileBean) throws Exception;

    public List<ProfileEntity> getProfiles() throws Exception;

    public void deleteProfile(String profileName);

    /**
     * Returns a bean rather than an entity; ProfileResource reads the stored secure fields from
     * it.
     */
    public ProfileBean getProfileBeanForProfileName(String profileName) throws MacroExecutionException;

    public boolean checkProfileExists(String profileName) throws Exception;

    public JsonObject getProfilesForMigration() throws Exception;

}
