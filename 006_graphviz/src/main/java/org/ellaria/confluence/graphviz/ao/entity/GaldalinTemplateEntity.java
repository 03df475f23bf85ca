/*
 * Active Objects entity for the GaldalinTemplates table. Each row stores a named template with its
 * macro name, wiki syntax, description, type and last-updated date. The template name is required
 * and unique, and its length is capped by Constants.TEMPLATE_NAME_MAXLENGTH.
 */
package org.ellaria.confluence.graphviz.ao.entity;

import java.io.Serializable;
import java.util.Date;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;
import org.ellaria.confluence.graphviz.Constants;

@Table("GaldalinTemplates")
@SuppressWarnings({"JpaAttributeTypeInspection", "JpaAttributeMemberSignatureInspection", "JpaAttributeMemberSignatureInspection", "JpaAttributeTypeInspection"})
public interface GaldalinTemplateEntity extends Entity, Serializable {

    @NotNull
    @Unique
    @Accessor("TEMPLATE_NAME")
    public String getTemplateName();

    // The length cap sits on the mutator, which shares the TEMPLATE_NAME column with the accessor.
    @Mutator("TEMPLATE_NAME")
    @StringLength(Constants.TEMPLATE_NAME_MAXLENGTH)
    public void setTemplateName(String templateName);

    public String getMacroName();

    public void setMacroName(String macroName);

    // Unlimited length, so template bodies and descriptions are not cut to the default string
    // size.
    @StringLength(value=StringLength.UNLIMITED)
    public String getWikiSyntax();

    public void setWikiSyntax(String wikiSyntax);

    @StringLength(value=StringLength.UNLIMITED)
    public String getDescription();

    public void setDescription(String description);

    public String getType();

    public void setType(String type);

    public Date getLastUpdated();

    public void setLastUpdated(Date lastUpdated);

}
