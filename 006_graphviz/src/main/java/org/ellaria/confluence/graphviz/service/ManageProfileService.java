/*
 * Declares storing, editing, removing, looking up and exporting named profiles; the ActiveObjects
 * Transactional annotation asks for each method to run inside a database transaction.
 */
package org.ellaria.confluence.graphviz.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.google.gson.JsonObject;

import java.util.List;

import org.ellaria.confluence.graphviz.ao.entity.ProfileEntity;
import org.ellaria.confluence.scriptutil.bean.ProfileBean;

@Transactional
public interface ManageProfileService {
	
	ProfileEntity addProfile(ProfileBean profileBean)  throws Exception;
	
	void updateProfile(String profileName, ProfileBean profileBean) throws Exception;

	List<ProfileEntity> getProfiles() throws Exception;

	void deleteProfile(String profileName);
	
	ProfileBean getProfileBeanForProfileName(String profileName) throws MacroExecutionException;
	
	boolean checkProfileExists(String profileName) throws Exception;

	/**
	 * Gives every profile as one JSON object keyed by profile name, used for the cloud migration
	 * payload.
	 */
	JsonObject getProfilesForMigration() throws Exception;
}
