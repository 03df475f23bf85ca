/*
 * Stores profiles as Active Objects ProfileEntity rows keyed by PROFILE_NAME and converts between
 * ProfileBean and entity through ExcelUtils. Lookups by name take the first matching row. When no
 * row matches, update and delete do nothing and the lookup returns null. Failures in add, update
 * and lookup are logged and rethrown as MacroExecutionException, while getProfiles swallows its
 * errors and returns an empty list. getProfilesForMigration exports every profile as JSON with its
 * secrets decrypted.
 */
package org.ellaria.confluence.excel.service;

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

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.ellaria.confluence.excel.ao.entity.ProfileEntity;
import org.ellaria.confluence.excel.util.ExcelUtils;
import org.ellaria.confluence.scriptutil.EncryptDecryptHelper;
import org.ellaria.confluence.scriptutil.bean.ProfileBean;

@Component
@Transactional
public class ManageProfileServiceImpl implements ManageProfileService {

	protected final Logger log = LoggerFactory.getLogger(this.getClass());

	@ComponentImport
	private final ActiveObjects activeObjects;

	@Autowired
	public ManageProfileServiceImpl(ActiveObjects activeObjects) {
		this.activeObjects = activeObjects;
	}

	@Override
	public ProfileEntity addProfile(ProfileBean profileBean) throws Exception {

		log.debug("Adding profile  :" + profileBean.toString());
		ProfileEntity profileEntity = null;
		try {
			// The row is created with only the name column set, then filled from the bean by
			// ExcelUtils and saved; true is passed here and false in updateProfile.
			profileEntity = activeObjects.create(ProfileEntity.class,
					new DBParam("PROFILE_NAME", profileBean.getProfileName()));
			profileEntity = ExcelUtils.beanToProfileEntity(profileBean, profileEntity, true);
			profileEntity.save();
			log.debug("Added profile  :" + profileEntity.getProfileName());
			return profileEntity;
		} catch (SQLException sqlException) {
			log.error("Error while creating the profile {}. {}", profileBean.getProfileName(),
					sqlException.getMessage());
			throw new MacroExecutionException(
					"Error while creating profile: " + profileBean.getProfileName() + ", make sure profile name is unique.");
		} catch (Exception e) {
			log.error("Error while creating the profile {}. {}", profileBean.getProfileName(), e.getMessage());
			throw new MacroExecutionException(
					"Error while adding profile " + profileBean.getProfileName() + " : " + e.getMessage());
		}
	}
	
	@Override
	public List<ProfileEntity> getProfiles() throws Exception {
		// Starts as an empty immutable list, so a failed find returns no profiles rather than
		// null. checkProfileExists and the REST listing therefore see an empty set on errors.
		List<ProfileEntity> profileEntities = Collections.emptyList();
		try {
			profileEntities = Arrays.asList(activeObjects.find(ProfileEntity.class));
		} catch (Exception Exception) {
			Exception.printStackTrace();
			log.debug("Error while retrieving the details",Exception.getMessage());
		}
		return profileEntities;
	}

	@Override
	public void updateProfile(String profileName,ProfileBean profileBean) throws Exception {
		log.debug("Updataing profile  :" + profileBean.toString());
		try {
			ProfileEntity[] profileEntities = null;
			// A positive ID selects the row by primary key, which lets the bean carry a new name.
			// Otherwise the row is found by the bean's own name, not by the profileName argument.
			if (profileBean.getID() > 0) {
				profileEntities = activeObjects.find(ProfileEntity.class, Query.select().where("ID = ?", profileBean.getID()));
			} else {
				profileEntities = activeObjects.find(ProfileEntity.class, Query.select().where("PROFILE_NAME = ?", profileBean.getProfileName()));
			}
			// No matching row means nothing is written and no error is raised.
			if(profileEntities !=null && profileEntities.length > 0) {
				ProfileEntity destProfile = profileEntities[0];
				log.debug("Updated profile :{}", profileName);
				destProfile = ExcelUtils.beanToProfileEntity(profileBean, destProfile, false);
				destProfile.save();
			}
		} catch (Exception e) {
			log.error("Error while updating profile {}. {}", profileBean.getProfileName(), e.getMessage());
			throw new MacroExecutionException(
					"Error while updating profile " + profileBean.getProfileName() + " : " + e.getMessage());
		}
	}
	
	@Override
	public void deleteProfile(String profileName) {
		log.debug("Deleting profile  :" + profileName);
		// The match uses the database's equality on PROFILE_NAME, not the case-insensitive
		// comparison in checkProfileExists; only the first match is deleted.
		ProfileEntity[] profiles = activeObjects.find(ProfileEntity.class, Query.select().where("PROFILE_NAME = ?", profileName));
		if(profiles != null && profiles.length > 0){
			activeObjects.delete(profiles[0]);
			log.debug("Removed profile :{}", profiles[0].getProfileName());
		}
	}
	
	@Override
	public ProfileBean getProfileBeanForProfileName(String profileName) throws MacroExecutionException {
		// Stays null when no row has this name, so callers receive null rather than an exception.
		ProfileBean profileBean = null;
		try {
			ProfileEntity[] profileEntities = activeObjects.find(ProfileEntity.class, 
					Query.select().where("PROFILE_NAME = ?", profileName));
			if (profileEntities != null && profileEntities.length > 0) {
				ProfileEntity destProfile = profileEntities[0];
				profileBean = ExcelUtils.macroProfileEntityToBean(destProfile);
			}
			return profileBean;
		} catch (Exception e) {
			log.error("Error while getting profile {}. {}", profileName, e.getMessage());
			throw new MacroExecutionException(
					"Error while getting profile " + profileName + " : " + e.getMessage());
		}
	}

	@Override
	public boolean checkProfileExists(String profileName) throws Exception {
		// Loads all profiles and compares names in Java ignoring case, so "Sales" matches a stored
		// "SALES". An empty or failed load yields false.
		ArrayList<ProfileBean> profilesList = ExcelUtils.getProfileBeansFromEntities(getProfiles());
		if(profilesList != null && profilesList.size() > 0) {
			for (ProfileBean profileBean : profilesList) {
				if (profileBean.getProfileName().equalsIgnoreCase(profileName)) {
					return true;
				}
				log.debug("Profile :" + profileName + " already exists");
			}
		}
		return false;
	}

	@Override
	@Transactional
	public JsonObject getProfilesForMigration() throws Exception {
		JsonObject profilesData= new JsonObject();
		
		// Only the listed columns are fetched, and each streamed row becomes one JSON object under
		// its profile name. A repeated name replaces the earlier entry because JsonObject.add
		// overwrites existing keys.
		activeObjects.stream(ProfileEntity.class, Query.select(
				"USER, HEADER_PARAMS, URL, URL_PARAMS, ACCESS_TOKEN, PROFILE_TYPE, PASSWORD, PROFILE_NAME, ID"),profileEntity->{
					JsonObject profileObj = new JsonObject();
					profileObj.addProperty("user", profileEntity.getUser());
					profileObj.addProperty("requestHeaders", profileEntity.getHeaderParams());
					profileObj.addProperty("url", profileEntity.getUrl());
					profileObj.addProperty("urlParameters", profileEntity.getUrlParams());
					// A non-empty access token or password is decrypted with the profile name as
					// the second argument; null or empty values are copied unchanged.
					profileObj.addProperty("accessToken",StringUtils.isNotEmpty(profileEntity.getAccessToken()) ? EncryptDecryptHelper.getDecryptedString(profileEntity.getAccessToken(),profileEntity.getProfileName()) : profileEntity.getAccessToken());
				    profileObj.addProperty("password",StringUtils.isNotEmpty(profileEntity.getPassword()) ? EncryptDecryptHelper.getDecryptedString(profileEntity.getPassword(),profileEntity.getProfileName()) : profileEntity.getPassword());
				    profileObj.addProperty("type", profileEntity.getProfileType());
				    profilesData.add(profileEntity.getProfileName(), profileObj);
		});
		
	    return profilesData;
	}
}
