/*
 * Keeps every profile as one entry in a single map from name to profile string, held under one
 * Bandana key in the global Confluence context. Each mutating method reads the whole map, changes
 * it in memory and writes the whole map back with setValue; getProfiles only reads the map's keys.
 */
package org.ellaria.confluence.table.service;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.springframework.stereotype.Component;
import org.ellaria.confluence.table.bean.ProfileBean;

@Component
public class ManageProfileServiceImpl implements ManageProfileService {

	/**
	 * Public prefix for this app's Bandana keys; the profile map is stored under this prefix plus
	 * .profile.
	 */
	public static final String keyPrefix = "org.ellaria.confluence.table";
	private static final String PROFILE_MAP_BANDANA_KEY = keyPrefix + ".profile";
	private final BandanaManager bandanaManager;

	@Inject
	public ManageProfileServiceImpl(@ComponentImport final BandanaManager bandanaManager) {
		this.bandanaManager = bandanaManager;
	}

	/**
	 * Creates the map on first use; otherwise it adds or overwrites the entry for the bean's name,
	 * so creating profile a twice keeps only the second string. Both branches write the map back
	 * so the change is persisted.
	 */
	@Override
	public void createProfile(final ProfileBean profileBean) throws Exception {


		Map<String, String> map = (Map<String, String>) bandanaManager
				.getValue(new ConfluenceBandanaContext(), PROFILE_MAP_BANDANA_KEY);
		if (map == null) {
			map = new HashMap<>();
			map.put(profileBean.getProfileName(), profileBean.getProfileString());
			bandanaManager.setValue(new ConfluenceBandanaContext(), PROFILE_MAP_BANDANA_KEY, map);
		} else {
			map.put(profileBean.getProfileName(), profileBean.getProfileString());
			bandanaManager.setValue(new ConfluenceBandanaContext(), PROFILE_MAP_BANDANA_KEY, map);
		}
	}

	/**
	 * Expects the map to exist already. Removing the old name before the put means a rename leaves
	 * no stale entry; when the names are equal, the put simply replaces the string. Example:
	 * update("a", bean named b with string y) turns {a=x} into {b=y}.
	 */
	@Override
	public void updateProfile(final String profileName, final ProfileBean profileBean) throws Exception {

		final Map<String, String> map = (Map<String, String>) bandanaManager.getValue(new ConfluenceBandanaContext(),
				PROFILE_MAP_BANDANA_KEY);
		map.remove(profileName);
		map.put(profileBean.getProfileName(), profileBean.getProfileString());
		bandanaManager.setValue(new ConfluenceBandanaContext(), PROFILE_MAP_BANDANA_KEY, map);
	}

	/**
	 * Expects a stored map; removing a name that is absent still rewrites the unchanged map.
	 */
	@Override
	public void deleteProfile(final String profileName) throws Exception {
		final Map<String, String> map = (Map<String, String>) bandanaManager.getValue(new ConfluenceBandanaContext(),
				PROFILE_MAP_BANDANA_KEY);

		map.remove(profileName);
		bandanaManager.setValue(new ConfluenceBandanaContext(), PROFILE_MAP_BANDANA_KEY, map);
	}

	/**
	 * Returns only the names, never the profile strings, and returns an empty list when nothing
	 * has been stored.
	 */
	@Override
	public List<String> getProfiles() {
		final List<String> profileKeys = new ArrayList<>();
		Map<String, String> profiles = (Map<String, String>) bandanaManager
				.getValue(new ConfluenceBandanaContext(), PROFILE_MAP_BANDANA_KEY);

		if (profiles != null) {
			profiles.entrySet().stream().forEach(entry -> {
				profileKeys.add(entry.getKey());
			});
		}
		return profileKeys;
	}

}
