/*
 * Contract for storing, renaming, removing and listing named profile strings; only the three
 * mutating methods declare checked exceptions.
 */
package org.ellaria.confluence.table.service;

import java.util.List;

import org.ellaria.confluence.table.bean.ProfileBean;

public interface ManageProfileService {

    void createProfile(ProfileBean profileBean) throws Exception;

    void updateProfile(String profileName, ProfileBean profileBean) throws Exception;

    void deleteProfile(String profileName) throws Exception;

    List<String> getProfiles();

}
