/*
 * Exposes REST endpoints that add, edit or rename, delete and list profiles, passing storage to
 * ManageProfileService. Add, update and delete refuse anonymous and non-admin callers with 403 and
 * turn any exception into a 500 that carries its message. In a finally block they post an
 * analytics event whenever the sendStatistics setting read from Bandana is true: a success event
 * when no exception was caught, an error event otherwise. The list endpoint has no admin check and
 * returns the profile names sorted.
 */
package org.ellaria.confluence.html.rest;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.message.I18nResolver;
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
import org.ellaria.confluence.html.service.ManageProfileService;
import org.ellaria.confluence.html.util.HTMLUtils;
import org.ellaria.confluence.html.util.HtmlAnalyticsHelper;
import org.ellaria.confluence.scriptutil.EncryptDecryptHelper;
import org.ellaria.confluence.scriptutil.bean.ProfileBean;

@Path("/")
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
     * Built once from the UPM host license and the SAL license handler, then given to every
     * HtmlAnalyticsHelper together with licenseManager.
     */
    private final HostLicenseInformation hostLicenseInformation;

    public ProfileResource(UserManager userManager, ManageProfileService manageProfileService,
            BandanaManager bandanaManager, PluginLicenseManager licenseManager,
            @ComponentImport com.atlassian.upm.api.license.HostLicenseInformation upmHostLicenseInformation,
            @ComponentImport LicenseHandler licenseHandler, I18nResolver i18nResolver) {
        this.userManager = userManager;
        this.manageProfileService = manageProfileService;
        this.bandanaManager = bandanaManager;
        this.licenseManager = licenseManager;
        this.i18nResolver = i18nResolver;

        hostLicenseInformation = new CompatibilityHostLicenseInformation(upmHostLicenseInformation, licenseHandler);
    }

    @POST
    @Path("/profiles")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addProfile(ProfileBean profileBean) {
        String errorMessage = null;
        try {

            // The check sits inside try, so finally still runs; a 403 or 400 return leaves
            // errorMessage null, and the add event is posted for those responses too.
            if (userManager.getRemoteUserKey() == null || !userManager.isAdmin(userManager.getRemoteUserKey())) {
                return Response.status(Response.Status.FORBIDDEN).build();
            }

            // A name that is already taken yields 400 with a localized message, and nothing is
            // stored.
            boolean profileAlreadyExist = manageProfileService.checkProfileExists(profileBean.getProfileName());
            if (profileAlreadyExist) {
                log.error("Profile with name " + profileBean.getProfileName()
                        + " already exists, please choose different name");
                return Response.status(Response.Status.BAD_REQUEST).entity(i18nResolver
                        .getText("org.ellaria.confluence.html.profile.with.same.name.already.exists")).build();
            }


            manageProfileService.addProfile(profileBean);


            return Response.ok().build();
        } catch (Exception e) {
            // errorMessage is the only thing the finally block uses to choose between the success
            // and error events; an exception whose message is null is treated as success there.
            errorMessage = e.getMessage();
            log.error("Error adding profile: {}", errorMessage);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        } finally {
            // Runs after every return above, including 403 and 400; the setting is read again on
            // each request, so a change applies to the next call.
            if(HTMLUtils.getConfigValue(bandanaManager, "org.ellaria.confluence.html.sendStatistics", true ))	 {
                HtmlAnalyticsHelper analyticsHelper = new HtmlAnalyticsHelper(licenseManager, hostLicenseInformation);
                if (errorMessage == null) {
                    analyticsHelper.postProfileAddAnalyticsEvent(profileBean);
                } else {
                    analyticsHelper.postErrorEvent(errorMessage);
                }
            }
        }


    }

    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/profiles/{profileName}")
    public Response updateProfile(ProfileBean profileBean, @PathParam("profileName") String profileName) {
        String errorMessage = null;
        try {

            if (userManager.getRemoteUserKey() == null || !userManager.isAdmin(userManager.getRemoteUserKey())) {
                return Response.status(Response.Status.FORBIDDEN).build();
            }

            boolean profileAlreadyExists = manageProfileService.checkProfileExists(profileBean.getProfileName());
            // A clash is allowed only when it is the profile's own name, compared ignoring case:
            // path "Alpha" with body name "alpha" proceeds, while body name "Beta" is rejected if
            // a Beta profile exists.
            if (profileAlreadyExists && !profileBean.getProfileName().equalsIgnoreCase(profileName)) {
                log.error("The profile " + profileBean.getProfileName()
                        + " which is trying to update is already exists, please choose different name");
                return Response.status(Response.Status.BAD_REQUEST).entity(
                        i18nResolver.getText("org.ellaria.confluence.html.profile.use.of.existing.profile.name.not.allowed"))
                        .build();
            }

            // Looked up by the path name, which is the name before any rename carried in the body.
            ProfileBean dbProfileBean = manageProfileService.getProfileBeanForProfileName(profileName);
            // blank secure fields keep the stored values
            updateSecureFields(dbProfileBean, profileBean);

            // The record is addressed by the old path name, while profileBean may carry a new
            // name.
            manageProfileService.updateProfile(profileName, profileBean);
            return Response.ok().build();
        } catch (Exception e) {
            errorMessage = e.getMessage();
            log.error("Error editing profile: {}", errorMessage);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        } finally {
            if(HTMLUtils.getConfigValue(bandanaManager, "org.ellaria.confluence.html.sendStatistics", true ))	 {
                HtmlAnalyticsHelper analyticsHelper = new HtmlAnalyticsHelper(licenseManager, hostLicenseInformation);
                if (errorMessage == null) {
                    analyticsHelper.postProfileEditAnalyticsEvent(profileBean);
                } else {
                    analyticsHelper.postErrorEvent(errorMessage);
                }
            }
        }
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/profiles/{profileName}")
    public Response deleteProfile(@PathParam("profileName") String profileName) {
        String errorMessage = null;
        try {
            if (userManager.getRemoteUserKey() == null || !userManager.isAdmin(userManager.getRemoteUserKey())) {
                return Response.status(Response.Status.FORBIDDEN).build();
            }

            // No existence check comes first, so an unknown name returns 200 unless deleteProfile
            // throws.
            manageProfileService.deleteProfile(profileName);
            return Response.ok().build();
        } catch (Exception e) {
            errorMessage = e.getMessage();
            log.error("Error deleting profile: {}", errorMessage);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        } finally {
            if(HTMLUtils.getConfigValue(bandanaManager, "org.ellaria.confluence.html.sendStatistics", true ))	 {
                HtmlAnalyticsHelper analyticsHelper = new HtmlAnalyticsHelper(licenseManager, hostLicenseInformation);
                if(errorMessage == null) {
                    // The delete event gets a fresh bean holding only the name, because no stored
                    // profile is loaded here.
                    ProfileBean profileBean = new ProfileBean();
                    profileBean.setProfileName(profileName);
                    analyticsHelper.postProfileDeleteAnalyticsEvent(profileBean);
                } else {
                    analyticsHelper.postErrorEvent(errorMessage);
                }

            }
        }

    }

    @GET
    @Path("/macroprofiles")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getMacroProfiles(@QueryParam("macroName") String macroNameFilter) {
        ArrayList<ProfileBean> profilesList = new ArrayList<>();

        try {
            // HTMLUtils converts the stored entities to beans before the names are taken.
            profilesList = HTMLUtils.getProfileBeansFromEntities(manageProfileService.getProfiles());
        } catch (Exception exception) {
            log.error("Unableto Retrieve Profileslist Please Tryagain", exception.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(exception.getMessage()).build();
        }

        TreeSet<String> sortedKeys = new TreeSet<>();
        for (ProfileBean profileBean : profilesList) {
            sortedKeys.add(profileBean.getProfileName());
        }
        return Response.ok(sortedKeys, MediaType.APPLICATION_JSON).build();
    }

    /**
     * For both the password and the access token, a null, empty or whitespace-only request value
     * is replaced by the stored value after EncryptDecryptHelper.decryptText; a non-blank value is
     * kept as sent. Example: password "  " becomes the decrypted stored password, while access
     * token "abc" stays "abc".
     */
    private void updateSecureFields(ProfileBean dbProfileBean, ProfileBean profileBean) throws Exception {
        //in case password is empty try fetching existing password
        profileBean.setPassword(StringUtils.isBlank(profileBean.getPassword()) ? EncryptDecryptHelper.decryptText(dbProfileBean.getPassword()) : profileBean.getPassword());
        profileBean.setAccessToken(StringUtils.isBlank(profileBean.getAccessToken()) ? EncryptDecryptHelper.decryptText(dbProfileBean.getAccessToken()) : profileBean.getAccessToken());
    }
}
