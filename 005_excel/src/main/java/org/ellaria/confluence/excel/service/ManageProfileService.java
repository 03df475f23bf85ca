/*
 * Declares the profile operations the REST resource calls: add, update, delete, lookup by name, an
 * existence check and a JSON export for migration. It is marked for Active Objects transactions.
 */
package org.ellaria.confluence.excel.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.google.gson.JsonObject;

import java.util.List;

import org.ellaria.confluence.excel.ao.entity.ProfileEntity;
import org.ellaria.confluence.scriptutil.bean.ProfileBean;

@Transactional
public interface ManageProfileService {

	public ProfileEntity addProfile(ProfileBean profileBean) throws Exception;
	
	/**
	 * profileName is the profile's current name, and profileBean holds the new values.
	 */
	public void updateProfile(String profileName,ProfileBean profileBean) throws Exception;

	public List<ProfileEntity> getProfiles() throws Exception;
	
	public void deleteProfile(String profileName);
	
	public ProfileBean getProfileBeanForProfileName(String profileName) throws MacroExecutionException;
	
	public boolean checkProfileExists(String profileName) throws Exception;
	
	public JsonObject getProfilesForMigration() throws Exception;
}
