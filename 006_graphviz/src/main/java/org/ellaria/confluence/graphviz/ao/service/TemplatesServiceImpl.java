/*
 * Keeps graphviz macro templates as ActiveObjects entities, mapping each TemplateBean onto a
 * GaldalinTemplateEntity. Reads swallow failures and return an empty list, while bulk delete and
 * add log a message in the current user's locale and rethrow. Add and update both end in
 * saveTemplate, which copies the bean's fields onto an entity and saves it; update and single
 * delete locate the entity by the bean's id.
 */
package org.ellaria.confluence.graphviz.ao.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.java.ao.DBParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.ellaria.confluence.graphviz.ao.domain.TemplateBean;
import org.ellaria.confluence.graphviz.ao.entity.GaldalinTemplateEntity;

/**
 * Service to handle the different Template operations
 */
@Component
public class TemplatesServiceImpl implements TemplatesService {

	@ComponentImport
	private final LocaleManager localeManager;
	
	@ComponentImport
	private final I18NBeanFactory i18NBeanFactory;

	private static Logger logger = LoggerFactory.getLogger(TemplatesServiceImpl.class);
	
	@ComponentImport
	private final ActiveObjects activeObjects;

	@Autowired
	public TemplatesServiceImpl(ActiveObjects activeObjects, LocaleManager localeManager, I18NBeanFactory i18NBeanFactory) {
		this.activeObjects = activeObjects;
		this.localeManager = localeManager;
		this.i18NBeanFactory = i18NBeanFactory;
	}

	/**
	 * Fetch the templates from AO
	 */
	public List<GaldalinTemplateEntity> getGaldalinTemplates() {

		// Returned unchanged if the lookup fails; both this list and the one from Arrays.asList
		// are fixed-size, so callers cannot add to the result.
		List<GaldalinTemplateEntity> galdalinTemplatesEntities = Collections.emptyList();

		try {
			galdalinTemplatesEntities = Arrays.asList(activeObjects.find(GaldalinTemplateEntity.class));
		} catch (Exception ae) {
			// The failure is logged only at debug level and not rethrown, so a caller sees an
			// empty list either way.
			logger.debug("Error while retrieving the details", ae);
		}

		return galdalinTemplatesEntities;
	}

    protected I18NBean getI18nBean()
    {
        // Picks the message bundle for the locale of the user bound to the current thread.
        return i18NBeanFactory.getI18NBean(localeManager.getLocale(AuthenticatedUserThreadLocal.get()));
    }
	
	/**
	 * Deletes templates saved into AO
	 * @throws Exception
	 */
	public void deleteGaldalinTemplates() throws Exception {
		try {
			// Loads every template row and deletes them all in one call.
			activeObjects.delete(activeObjects.find(GaldalinTemplateEntity.class));
		} catch (Exception ae) {
			logger.error(getI18nBean().getText("com.atlassian.confluence.extra.graphviz.config.error-while-deleting-galdalin-templates"), ae);
			// Rethrows the same exception after logging, so callers still see the failure.
			throw ae;
		}
	}

	/**
	 * Adds brand new template into the AO
	 */
	public void addGaldalinTemplate(TemplateBean templatesBean) throws Exception {

		try {
			// The name is given at insert time; saveTemplate then writes it again together with
			// the other fields.
			GaldalinTemplateEntity destTemplateEntity = activeObjects.create(GaldalinTemplateEntity.class,
					new DBParam("TEMPLATE_NAME", templatesBean.getTemplateName()));

			saveTemplate(destTemplateEntity, templatesBean);

		} catch (Exception ae) {
			logger.error(getI18nBean().getText("com.atlassian.confluence.extra.graphviz.config.error-while-adding-galdalin-templates"), ae);
			throw ae;
		}
	}

	/**
	 * Stores the changes of the template with the bean's id into the AO
	 */
	public void updateGaldalinTemplate(TemplateBean templatesBean) throws Exception {
		// No catch here, so a failure reaches the caller without being logged.
		saveTemplate(activeObjects.get(GaldalinTemplateEntity.class, templatesBean.getId()), templatesBean);
	}

	/**
	 * Deletes the template with the bean's id from the AO
	 */
	public void deleteGaldalinTemplate(TemplateBean templatesBean) throws Exception {
		activeObjects.delete(activeObjects.get(GaldalinTemplateEntity.class, templatesBean.getId()));
	}

	/**
	 * Copies the bean's fields into the entity and saves it
	 */
	private void saveTemplate(GaldalinTemplateEntity destTemplateEntity, TemplateBean templatesBean) {
		destTemplateEntity.setLastUpdated(templatesBean.getLastUpdatedDate());
		destTemplateEntity.setMacroName(templatesBean.getMacroName());
		destTemplateEntity.setTemplateName(templatesBean.getTemplateName());
		destTemplateEntity.setDescription(templatesBean.getDescription());
		destTemplateEntity.setWikiSyntax(templatesBean.getWikiSyntax());
		// The setters only change the entity in memory; this call writes them to the table.
		destTemplateEntity.save();
	}
	
}
