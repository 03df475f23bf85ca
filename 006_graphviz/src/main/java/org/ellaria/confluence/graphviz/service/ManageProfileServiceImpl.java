/*
 * Keeps profiles as ActiveObjects ProfileEntity rows, copying fields between ProfileBean and
 * entity through GraphvizUtils. Adding, updating and single lookups turn failures into a
 * MacroExecutionException naming the profile, while getProfiles logs errors and returns an empty
 * list. Lookups by name use PROFILE_NAME and act on the first matching row.
 * getProfilesForMigration streams chosen columns, decrypts stored secrets and builds the JSON that
 * the migration listener uploads.
 */
package org.ellaria.confluence.graphviz.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.gson.JsonObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.ellaria.confluence.graphviz.ao.entity.ProfileEntity;
import org.ellaria.confluence.graphviz.util.GraphvizUtils;
import org.ellaria.confluence.scriptutil.EncryptDecryptHelper;
import org.ellaria.confluence.scriptutil.bean.ProfileBean;

@Component
@Transactional
public class ManageProfileServiceImpl implements ManageProfileService {

	protected final Logger log = LoggerFactory.getLogger(getClass());

	@ComponentImport
	private final ActiveObjects activeObjects;

	@Autowired
	public ManageProfileServiceImpl(ActiveObjects activeObjects) {

		this.activeObjects = activeObjects;
	}

	@Override
	public ProfileEntity addProfile(ProfileBean profileBean)  throws Exception {
		log.debug("Adding profile  :"+profileBean.toString());
		ProfileEntity profileEntity = null;
		try {
			// The row is inserted with only PROFILE_NAME set; beanToProfileEntity, called with
			// true here and false on update, fills the other fields before save writes them.
			profileEntity = activeObjects.create(ProfileEntity.class, new DBParam("PROFILE_NAME", profileBean.getProfileName()));
			profileEntity = GraphvizUtils.beanToProfileEntity(profileBean, profileEntity, true);
			profileEntity.save();
			log.debug("Added profile  :"+profileEntity.getProfileName());
		}  catch (SQLException sqlException) {
			log.error("Error while creating the profile {}. {}", profileBean.getProfileName(), sqlException.getMessage());
			throw new MacroExecutionException("Error while creating profile: "+profileBean.getProfileName()+", make sure profile name is unique.");
		} catch (Exception e) {
			log.error("Error while creating the profile {}. {}", profileBean.getProfileName(), e.getMessage());
			throw new MacroExecutionException("Error while adding profile "+profileBean.getProfileName()+" : "+e.getMessage());
		}
		return profileEntity;
	}

	@Override
	public List<ProfileEntity> getProfiles()  throws Exception {
		// Falls back to an immutable empty list, so after a failed find callers see the same
		// result as when no profiles exist.
		List<ProfileEntity> profileEntities = Collections.emptyList();
		try
		{
			profileEntities = Arrays.asList(activeObjects.find(ProfileEntity.class));
			log.debug("profileEntities {}", profileEntities.size());
		} catch (Exception exception) {
			exception.printStackTrace();
			log.error("Error while retrieving the details", exception.getMessage());
		}

		return profileEntities;
	}

	@Override
	public void updateProfile(String profileName, ProfileBean profileBean)  throws Exception {
		log.debug("Updating profile  :"+profileBean.toString());
		try
		{
			ProfileEntity[] profileEntities = null;
			// A positive ID selects the stored row directly; otherwise the row is matched by the
			// bean's name, and the profileName argument is used only for logging.
			if(profileBean.getID()>0)
			{	
				profileEntities = activeObjects.find(ProfileEntity.class, Query.select().where("ID = ?", profileBean.getID()));	
			}
			else
			{
				profileEntities = activeObjects.find(ProfileEntity.class, Query.select().where("PROFILE_NAME = ?", profileBean.getProfileName()));
			}
			// When nothing matches, the method returns without changes or error.
			if (null != profileEntities && profileEntities.length > 0) {
				ProfileEntity destProfile = profileEntities[0];
				log.debug("Updated profile :{}", profileName);
				destProfile = GraphvizUtils.beanToProfileEntity(profileBean, destProfile, false);
				destProfile.save();
			}
		} catch (Exception e) {
			log.error("Error while updating profile {}. {}", profileBean.getProfileName(), e.getMessage());
			throw new MacroExecutionException("Error while updating profile "+profileBean.getProfileName()+" : "+e.getMessage());}
	}

	@Override
	public void deleteProfile(String profileName) {
		log.debug("Deleting profile  :"+profileName);
		// Not wrapped in a try, so lookup or delete failures reach the caller unchanged; a missing
		// name is a no-op and only the first match is removed.
		ProfileEntity[] profiles = activeObjects.find(ProfileEntity.class, Query.select().where("PROFILE_NAME = ?", profileName));
		if (null != profiles && profiles.length > 0) {
			activeObjects.delete(profiles[0]);
			log.debug("Removed profile :{}", profiles[0].getProfileName());
		}

	}

	@Override
	public ProfileBean getProfileBeanForProfileName(String profileName) throws MacroExecutionException{
		// Stays null when no row has this name, so callers must handle a null result.
		ProfileBean profileBean = null;
		try {
			ProfileEntity[] profileEntities = activeObjects.find(ProfileEntity.class, Query.select().where("PROFILE_NAME = ?", profileName));
			if (null != profileEntities &&profileEntities.length > 0) {
				ProfileEntity destProfile = profileEntities[0];
				profileBean = GraphvizUtils.macroProfileEntityToBean(destProfile);
			}
		}catch (Exception e) {
			log.error("Error while getting profile {}. {}", profileName, e.getMessage());
			throw new MacroExecutionException("Error while getting profile "+profileName+" : "+e.getMessage());
		}
		return profileBean;
	}

	@Override
	public boolean checkProfileExists(String profileName) throws Exception{
		ArrayList<ProfileBean> profilesList= GraphvizUtils.getProfileBeansFromEntities(getProfiles());
		log.debug("profilesList : {}", profilesList.size());
		if(profilesList!=null && profilesList.size()>0)
		{
			for(ProfileBean profileBean : profilesList)
			{
				// The comparison ignores case, so with a stored profile Flow, checking flow
				// returns true, unlike the PROFILE_NAME = ? queries, whose case handling is left
				// to the database.
				if(profileBean.getProfileName().equalsIgnoreCase(profileName))
				{
					return true;

				}
				log.debug("Profile :"+profileName+" already exists");
			}
		}
		return false;
	}

	@Override
	@Transactional
	public JsonObject getProfilesForMigration() throws Exception
	{
		JsonObject profilesData = new JsonObject();
		// Only the listed columns are loaded, and each streamed row becomes one entry keyed by its
		// profile name; a later row with the same name replaces the earlier entry.
		activeObjects.stream(ProfileEntity.class, Query.select("USER, HEADER_PARAMS, URL, URL_PARAMS, ACCESS_TOKEN, PROFILE_TYPE, PASSWORD, PROFILE_NAME, ID"), profileEntity -> {
			JsonObject profileObj = new JsonObject();
			profileObj.addProperty("user", profileEntity.getUser());
			profileObj.addProperty("requestHeaders", profileEntity.getHeaderParams());
			profileObj.addProperty("url", profileEntity.getUrl());
			profileObj.addProperty("urlParameters", profileEntity.getUrlParams());
			// If the access token cannot be decrypted, the error is logged and the accessToken
			// property is left out, while the rest of that profile is still exported.
			try {
				profileObj.addProperty("accessToken", EncryptDecryptHelper.decryptText(profileEntity.getAccessToken()));
			} catch (Exception e) {
				log.error("Error while decrypting accesstoken text " + profileEntity.getProfileName());
			}
			profileObj.addProperty("type", profileEntity.getProfileType());
			// This decryption is not caught here, so an exception from it leaves the stream and
			// fails the whole export.
			profileObj.addProperty("password", EncryptDecryptHelper.decryptText(profileEntity.getPassword(), profileEntity.getPassword()));
			profilesData.add(profileEntity.getProfileName(), profileObj);
		});
		return profilesData;
	}
}
