package org.ellaria.confluence.graphviz.ao.service;

import java.util.List;

import org.ellaria.confluence.graphviz.ao.domain.TemplateBean;
import org.ellaria.confluence.graphviz.ao.entity.GaldalinTemplateEntity;

/**
 * Service to handle the different Template operations
 */
public interface TemplatesService {

	/**
	 * Deletes templates saved into AO
	 * @throws Exception
	 */
	void deleteGaldalinTemplates() throws Exception;

	/**
	 * Fetch the templates from AO
	 */
	List<GaldalinTemplateEntity> getGaldalinTemplates() throws Exception;

	/**
	 * Adds brand new template into the AO
	 */
	void addGaldalinTemplate(TemplateBean templatesBean) throws Exception;

	/**
	 * Stores the changes of the template with the bean's id into the AO
	 */
	void updateGaldalinTemplate(TemplateBean templatesBean) throws Exception;

	/**
	 * Deletes the template with the bean's id from the AO
	 */
	void deleteGaldalinTemplate(TemplateBean templatesBean) throws Exception;

}
