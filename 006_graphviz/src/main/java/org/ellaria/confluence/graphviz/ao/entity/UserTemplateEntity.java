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

/**
 * Still mapped, so existing UserTemplates rows remain readable, but new template data belongs in
 * GaldalinTemplateEntity.
 */
@Deprecated
@Table("UserTemplates")
@SuppressWarnings({"JpaAttributeTypeInspection", "JpaAttributeMemberSignatureInspection", "JpaAttributeMemberSignatureInspection", "JpaAttributeTypeInspection"})
public interface UserTemplateEntity extends Entity, Serializable {

    // The template name is required and unique. Unlike GaldalinTemplateEntity, it has no declared
    // length limit.
    @NotNull
    @Unique
    @Accessor("TEMPLATE_NAME")
    public String getTemplateName();

    @Mutator("TEMPLATE_NAME")
    public void setTemplateName(String templateName);

    public String getMacroName();

    public void setMacroName(String macroName);

    @StringLength(value=StringLength.UNLIMITED)
    public String getWikiSyntax();

    // The wiki syntax can be of any length.
    @StringLength(value=StringLength.UNLIMITED)
    public void setWikiSyntax(String wikiSyntax);

    public String getType();

    public void setType(String type);

    public Date getLastUpdated();

    public void setLastUpdated(Date lastUpdated);

}
