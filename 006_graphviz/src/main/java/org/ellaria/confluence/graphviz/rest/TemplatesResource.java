/*
 * REST endpoints at the root path for reading and maintaining macro templates through
 * TemplatesService. Reads, the per-macro list and a single template body, need only a logged-in
 * user, while add, update and delete need an admin; both otherwise return 403. Each write stamps
 * lastUpdatedDate with the current time and replies with the full template list read again after
 * the change. Failures reply with a message: reads use 404 with localized text resolved for the
 * current user's locale, and writes use 304.
 */
package org.ellaria.confluence.graphviz.rest;

import com.atlassian.confluence.importexport.resource.WritableDownloadResourceManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import java.util.ArrayList;
import java.util.Date;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.confluence.graphviz.ao.domain.TemplateBean;
import org.ellaria.confluence.graphviz.ao.service.TemplatesService;
import org.ellaria.confluence.graphviz.util.GraphvizUtils;

@Path("/")
public class TemplatesResource {
    private final TemplatesService templatesService;

    private final Logger log = LoggerFactory.getLogger(TemplatesResource.class);

    @ComponentImport
    private final UserManager userManager;

    @ComponentImport
    private final LocaleManager localeManager;

    @ComponentImport
    private final I18NBeanFactory i18NBeanFactory;
    /**
     * Instance created in the constructor and used only for getTemplateMacroBody; the other
     * helpers here are called statically.
     */
    GraphvizUtils graphvizUtils = null;


    public TemplatesResource(TemplatesService templatesService,UserManager userManager,I18NBeanFactory i18NBeanFactory,LocaleManager localeManager,WritableDownloadResourceManager writableDownloadResourceManager) {
        this.templatesService = templatesService;
        this.userManager = userManager;
        this.i18NBeanFactory=i18NBeanFactory;
        this.localeManager=localeManager;
        graphvizUtils= new GraphvizUtils();
    }

    /**
     * Get all templates stored for specified macro
     */
    @GET
    @Path("/templates")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getTemplates(@QueryParam("macroName") String macroNameFilter) {
        ArrayList<TemplateBean> macroNameFilteredList = new ArrayList<TemplateBean>();
        try {
            UserKey userKey = userManager.getRemoteUserKey();
            // Only anonymous callers are refused; any logged-in user may read templates.
            if (userKey == null ) {
                return Response.status(403).build();
            }
            macroNameFilteredList = getAllTemplatesForMacro(macroNameFilter);
        } catch (Exception e) {
            // Any failure, including a null macro name on a stored template, answers 404 with the
            // localized loading error.
            String errorMessage = getI18nBean().getText("com.atlassian.confluence.extra.graphviz.config.error-loading-templates");
            log.error("Error loading templates ", e);
            return Response.status(Response.Status.NOT_FOUND).entity(errorMessage).build();
        }
        return Response.ok(macroNameFilteredList, MediaType.APPLICATION_JSON).build();
    }

    /**
     * To get the template with its macro body.
     */
    @GET
    @Path("/templatebody")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getTemplateBody(@QueryParam("templateName") String templateName) {
        try {
            UserKey userKey = userManager.getRemoteUserKey();
            if (userKey == null ) {
                return Response.status(403).build();
            }
            // The template is looked up by name through the helper, and the returned bean is sent
            // as JSON.
            TemplateBean templateBean=graphvizUtils.getTemplateMacroBody(templateName,templatesService);
            return Response.ok(templateBean, MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            String errorMessage = getI18nBean().getText("com.atlassian.confluence.extra.graphviz.config.error-loading-templates");
            log.error("Error loading templates ", e);
            return Response.status(Response.Status.NOT_FOUND).entity(errorMessage).build();
        }

    }

    /**
     * Stores the given template, stamped with the current date, and returns all templates
     */
    @POST
    @Path("/template")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    public Response addUserTemplate(TemplateBean templatesBean) throws Exception {
        try {
            UserKey userKey = userManager.getRemoteUserKey();
            if (userKey == null || !userManager.isAdmin(userKey)) {
                return Response.status(403).build();
            }
            // The response is the full template list as stored with the new template.
            templatesBean.setLastUpdatedDate(new Date());
            // A duplicate name is reported by the service as an exception, which the catch below
            // recognises by its message.
            templatesService.addGaldalinTemplate(templatesBean);
            return Response.ok(getAllTemplates(), MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            // Both branches answer 304 with the exception's own message; the localized text built
            // below is only logged.
            if(e.getMessage().contains("Duplicate template name found")){
                return Response.status(Response.Status.NOT_MODIFIED).entity(e.getMessage()).build();
            }
            String errorMessage = getI18nBean().getText("com.atlassian.confluence.extra.graphviz.config.error-loading-templates");
            log.error("Error loading templates ", errorMessage);
            return Response.status(Response.Status.NOT_MODIFIED).entity(e.getMessage()).build();
        }

    }

    /**
     * Stores the changes of the given template, stamped with the current date, and returns all
     * templates
     */
    @PUT
    @Path("/template")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    public Response updateUserTemplate(TemplateBean templatesBean) {
        try {
            UserKey userKey = userManager.getRemoteUserKey();
            if (userKey == null || !userManager.isAdmin(userKey)) {
                return Response.status(403).build();
            }
            templatesBean.setId(templatesBean.getId());
            templatesBean.setLastUpdatedDate(new Date());
            // The date set on the line above is saved with the other changes, and the reply then
            // reads the whole list back.
            templatesService.updateGaldalinTemplate(templatesBean);
            return Response.ok(getAllTemplates(), MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            String errorMessage = getI18nBean().getText("com.atlassian.confluence.extra.graphviz.config.error-loading-templates");
            log.error("Error loading templates ", e);
            return Response.status(Response.Status.NOT_MODIFIED).entity(errorMessage).build();
        }

    }

    /**
     * Deletes the given template and returns all templates to an admin
     */
    @POST
    @Path("/deletetemplate")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    public Response deleteTemplate(TemplateBean templatesBean) {
        try {
            UserKey userKey = userManager.getRemoteUserKey();
            if (userKey == null || !userManager.isAdmin(userKey)) {
                return Response.status(403).build();
            }
            // On success the reply holds the list as it is after the delete, so the client can
            // redraw it without another call.
            templatesService.deleteGaldalinTemplate(templatesBean);
            // The response is the full template list as left.
            return Response.ok(getAllTemplates(), MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            String errorMessage = getI18nBean().getText("com.atlassian.confluence.extra.graphviz.config.error-loading-templates");
            log.error("Error loading templates ", e);
            return Response.status(Response.Status.NOT_MODIFIED).entity(errorMessage).build();
        }

    }

    /**
     * To get all the templates
     */
    private ArrayList<TemplateBean> getAllTemplates() throws Exception {
        // Converts the stored entities into beans on each call, so every reply reflects the
        // current stored state.
        return GraphvizUtils.getTemplateBeansFromEntities(templatesService.getGaldalinTemplates());
    }

    /**
     * Keeps the templates whose macro name equals the filter ignoring case, so the filter
     * "GRAPHVIZ" matches "graphviz". A null filter matches nothing, because equalsIgnoreCase(null)
     * is false, and an empty list is returned.
     */
    private ArrayList<TemplateBean> getAllTemplatesForMacro(String macroNameFilter) throws Exception {
        ArrayList<TemplateBean> templatesList = new ArrayList<>();
        ArrayList<TemplateBean> tempList =GraphvizUtils.getTemplateBeansFromEntities(templatesService.getGaldalinTemplates());
        for (TemplateBean templateBean : tempList) {
            if (templateBean.getMacroName().equalsIgnoreCase(macroNameFilter))
                templatesList.add(templateBean);
        }
        return templatesList;
    }
    /* ------------------------------------------------------------------------------------------------------------
     * INTERNATIONALIZATION FUNCTIONS
     * --------------------------------------------------------------------------------------------------------- */
    protected I18NBean getI18nBean() {
        // Resolves messages in the locale of the user bound to the current request thread.
        return i18NBeanFactory.getI18NBean(localeManager.getLocale(AuthenticatedUserThreadLocal.get()));
    }
}
