/*
 * Stores and reads connection profiles through Active Objects. Creation inserts a row keyed by
 * profile name, then copies the bean's fields onto it through HTMLUtils.beanToProfileEntity, which
 * encrypts the password and access token; updates reuse that mapper in its copy-everything mode.
 * Lookups by name take the first matching row, while checkProfileExists loads every profile and
 * compares names ignoring case. getProfilesForMigration streams selected columns into one JSON
 * object keyed by profile name, with secrets decrypted. Failures in writes and single lookups are
 * logged and rethrown as MacroExecutionException.
 */
package org.ellaria.confluence.html.service;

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
import org.ellaria.confluence.html.ao.entity.ProfileEntity;
import org.ellaria.confluence.html.util.HTMLUtils;
import org.ellaria.confluence.scriptutil.EncryptDecryptHelper;
import org.ellaria.confluence.scriptutil.bean.ProfileBean;

/**
 * Methods used for creating, updating or deleting a profile
 */
@Component
@Transactional
public class ManageProfileServiceImpl implements ManageProfileService {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * The Active Objects service is imported from the host application through the plugin scanner,
     * and every persistence call in this class goes through it.
     */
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
            // The row is inserted here with only PROFILE_NAME set; the other fields reach the
            // database only through the save() below.
            profileEntity = activeObjects.create(ProfileEntity.class,
                    new DBParam[]{new DBParam("PROFILE_NAME", profileBean.getProfileName())});
            // With create=true only non-blank bean fields are copied, the password and access
            // token are encrypted, and a blank profile name throws; that exception lands in the
            // generic catch below and is wrapped again.
            profileEntity = HTMLUtils.beanToProfileEntity(profileBean, profileEntity, true);
            profileEntity.save();
            log.debug("Added profile  :" + profileEntity.getProfileName());
            return profileEntity;
        } catch (SQLException sqlException) {
            log.error("Error while creating the profile {}. {}", profileBean.getProfileName(), sqlException.getMessage());
            // An SQLException from the insert or save is reported as a possible duplicate name,
            // and the message passed to the caller leaves out the SQL detail.
            throw new MacroExecutionException(
                    "Error while creating profile: " + profileBean.getProfileName() + ", make sure profile name is unique.");
        } catch (Exception e) {
            // At debug level the whole exception is passed so its stack trace can be logged;
            // otherwise only its message is logged.
            if (log.isDebugEnabled()) {
                log.debug("Error while creating the profile {}. {}", profileBean.getProfileName(), e);
            } else {
                log.error("Error while creating the profile {}. {}", profileBean.getProfileName(), e.getMessage());
            }
            throw new MacroExecutionException("Error while adding profile " + profileBean.getProfileName() + " : " + e.getMessage());
        }
    }

    @Override
    public List<ProfileEntity> getProfiles() throws Exception {
        // Stays empty if the query throws, so callers get an empty list rather than an exception.
        List<ProfileEntity> profileEntities = Collections.emptyList();
        try {
            // Arrays.asList wraps the returned array in a fixed-size list, so adding or removing
            // elements throws UnsupportedOperationException.
            profileEntities = Arrays.asList(activeObjects.find(ProfileEntity.class));
        } catch (Exception exception) {
            exception.printStackTrace();
            log.debug("Error while retrieving the details", exception.getMessage());
        }
        return profileEntities;
    }

    @Override
    public void updateProfile(String profileName, ProfileBean profileBean) throws Exception {
        log.debug("Updataing profile  :" + profileBean.toString());
        try {
            ProfileEntity[] profileEntities = null;
            // A positive ID selects the row by primary key, which lets the name itself be changed;
            // with an ID of 0 or less the bean's own name is used, and the profileName argument
            // only appears in the log.
            if (profileBean.getID() > 0) {
                profileEntities = activeObjects
                        .find(ProfileEntity.class, Query.select()
                                .where("ID = ?", profileBean.getID()));
            } else {
                profileEntities = activeObjects
                        .find(ProfileEntity.class, Query.select()
                                .where("PROFILE_NAME = ?", profileBean.getProfileName()));
            }

            // When no row matches, nothing is written and no error is raised.
            if (profileEntities != null && profileEntities.length > 0) {
                ProfileEntity destProfile = profileEntities[0];
                log.debug("Updated profile :{}", profileName);
                // With create=false every field is copied, including blank or null ones, so the
                // bean must carry the complete profile; the password and access token are passed
                // through encryptText again before being stored.
                destProfile = HTMLUtils.beanToProfileEntity(profileBean, destProfile, false);
                destProfile.save();
            }

        } catch (Exception e) {
            log.error("Error while updating profile {}. {}", profileBean.getProfileName(), e.getMessage());
            throw new MacroExecutionException("Error while updating profile " + profileBean.getProfileName() + " : " + e.getMessage());
        }
    }

    @Override
    public void deleteProfile(String profileName) {
        log.debug("Deleting profile  :" + profileName);

        // Only the first row with exactly this name is deleted, and query errors here propagate as
        // they are, without being wrapped.
        ProfileEntity[] profiles = activeObjects
                .find(ProfileEntity.class, Query.select()
                        .where("PROFILE_NAME = ?", profileName));
        if (profiles != null && profiles.length > 0) {
            activeObjects.delete(profiles[0]);
            log.debug("Removed profile :{}", profiles[0].getProfileName());
        }
    }

    @Override
    public ProfileBean getProfileBeanForProfileName(String profileName) throws MacroExecutionException {
        ProfileBean profileBean = null;
        try {
            ProfileEntity[] profileEntities = activeObjects
                    .find(ProfileEntity.class, Query.select().where("PROFILE_NAME = ?", profileName));
            if (profileEntities != null && profileEntities.length > 0) {
                ProfileEntity destProfile = profileEntities[0];
                // macroProfileEntityToBean copies the password and access token as stored, without
                // decrypting them, unlike profileEntityToBean.
                profileBean = HTMLUtils.macroProfileEntityToBean(destProfile);
            }
            // Null is returned when no row has this name.
            return profileBean;
        } catch (Exception e) {
            log.error("Error while getting profile {}. {}", profileName, e.getMessage());
            throw new MacroExecutionException("Error while getting profile " + profileName + " : " + e.getMessage());
        }
    }

    @Override
    public boolean checkProfileExists(String profileName) throws Exception {
        // Every stored profile is loaded and converted, which decrypts each stored password and
        // token only so that the names can be compared.
        ArrayList<ProfileBean> profilesList = HTMLUtils.getProfileBeansFromEntities(getProfiles());
        if (profilesList != null && profilesList.size() > 0) {
            for (ProfileBean profileBean : profilesList) {
                // The comparison ignores case, so "Prod" matches a stored "prod", while the other
                // lookups in this class compare PROFILE_NAME with an equality query.
                if (profileBean.getProfileName().equalsIgnoreCase(profileName)) {
                    return true;
                } else {
                    log.debug("Profile :" + profileName + " already exists");
                }
            }
        }
        return false;
    }

    @Override
    @Transactional
    public JsonObject getProfilesForMigration() throws Exception {
        JsonObject profilesData = new JsonObject();

        // Only the listed columns are selected, so each streamed entity exposes just these fields;
        // the callback runs once per row.
        activeObjects.stream(ProfileEntity.class,
                Query.select("USER, HEADER_PARAMS, URL, URL_PARAMS, ACCESS_TOKEN, PROFILE_TYPE, PASSWORD, PROFILE_NAME, ID"),
                profileEntity -> {
                    JsonObject profileObj = new JsonObject();
                    profileObj.addProperty("user", profileEntity.getUser());
                    profileObj.addProperty("requestHeaders", profileEntity.getHeaderParams());
                    profileObj.addProperty("url", profileEntity.getUrl());
                    profileObj.addProperty("urlParameters", profileEntity.getUrlParams());
                    // If decryption fails, the accessToken property is left out and processing
                    // continues with the next field.
                    try {
                        profileObj.addProperty("accessToken", EncryptDecryptHelper.decryptText(
                                profileEntity.getAccessToken()));
                    } catch (Exception e) {
                        log.error("Error while decrypting accesstoken text " + profileEntity.getProfileName());
                    }
                    profileObj.addProperty("type", profileEntity.getProfileType());
                    try {
                        profileObj.addProperty("password", EncryptDecryptHelper.decryptText(
                                profileEntity.getPassword()));
                    } catch (Exception e) {
                        log.error("Error while decrypting password text " + profileEntity.getProfileName());
                    }
                    // Keys are profile names, so a later row with the same name replaces an
                    // earlier one in the result.
                    profilesData.add(profileEntity.getProfileName(), profileObj);
                });
        return profilesData;
    }
}
