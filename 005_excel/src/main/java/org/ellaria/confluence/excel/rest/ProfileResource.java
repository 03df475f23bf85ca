/*
 * Exposes REST endpoints to create, update and delete stored profiles, plus a read endpoint that
 * lists profile names, and hands all storage to ManageProfileService. Each write endpoint first
 * requires a logged-in administrator and answers 403 otherwise, then applies name-clash checks
 * before calling the service. Any exception from the service becomes a 500 response whose body is
 * the exception message. On update, the stored profile is read first so decryptPassword can
 * compare the submitted password with the stored one.
 */
package org.ellaria.confluence.excel.rest;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;

import java.util.ArrayList;
import java.util.TreeSet;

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
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.confluence.excel.service.ManageProfileService;
import org.ellaria.confluence.excel.util.ExcelUtils;
import org.ellaria.confluence.scriptutil.EncryptDecryptHelper;
import org.ellaria.confluence.scriptutil.bean.ProfileBean;

@Path("/")
public class ProfileResource {

	@ComponentImport
    private final UserManager userManager;
	
    private final ManageProfileService manageProfileService;
	
    private final Logger log = LoggerFactory.getLogger(ProfileResource.class);
    
    @ComponentImport
    private final I18nResolver i18nResolver;

	/**
	 * Used when the class is created without injection: each of the three dependencies is looked
	 * up from the OSGi service registry instead.
	 */
	public ProfileResource() {
		log.debug("Instantiating Spring dependencies for REST V2");
        this.userManager = (UserManager) OsgiServices.importOsgiService(UserManager.class);
        this.manageProfileService = (ManageProfileService) OsgiServices.importOsgiService(ManageProfileService.class);
        this.i18nResolver = (I18nResolver) OsgiServices.importOsgiService(I18nResolver.class);
	}
	
	/**
	 * Constructor used by the injection framework; it receives the same three dependencies that
	 * the no-argument constructor looks up.
	 */
	@Inject
	public ProfileResource(UserManager userManager, ManageProfileService manageProfileService, I18nResolver i18nResolver) {
        this.userManager = userManager;
        this.manageProfileService = manageProfileService;
        this.i18nResolver = i18nResolver;
    }
	
	@POST
	@Path("/profiles")
	@Produces({ MediaType.APPLICATION_JSON })
	@Consumes({ MediaType.APPLICATION_JSON })
	public Response addProfile(final ProfileBean profileBean) {
		String errorMessage = null;
        try
        {
            // The null check short-circuits, so isAdmin is never called with a null key and
            // anonymous requests get 403.
            if (userManager.getRemoteUserKey() == null || !userManager.isAdmin(userManager.getRemoteUserKey()))
            {
                return Response.status(Status.FORBIDDEN).build();
            }                    
                            
            // The existence check ignores case, so adding "Sales" is rejected with 400 when
            // "sales" is already stored.
            boolean profileAlreadyExist = manageProfileService.checkProfileExists(profileBean.getProfileName());
            if (profileAlreadyExist) {
            	log.error("Profile with name " + profileBean.getProfileName()
				+ " already exists, please choose different name");
                return Response.status(Status.BAD_REQUEST).entity(i18nResolver.getText("org.ellaria.confluence.excel.profile.with.same.name.already.exists")).build();
            }
            manageProfileService.addProfile(profileBean);
       } catch (Exception e) {
        errorMessage = e.getMessage();
        log.error("Error adding profile: {}",errorMessage);
        return Response.status(Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
       }           
       return Response.ok().build();
	}
	
	@PUT
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/profiles/{profileName}")
	public Response updateProfile(final ProfileBean profileBean, @PathParam("profileName") final String profileName) {
		String errorMessage = null;
        try {
            if (userManager.getRemoteUserKey() == null || !userManager.isAdmin(userManager.getRemoteUserKey())) {
                return Response.status(Status.FORBIDDEN).build();
            }
            // A rename is blocked only when the new name is taken and differs from the path name.
            // For example, path "Sales" with body name "SALES" passes because the names match
            // ignoring case, while body name "HR" returns 400 when "HR" already exists.
            boolean profileAlreadyExists = manageProfileService.checkProfileExists(profileBean.getProfileName());
			if (profileAlreadyExists && !profileBean.getProfileName().equalsIgnoreCase(profileName)) {
            	log.error("The profile "+profileBean.getProfileName()+" which is trying to update is already exists, please choose different name");
                return Response.status(Status.BAD_REQUEST).entity(i18nResolver.getText("org.ellaria.confluence.excel.profile.use.of.existing.profile.name.not.allowed")).build();
            }
			// The stored copy is read by the current (path) name; decryptPassword compares the
			// submitted password against it before the update is written under that same name.
			ProfileBean dbProfileBean = manageProfileService.getProfileBeanForProfileName(profileName);
			manageProfileService.updateProfile(profileName, decryptPassword(profileBean, dbProfileBean));
        } catch (Exception e) {
             errorMessage = e.getMessage();
             log.error("Error editing profile: {}",errorMessage);
             return Response.status(Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
           }           
        return Response.ok().build();
	}
	
	@DELETE
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/profiles/{profileName}")
	public Response deleteProfile(@PathParam("profileName") final String profileName) {
		String errorMessage = null;
        try {
            if (userManager.getRemoteUserKey() == null || !userManager.isAdmin(userManager.getRemoteUserKey())) {
                return Response.status(Status.FORBIDDEN).build();
            }    
            manageProfileService.deleteProfile(profileName);
        } catch (Exception e) {
            errorMessage = e.getMessage();
            log.error("Error deleting profile: {}",errorMessage);
            return Response.status(Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
           }           
        return Response.ok().build();
	}
	
	@GET
	@Path("/macroprofiles")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getMacroProfiles(@QueryParam("macroName") String macroNameFilter) {
		ArrayList<ProfileBean> profilesList = new ArrayList<ProfileBean>();
		try {
			// If loading fails, a 500 carrying the exception message is returned instead of a
			// partial list.
			profilesList = ExcelUtils.getProfileBeansFromEntities(manageProfileService.getProfiles());
		} catch (Exception Exception) {
			log.error("Unable to Retrieve Profileslist Please Tryagain",Exception.getMessage());
			 return Response.status(Status.INTERNAL_SERVER_ERROR).entity(Exception.getMessage()).build();
		}
		// The TreeSet drops duplicate names and orders them by case-sensitive String order, so
		// names "b", "A", "a" come back as ["A", "a", "b"].
		TreeSet<String> sortedKeys = new TreeSet<String>();
		for (final ProfileBean profileBean : profilesList) {
			sortedKeys.add(profileBean.getProfileName());
		}
		return Response.ok(sortedKeys, "application/json").build();
	}
	
	/**
	 * Returns the same bean. Its password changes only when it is non-blank and exactly equal to
	 * the stored password, in which case it is replaced by EncryptDecryptHelper.decryptText of
	 * that value. A blank or different password, such as a newly typed one, is passed on as sent.
	 */
	private ProfileBean decryptPassword(ProfileBean profileBean, ProfileBean dbProfileBean)
			throws Exception {
		if (StringUtils.isNotBlank(profileBean.getPassword()) && dbProfileBean.getPassword().equals(profileBean.getPassword())) {
			String decrptedPwd = EncryptDecryptHelper.decryptText(profileBean.getPassword());
			profileBean.setPassword(decrptedPwd);
		}
		return profileBean;
	}
}
