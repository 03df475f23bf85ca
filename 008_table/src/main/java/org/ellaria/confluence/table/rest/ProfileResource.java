/*
 * Exposes REST endpoints for managing named profiles and for reading a few table settings.
 * Creating, updating and deleting a profile requires a logged-in administrator and is passed to
 * ManageProfileService, which keeps all profiles in one Bandana map; listing profiles needs only a
 * logged-in user. The remaining endpoints report the maximum attachment count from the global
 * config, read or seed an instance-wide attachment counter in Bandana, and fetch field definitions
 * through an application link. Most failures are logged and returned as a 500 response whose body
 * is the exception message.
 */
package org.ellaria.confluence.table.rest;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.TypeNotInstalledException;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.datacentercompatibility.HostLicenseInformation;
import com.atlassian.upm.datacentercompatibility.impl.CompatibilityHostLicenseInformation;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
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

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.confluence.scriptutil.ScriptUtils;
import org.ellaria.confluence.table.ao.service.GlobalConfigService;
import org.ellaria.confluence.table.ao.service.GlobalConfigServiceImpl;
import org.ellaria.confluence.table.bean.ProfileBean;
import org.ellaria.confluence.table.service.ManageProfileService;
import org.ellaria.confluence.table.service.ManageProfileServiceImpl;
import org.ellaria.confluence.table.util.ConfigurationHelper;
import org.ellaria.confluence.table.util.Util;

/**
 * Most handlers catch their own failures and build an error Response; getMaximumAttachments
 * instead lets MacroExecutionException propagate to the REST framework.
 */
@Path("/")
public class ProfileResource {
    private final UserManager userManager;
    private final Logger log = LoggerFactory.getLogger(ProfileResource.class);
    private final BandanaManager bandanaManager;
    private final PluginLicenseManager licenseManager;
    private final ManageProfileService manageProfileService;
    private final HostLicenseInformation hostLicenseInformation;
    private final ApplicationLinkService appLinkService;
    private final I18nResolver i18nResolver;
    private final GlobalConfigService configService;
    /**
     * Bandana key, in the global Confluence context, under which the instance attachment count is
     * stored; getNoOfInstanceAttachments seeds it with 0 the first time it is read.
     */
    protected static final String NO_OF_INSTANCE_ATTACHMENTS = "org.ellaria.confluence.table.noOfInstanceAttachments";

    /**
     * Resolves every dependency itself through OsgiServices lookups instead of injection; the
     * profile service and the config service are constructed here with new, over the looked-up
     * BandanaManager and ActiveObjects.
     */
    public ProfileResource() {
        log.debug("Instantiating Spring dependencies for REST V2");
        this.userManager = OsgiServices.importOsgiService(UserManager.class);
        this.bandanaManager = OsgiServices.importOsgiService(BandanaManager.class);
        // Must come after the bandanaManager assignment, because the profile service is built over
        // that field.
        this.manageProfileService = new ManageProfileServiceImpl(bandanaManager);
        this.licenseManager = OsgiServices.importOsgiService(PluginLicenseManager.class);
        // Combines the UPM host licence information and the SAL licence handler into the
        // compatibility adapter; the explicit casts only narrow the looked-up services to the
        // expected types.
        this.hostLicenseInformation = new CompatibilityHostLicenseInformation(
                (com.atlassian.upm.api.license.HostLicenseInformation) OsgiServices.importOsgiService(com.atlassian.upm.api.license.HostLicenseInformation.class),
                (LicenseHandler) OsgiServices.importOsgiService(LicenseHandler.class));
        this.appLinkService = OsgiServices.importOsgiService(ApplicationLinkService.class);
        this.i18nResolver = OsgiServices.importOsgiService(I18nResolver.class);
        this.configService = new GlobalConfigServiceImpl((ActiveObjects)OsgiServices.importOsgiService(ActiveObjects.class));
    }

    /**
     * Injection path: takes the same collaborators ready-made, and assembles only the host licence
     * adapter from its two parts.
     */
    @Inject
    public ProfileResource(@ComponentImport UserManager userManager, BandanaManager bandanaManager,
                           @ComponentImport PluginLicenseManager licenseManager, ManageProfileService manageProfileService,
                           @ComponentImport com.atlassian.upm.api.license.HostLicenseInformation upmHostLicenseInformation, LicenseHandler licenseHandler,
                           ApplicationLinkService appLinkService, GlobalConfigService configService, I18nResolver i18nResolver) {
        this.userManager = userManager;
        this.bandanaManager = bandanaManager;
        this.licenseManager = licenseManager;
        this.manageProfileService = manageProfileService;
        this.appLinkService = appLinkService;
        this.configService = configService;
        this.i18nResolver = i18nResolver;
        this.hostLicenseInformation = new CompatibilityHostLicenseInformation(upmHostLicenseInformation, licenseHandler);
    }


    /**
     * Stores the posted profile under its own name; anonymous callers and non-admins get 403.
     * Because the service writes by name into a map, posting a name that already exists replaces
     * that profile's string.
     */
    @POST
    @Path("/profiles")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    public Response createProfile(ProfileBean profileBean) {
        String errorMessage = null;
        try {
            // Checked before isAdmin, so an anonymous request gets 403 without isAdmin being asked
            // about a null key.
            if (userManager.getRemoteUserKey() == null)
                return Response.status(Response.Status.FORBIDDEN).build();

            if (!userManager.isAdmin(userManager.getRemoteUserKey())) {
                return Response.status(Response.Status.FORBIDDEN).build();
            } else {
                manageProfileService.createProfile(profileBean);
            }
            return Response.ok().build();
        } catch (Exception e) {
            // Any exception, including one from the service, becomes a 500 whose body is the
            // exception message, which may be null.
            errorMessage = e.getMessage();
            log.error("Error adding profile: {}", errorMessage);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        } finally {
            if (Util.getConfigValue(bandanaManager, "sendStatistics", true) == true) {
                //To-DO statistics
            }
        }
    }

    /**
     * Same admin gate as createProfile. The service removes the profile named in the path and
     * stores the bean under the bean's own name, so a bean with a different profileName moves the
     * profile to that new key.
     */
    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/profiles/{profileName}")
    public Response updateProfile(ProfileBean profileBean, @PathParam("profileName") String profileName) {
        String errorMessage = null;
        try {
            if (userManager.getRemoteUserKey() == null)
                return Response.status(Response.Status.FORBIDDEN).build();

            if (!userManager.isAdmin(userManager.getRemoteUserKey())) {
                return Response.status(Response.Status.FORBIDDEN).build();
            } else {
                manageProfileService.updateProfile(profileName, profileBean);
            }
            return Response.ok().build();
        } catch (Exception e) {
            errorMessage = e.getMessage();
            log.error("Error editing profile: {}", errorMessage);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        } finally {
            if (Util.getConfigValue(bandanaManager, "sendStatistics", true) == true) {
                //To-DO statistics
            }
        }
    }

    /**
     * Removes the named profile for administrators. Provided a profile map has been stored,
     * deleting a name that is not present leaves the map unchanged and still returns 200.
     */
    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/profiles/{profileName}")
    public Response deleteProfile(@PathParam("profileName") String profileName) {
        String errorMessage = null;
        try {
            if (userManager.getRemoteUserKey() == null)
                return Response.status(Response.Status.FORBIDDEN).build();

            if (!userManager.isAdmin(userManager.getRemoteUserKey())) {
                return Response.status(Response.Status.FORBIDDEN).build();
            } else {
                manageProfileService.deleteProfile(profileName);
            }
            return Response.ok().build();
        } catch (Exception e) {
            errorMessage = e.getMessage();
            log.error("Error deleting profile: {}", errorMessage);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        }
    }

    /**
     * Lists the stored profile names for any logged-in user, with no admin check. When nothing is
     * stored it returns an empty list, not an error, and the order follows the stored map's
     * iteration order.
     */
    @GET
    @Path("/getprofiles")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getProfiles() {
        // This empty list is only a starting value; the service result replaces it before the
        // response is built.
        List<String> profiles = new ArrayList<String>();
        try {
            if (userManager.getRemoteUserKey() == null)
                return Response.status(403).build();
            profiles = manageProfileService.getProfiles();
        } catch (Exception e) {
            log.error("Error loading profiles ", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        }
        return Response.ok(profiles, MediaType.APPLICATION_JSON).build();
    }

    /**
     * Hands the limit computation to Util, passing a ConfigurationHelper that wraps the global
     * config service.
     */
    @GET
    @Path("/getMaxAttachments")
    public Response getMaximumAttachments() throws MacroExecutionException {
        return Response.ok(Util.getMaximumAttachments(new ConfigurationHelper(configService))).build();
    }

    @GET
    @Path("/getNoOfInstanceAttachments")
    public Response getNoOfInstanceAttachments() {
        // Uses the global context rather than a space context, so one counter is shared by the
        // whole instance.
        ConfluenceBandanaContext confluenceBandanaContext = new ConfluenceBandanaContext();
        // Seeds the counter with 0 on first access, so this GET can write. The response body is
        // then 0 rather than empty, and later readers find a stored value. The second getValue
        // reads back the value just written.
        if (bandanaManager.getValue(confluenceBandanaContext, NO_OF_INSTANCE_ATTACHMENTS) == null) {
            bandanaManager.setValue(confluenceBandanaContext, NO_OF_INSTANCE_ATTACHMENTS, Integer.valueOf(0));
        }
        return Response.ok(bandanaManager.getValue(confluenceBandanaContext, NO_OF_INSTANCE_ATTACHMENTS)).build();
    }

    /**
     * Returns field definitions fetched through the application link named by appId, after
     * Util.parseResult has processed them. A blank appId, or an id that matches no link, falls
     * through to 204 No Content; lookup and transfer failures become 500.
     */
    @GET
    @Path("/fields")
    public Response getFields(@QueryParam("appId") String applinkId) {
        InputStream inputStream = null;
        try {
            if (StringUtils.isNotBlank(applinkId)) {
                ApplicationLink appLink = appLinkService.getApplicationLink(new ApplicationId(applinkId));
                if (appLink != null) {
                    // Relative path passed to ScriptUtils together with the resolved link.
                    String uri = "/rest/api/2/field";
                    inputStream = ScriptUtils.retrieveDataFromAppLink(null, appLink, uri, null, i18nResolver, "org.ellaria.confluence");
                    String result = ScriptUtils.getStreamAsString(inputStream, "");
                    return Response.ok(Util.parseResult(result)).build();
                }
            }

        } catch (TypeNotInstalledException e1) {
            log.error("Error fetching fields ", e1);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e1.getMessage()).build();

        } catch (MacroExecutionException e) {
            log.error("Error loading fields ", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        } catch (IOException e) {
            log.error("Error loading fields ", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
        } finally {
            // Runs on every exit, including the early returns; closeQuietly accepts the null
            // stream that remains when no request was made.
            IOUtils.closeQuietly(inputStream);
        }
        // Reached only when appId is blank or no link matches it.
        return Response.status(Response.Status.NO_CONTENT).build();
    }

}
