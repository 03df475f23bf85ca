/*
 * REST endpoints under /profile for creating, editing, deleting and listing profiles kept by
 * ManageProfileService. Add, update and delete return 403 unless the remote user is an admin, and
 * turn any exception into 500 with the exception message. Their finally blocks post analytics when
 * the sendStatistics setting is on, which defaults to true. A success event is posted whenever no
 * error message was recorded, so the 403 and 400 returns also post one. On update, a blank
 * password or access token is replaced by the stored value after decryption before the profile is
 * saved.
 */
package org.ellaria.confluence.graphviz.rest;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.datacentercompatibility.HostLicenseInformation;
import com.atlassian.upm.datacentercompatibility.impl.CompatibilityHostLicenseInformation;

import java.util.ArrayList;
import java.util.TreeSet;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.confluence.graphviz.service.ManageProfileService;
import org.ellaria.confluence.graphviz.util.GraphvizAnalyticsHelper;
import org.ellaria.confluence.graphviz.util.GraphvizUtils;
import org.ellaria.confluence.scriptutil.EncryptDecryptHelper;
import org.ellaria.confluence.scriptutil.bean.ProfileBean;

/**
 * Each write method follows the same pattern: admin check, work, then analytics in finally, keyed
 * on whether errorMessage was set.
 */
@Path("/profile")
public class ProfileResource {
    @ComponentImport
    private final UserManager userManager;

    private final ManageProfileService manageProfileService;
    private final Logger log = LoggerFactory.getLogger(ProfileResource.class);

    private final BandanaManager bandanaManager;

    @ComponentImport
    private final PluginLicenseManager licenseManager;

    @ComponentImport
    private final I18nResolver i18nResolver;

    /**
     * Built once from the UPM and SAL license sources, then passed to a new analytics helper on
     * each request.
     */
    private final HostLicenseInformation hostLicenseInformation;

    public ProfileResource(UserManager userManager, ManageProfileService manageProfileService,
                           BandanaManager bandanaManager, PluginLicenseManager licenseManager,
                           @ComponentImport com.atlassian.upm.api.license.HostLicenseInformation upmHostLicenseInformation,
                           @ComponentImport LicenseHandler licenseHandler,  I18nResolver i18nResolver) {
        this.userManager = userManager;
        this.manageProfileService = manageProfileService;
        this.bandanaManager = bandanaManager;
        this.licenseManager = licenseManager;
        this.i18nResolver=i18nResolver;
        this.hostLicenseInformation = new CompatibilityHostLicenseInformation(upmHostLicenseInformation, licenseHandler);
    }

    /**
     * To Add a Profile
     */
    @POST
    @Path("/profiles")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    public Response addProfile(ProfileBean profileBean) {
        // Stays null unless the catch block runs. An exception whose message is null also leaves
        // it null, and a success event is then posted.
        String errorMessage = null;
        try {
            UserKey userKey = userManager.getRemoteUserKey();
            // An anonymous request has a null user key, so it gets 403 without reaching isAdmin.
            if (userKey == null || !userManager.isAdmin(userKey)) {
                return Response.status(Response.Status.FORBIDDEN).build();
            }
            // Any existing profile with this name rejects the add with 400 and a localized
            // message, before anything is stored.
            boolean profileAlreadyExist = manageProfileService.checkProfileExists(profileBean.getProfileName());
            if (profileAlreadyExist) {
                log.error("Profile with name " + profileBean.getProfileName() + " already exists, please choose different name");
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(i18nResolver.getText("com.atlassian.confluence.extra.graphviz.profile.with.same.name.already.exists")).build();
            }
            manageProfileService.addProfile(profileBean);
            return Response.ok().build();
        } catch (Exception e) {
            errorMessage = e.getMessage();
            log.error("Error adding profile: {}",errorMessage);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        } finally {
            // The trailing true is the default used when the setting is absent. This block runs on
            // every exit path, including the early 403 and 400 returns.
            if (GraphvizUtils.getConfigValue(bandanaManager, "com.atlassian.confluence.extra.graphviz.config.sendStatistics", true)) {
                // A fresh helper is built for each request; none is kept as a field.
                GraphvizAnalyticsHelper analyticsHelper = new GraphvizAnalyticsHelper(licenseManager, hostLicenseInformation);
                if (errorMessage == null) {
                    analyticsHelper.postProfileAddAnalyticsEvent(profileBean);
                } else {
                    analyticsHelper.postErrorEvent(errorMessage);
                }
            }
        }
    }

    /**
     * To Update a Profile
     */
    @PUT()
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/profiles/{profileName}")
    public Response updateProfile(ProfileBean profileBean, @PathParam("profileName") String profileName) {
        // Same rule as in addProfile: only a caught exception sets this, and that chooses the
        // error event.
        String errorMessage = null;
        try {
            UserKey userKey = userManager.getRemoteUserKey();
            if (userKey == null || !userManager.isAdmin(userKey)) {
                return Response.status(Response.Status.FORBIDDEN).build();
            }
            boolean profileAlreadyExists = manageProfileService.checkProfileExists(profileBean.getProfileName());
            // Rejects a rename onto another existing profile. With path "alpha" and body name
            // "beta" while beta exists, the result is 400; body name "ALPHA" passes, because the
            // path name is compared ignoring case.
            if (profileAlreadyExists && !profileBean.getProfileName().equalsIgnoreCase(profileName)) {
                log.error("The profile " + profileBean.getProfileName() + " which is trying to update is already exists, please choose different name");
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity(i18nResolver.getText("com.atlassian.confluence.extra.graphviz.profile.use.of.existing.profile.name.not.allowed")).build();
            }
            // Blank password or access token in the request keep the stored values
            ProfileBean dbProfileBean;
            // Loaded by the path name, which is the name before any rename, so the stored secrets
            // come from the profile being edited.
            dbProfileBean = manageProfileService.getProfileBeanForProfileName(profileName);
            updateSecureFields(dbProfileBean, profileBean);
            // Keyed by the old name from the path, while the bean carries the new name, which is
            // how a rename is applied.
            manageProfileService.updateProfile(profileName, profileBean);
            return Response.ok().build();
        } catch (Exception e) {
            errorMessage = e.getMessage();
            log.error("Error editing profile: {}", errorMessage);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        } finally {
            if (GraphvizUtils.getConfigValue(bandanaManager, "com.atlassian.confluence.extra.graphviz.config.sendStatistics", true)) {
                GraphvizAnalyticsHelper analyticsHelper = new GraphvizAnalyticsHelper(licenseManager, hostLicenseInformation);
                if (errorMessage == null) {
                    analyticsHelper.postProfileEditAnalyticsEvent(profileBean);
                } else {
                    analyticsHelper.postErrorEvent(errorMessage);
                }
            }
        }

    }

    /**
     * To delete a profile
     */
    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/profiles/{profileName}")
    public Response deleteProfile(@PathParam("profileName") String profileName) {
        // Set only by the catch block; it decides between the delete event and the error event.
        String errorMessage = null;
        try {
            UserKey userKey = userManager.getRemoteUserKey();
            if (userKey == null || !userManager.isAdmin(userKey)) {
                return Response.status(Response.Status.FORBIDDEN).build();
            }
            // No existence check is made first, so the outcome for an unknown name is whatever the
            // service does.
            manageProfileService.deleteProfile(profileName);
            return Response.ok().build();
        } catch (Exception e) {
            errorMessage = e.getMessage();
            log.error("Error deleting profile: {}",errorMessage);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        } finally {
            if (GraphvizUtils.getConfigValue(bandanaManager, "com.atlassian.confluence.extra.graphviz.config.sendStatistics", true)) {
                GraphvizAnalyticsHelper analyticsHelper = new GraphvizAnalyticsHelper(licenseManager, hostLicenseInformation);
                if (errorMessage == null) {
                    // The delete event gets a bean holding only the profile name, since nothing
                    // else about the deleted profile is loaded.
                    ProfileBean profileBean = new ProfileBean();
                    profileBean.setProfileName(profileName);
                    analyticsHelper.postProfileDeleteAnalyticsEvent(profileBean);
                } else {
                    analyticsHelper.postErrorEvent(errorMessage);
                }
            }
        }
    }

    /**
     * Get the sorted names of all stored profiles
     */
    @GET
    @Path("/macroprofiles")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getMacroProfiles(@QueryParam("macroName") String macroNameFilter) {
        ArrayList<ProfileBean> profilesList = new ArrayList<ProfileBean>();
        try {
            // A load failure returns 500 at once, before any sorting.
            profilesList = GraphvizUtils.getProfileBeansFromEntities(manageProfileService.getProfiles());
        } catch (Exception exception) {
            log.error("Unableto Retrieve Profileslist Please try again", exception.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(exception.getMessage()).build();
        }
        // TreeSet sorts the names in natural String order and drops duplicates; the order is
        // case-sensitive, so "Beta" comes before "alpha".
        TreeSet<String> sortedKeys = new TreeSet<String>();
        for (ProfileBean profileBean : profilesList) {
            sortedKeys.add(profileBean.getProfileName());
        }
        return Response.ok(sortedKeys, MediaType.APPLICATION_JSON).build();
    }

    /**
     * Blank means null, empty or whitespace only. In that case the stored value is decrypted, so
     * the request bean carries plain text on into updateProfile. A decryption failure throws and
     * the update returns 500.
     */
    private void updateSecureFields(ProfileBean dbProfileBean, ProfileBean profileBean) throws Exception {
        profileBean.setPassword(StringUtils.isBlank(profileBean.getPassword()) ? EncryptDecryptHelper.decryptText(dbProfileBean.getPassword()) : profileBean.getPassword());
        profileBean.setAccessToken(StringUtils.isBlank(profileBean.getAccessToken()) ? EncryptDecryptHelper.decryptText(dbProfileBean.getAccessToken()) : profileBean.getAccessToken());
    }
}
