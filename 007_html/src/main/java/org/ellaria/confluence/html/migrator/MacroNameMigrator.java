/*
 * Renames the Confluence "html" macro to "html-bobswift" in stored page content and page
 * templates, and records progress in a MigrationStatus record that is saved after each item.
 * startMigration refreshes the counts, refuses to run while the status is INPROGRESS, then sends
 * pages through migrateEntityContents and templates through migratePageTemplates. Both use the
 * inner migrator, which rewrites macro definitions through XhtmlContent.updateMacroDefinitions.
 * Changed pages are saved as a new version by doMigrateContent, and templates by
 * PageTemplateManager. getMigrationStatus reloads the stored record for the UI, and the record
 * sits in a static field that every instance shares.
 */
package org.ellaria.confluence.html.migrator;

import com.atlassian.confluence.content.ContentQuery;
import com.atlassian.confluence.content.CustomContentManager;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.definition.PlainTextMacroBody;
import com.atlassian.confluence.content.render.xhtml.definition.RichTextMacroBody;
import com.atlassian.confluence.content.render.xhtml.migration.AbstractExceptionTolerantMigrator;
import com.atlassian.confluence.content.render.xhtml.migration.ExceptionTolerantMigrator;
import com.atlassian.confluence.core.BodyContent;
import com.atlassian.confluence.core.BodyType;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.core.SaveContext;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Draft;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionBuilder;
import com.atlassian.confluence.xhtml.api.MacroDefinitionUpdater;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.ImmutableList;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.ellaria.confluence.html.bean.MigrationStage;
import org.ellaria.confluence.html.bean.MigrationStatus;
import org.ellaria.confluence.html.bean.OverallMigrationStatus;
import org.ellaria.confluence.html.exception.HtmlMigrationException;
import org.ellaria.confluence.scriptutil.ScriptUtils;

/**
 * This class provides the logic for copying macro "html" to "html-bobswift"
 *
 */
@Component
public class MacroNameMigrator {
    private final Logger log = LoggerFactory.getLogger(this.getClass());

    @ComponentImport
    private final CustomContentManager contentManager;
    @ComponentImport
    private final PageTemplateManager pageTemplateManager;
    @ComponentImport
    private final XhtmlContent xhtmlContent;
    /**
     * Inner-class migrator bound to this instance, so it uses this object's xhtmlContent and
     * logger when it rewrites content.
     */
    private final HtmlMacroParamsContentEntityMigrator migrator;
    @ComponentImport
    private final UserAccessor userAccessor;
    @ComponentImport
    private final FormatSettingsManager formatSettingsManager;
    /**
     * Persists the shared MigrationStatus; it is written after every processed page or template so
     * progress can be polled mid-run.
     */
    private final MigrationStatusDao migrationStatusDao;

    /**
     * Static, so every MacroNameMigrator instance reads and writes the same status object;
     * getMigrationStatus replaces it with the stored copy, and getMigrationStatusInstance creates
     * it lazily when it is null.
     */
    private static MigrationStatus migrationStatus;

    /**
     * Creates the migrator with the Confluence services it uses
     * 
     * @param contentManager
     * @param pageTemplateManager
     * @param xhtmlContent
     * @param userAccessor
     * @param formatSettingsManager
     * @param migrationStatusDao 
     */
    @Autowired
    public MacroNameMigrator(CustomContentManager contentManager, PageTemplateManager pageTemplateManager, XhtmlContent xhtmlContent,
    final UserAccessor userAccessor, final FormatSettingsManager formatSettingsManager,final MigrationStatusDao migrationStatusDao) {
        this.contentManager = contentManager;
        this.pageTemplateManager = pageTemplateManager;
        this.xhtmlContent = xhtmlContent;
        this.userAccessor = userAccessor;
        this.formatSettingsManager = formatSettingsManager;
        this.migrationStatusDao = migrationStatusDao;
        // Created here rather than injected because it is a non-static inner class and needs this
        // enclosing instance.
        this.migrator = new HtmlMacroParamsContentEntityMigrator();
    }

    /**
     * This method migrates the macros to the new macro
     * 
     * @throws Exception
     */
    public void startMigration() throws Exception {
        // Counts are refreshed first so the finally blocks of both phases compute "remaining =
        // total with macro minus migrated" from current totals.
        getPageTemplateCounts();
        // getMigrationStatusInstance creates a NOT_STARTED status when none exists, so in practice
        // only an overall status of INPROGRESS blocks a new run.
        if (this.getMigrationStatusInstance() == null ||
        	(this.getMigrationStatusInstance() != null && !OverallMigrationStatus.INPROGRESS.equals((this.getMigrationStatusInstance().getOverallmigrationstatus())))) {

            try {
            	
                log.info("HTML_BOBSWIFT_MIGRATION_LOG: Started migration for the macro...");
                // INPROGRESS is set and saved before any content is touched, so later
                // startMigration calls are rejected and getMigrationStatus polls report the run.
                this.getMigrationStatusInstance().setOverallmigrationstatus(OverallMigrationStatus.INPROGRESS);
                StopWatch stopWatch = new StopWatch();
                ScriptUtils.safeWatchStart(stopWatch);
                String migrationStartTime=ScriptUtils.getLoggedinUserTime(this.userAccessor, formatSettingsManager);
                this.getMigrationStatusInstance().setMigrationstartdate(migrationStartTime);
                migrationStatusDao.saveMigrationStatus(this.getMigrationStatusInstance());    
                // Each getEntities or getPageTemplates call runs its query again; pages are always
                // processed before templates.
                if(this.getEntities().size()>0) {
                    migrateEntityContents(this.getEntities());
                }
                if(this.getPageTemplates().size()>0) {
                    migratePageTemplates(this.getPageTemplates());
                }

                log.info("HTML_BOBSWIFT_MIGRATION_LOG: Completed migration for both pages and templates..");
                // COMPLETED is reached only when both phases return normally; any exception thrown
                // from either phase goes to the catch below.
                this.getMigrationStatusInstance().setOverallmigrationstatus(OverallMigrationStatus.COMPLETED);
                ScriptUtils.safeWatchStop(stopWatch);
                // The commons-lang StopWatch string has the form h:mm:ss.SSS, which is what the
                // log line below reports.
                this.getMigrationStatusInstance().setTimetakenformigration(stopWatch.toString());
                	migrationStatusDao.saveMigrationStatus(this.getMigrationStatusInstance());

                	log.info("HTML_BOBSWIFT_MIGRATION_LOG: \n No. Of Pages Migarted :\n" + this.getMigrationStatusInstance().getNoofpagesmigrated() + " Html macro(s) pages were updated" + "\n"
                		+ this.getMigrationStatusInstance().getNooftemplatesmigrated() + " Html macro(s) templates were updated" + "\n" + this.getMigrationStatusInstance().getNoofpagesfailed()
                		+ " Html macro(s) pages could not be updated" + "\n" + this.getMigrationStatusInstance().getNooftemplatesfailed() + " Html macro(s) templates could not be updated" + "\n");
                	log.info("HTML_BOBSWIFT_MIGRATION_LOG: Time taken to migrate pages and templates in hh:mm:ss.ms: {}", stopWatch);
            } catch (Exception exception) {
                log.error("HTML_BOBSWIFT_MIGRATION_LOG: Exception while performing the overall migrating process :",exception);           
                // Resetting to NOT_STARTED after a failure lets a new run be started; the per-item
                // counters already written stay in the record.
                this.getMigrationStatusInstance().setOverallmigrationstatus(OverallMigrationStatus.NOT_STARTED);
                // The status save has its own try so a failing save is only logged and the
                // original exception is still the one wrapped and rethrown.
                try {
                    migrationStatusDao.saveMigrationStatus(this.getMigrationStatusInstance());
                } catch (Exception saveException) {
                    log.error("HTML_BOBSWIFT_MIGRATION_LOG: Exception while storing the migration status after a failed run : ",saveException);
                }
                throw new HtmlMigrationException("Exception while processing the migration :",exception);
            }
        } else {
            log.info("HTML_BOBSWIFT_MIGRATION_LOG: A migration already is in progress");
            throw new HtmlMigrationException("Another macro name migration is currently in progress");
        }

    }

    /**
     * Counters are local and start at zero on each run, and each increment is written straight
     * into the status. Example: with three entities where the first two save and the third cannot
     * be migrated, the status ends with 2 migrated and 1 failed.
     */
    private void migrateEntityContents(List<ContentEntityObject> entities) throws Exception {
        long numPageFailed = 0L;
        long numPageMigrated = 0L;
        long numPageToBeMigrated = 0L;
        try {
            log.info("HTML_BOBSWIFT_MIGRATION_LOG: Started migration for the pages...");
            this.getMigrationStatusInstance().setPagesmigrationstatus(OverallMigrationStatus.INPROGRESS.getValue());
            this.getMigrationStatusInstance().setMigrationstage(MigrationStage.PAGE);
            for (final ContentEntityObject entity : entities) {
            	
                log.info("HTML_BOBSWIFT_MIGRATION_LOG: Migrating content of type '{}' with title '{}'", entity.getType(), entity.getTitle());
                final BodyContent bodyContent = entity.getBodyContent();
                // Content with no body is treated as empty text and still passed through the
                // migrator.
                final String originalBodyText = bodyContent == null ? "" : bodyContent.getBody();
                final ConversionContext conversionContext = new DefaultConversionContext(entity.toPageContext());
                final ExceptionTolerantMigrator.MigrationResult migrationResult = migrator.migrate(originalBodyText, conversionContext);
                // The migrator reports no migration only when parsing throws XhtmlException, which
                // counts as a failure. Otherwise it reports success even if nothing was renamed,
                // so every parsable entity is saved as a new version.
                if (migrationResult != null && migrationResult.isMigrationPerformed()) {
                	try
                	{

                	// The clone is taken before the body is changed so doMigrateContent can pass
                	// the unchanged copy as the previous version and read its modification date.
                	final ContentEntityObject originalVersion = (ContentEntityObject)entity.clone();
                
                    // The migrated text is storage-format XHTML, so the body type is set to match
                    // before the new body is stored.
                    bodyContent.setBodyType(BodyType.XHTML);
                    bodyContent.setBody(migrationResult.getContent());
                    entity.setBodyContent(bodyContent);
                   
                    doMigrateContent(entity, originalVersion);
                    this.getMigrationStatusInstance().setNoofpagesmigrated(++numPageMigrated);
                
                	} catch(Exception exception)
                	{
                		// A failure on one entity is counted and logged, and the loop continues
                		// with the next one.
                		this.getMigrationStatusInstance().setNoofpagesfailed(++numPageFailed);
                		log.error("HTML_BOBSWIFT_MIGRATION_LOG: Unable to set body for entity With Exception Message: {} and  entity object {}",exception.getMessage(),entity.getDisplayTitle());
                	}
                } else {
                	this.getMigrationStatusInstance().setNoofpagesfailed(++numPageFailed);
                }
                // Saving after every entity makes per-item progress visible to getMigrationStatus
                // while the run continues.
                migrationStatusDao.saveMigrationStatus(this.getMigrationStatusInstance());
            }
        } catch (Exception exception) {
            // This catches errors outside the per-entity try, such as a failing status save, and
            // stops the page phase.
            log.error("HTML_BOBSWIFT_MIGRATION_LOG: Exception while migrating pages :",exception);
            throw new HtmlMigrationException("Exception while migrating the pages ",exception);
        }
        finally
        {
        	// Runs on success and on failure. Example: 10 pages counted with the macro and 7
        	// migrated leaves 3 still to be migrated.
        	numPageToBeMigrated = this.getMigrationStatusInstance().getTotalnoofpageswiththismacro() - this.getMigrationStatusInstance().getNoofpagesmigrated();
			this.getMigrationStatusInstance().setTotalnoofpagestobemigrated(numPageToBeMigrated);
			// The page phase is marked COMPLETED here even when it ended with an exception, and
			// the template phase is set to NOT_STARTED ahead of its own run.
			this.getMigrationStatusInstance().setPagesmigrationstatus(OverallMigrationStatus.COMPLETED.getValue());
			this.getMigrationStatusInstance().setTemplatesmigrationstatus(OverallMigrationStatus.NOT_STARTED.getValue());
            log.info("HTML_BOBSWIFT_MIGRATION_LOG: Completed migration for the pages...");
            try {
            	log.info("HTML_BOBSWIFT_MIGRATION_LOG: The migration details finally stored after the migration of the pages done : " + this.getMigrationStatusInstance().getMigrationStatusBuilder());
                migrationStatusDao.saveMigrationStatus(this.getMigrationStatusInstance());
            } catch (Exception exception) {
                log.error("HTML_BOBSWIFT_MIGRATION_LOG: Exception while storing the migration status for the pages : ",exception);
                // An exception thrown from a finally block replaces any exception already thrown
                // from the try block.
                throw new HtmlMigrationException("Exception while processing the migration of the pages :",exception);
            }
        }

    }

    /**
     * Follows the same counting, per-item save and finally bookkeeping as migrateEntityContents,
     * but works on the raw template content string.
     */
    private void migratePageTemplates(List<PageTemplate> pageTemplates) throws Exception {
        long numTempMigrated = 0L;
        long numTempFailed = 0L;
        long numTemplatesToBeMigrated = 0L;
        try {
            log.info("HTML_BOBSWIFT_MIGRATION_LOG: Started migration for the templates...");
            this.getMigrationStatusInstance().setTemplatesmigrationstatus(OverallMigrationStatus.INPROGRESS.getValue());
            this.getMigrationStatusInstance().setMigrationstage(MigrationStage.TEMPLATE);
            for (final PageTemplate pageTemplate : pageTemplates) {
                log.info("HTML_BOBSWIFT_MIGRATION_LOG: Migrating template with title '{}'", pageTemplate.getTitle());
                // Templates are not bound to a page, so an empty PageContext is used to build the
                // conversion context.
                final ConversionContext conversionContext = new DefaultConversionContext(new PageContext());

                final ExceptionTolerantMigrator.MigrationResult migrationResult=migrator.migrate(pageTemplate.getContent(), conversionContext);
                

                if (migrationResult != null && migrationResult.isMigrationPerformed()) {               
                	try {
                		// The clone keeps the pre-migration template so savePageTemplate receives
                		// both the new and the old version.
                		PageTemplate original =(PageTemplate)pageTemplate.clone();
                		pageTemplate.setContent(migrationResult.getContent());
                		pageTemplateManager.savePageTemplate(pageTemplate,original);
                		this.getMigrationStatusInstance().setNooftemplatesmigrated(++numTempMigrated);

                	} catch (Exception exception) {
                		this.getMigrationStatusInstance().setNooftemplatesfailed(++numTempFailed);
                		log.error("HTML_BOBSWIFT_MIGRATION_LOG: Exception while updating templates..{} page template name is {} ",exception.getMessage(), pageTemplate.getTitle());
                	} 
                } else
                {
                	// A template whose content could not be parsed counts as failed and stays
                	// unchanged.
                	this.getMigrationStatusInstance().setNooftemplatesfailed(++numTempFailed);
                }
                migrationStatusDao.saveMigrationStatus(this.getMigrationStatusInstance());
            }
        } catch (Exception exception) {
            log.error("HTML_BOBSWIFT_MIGRATION_LOG: Exception while migrating the templates :",exception);
            throw new HtmlMigrationException("Exception while processing the migration of the templates :",exception);
        } 
        finally
        {
        	// Example: 4 templates counted with the macro and 4 migrated leaves 0 to be migrated.
        	numTemplatesToBeMigrated = this.getMigrationStatusInstance().getTotalnooftemplateswiththismacro() - this.getMigrationStatusInstance().getNooftemplatesmigrated();
			this.getMigrationStatusInstance().setTotalnooftemplatestobemigrated(numTemplatesToBeMigrated);
			log.info("HTML_BOBSWIFT_MIGRATION_LOG: Completed migration for the templates...");
			// As in the page phase, the template status becomes COMPLETED whether or not the loop
			// finished normally.
			this.getMigrationStatusInstance().setTemplatesmigrationstatus(OverallMigrationStatus.COMPLETED.getValue());
            try {
                log.info("HTML_BOBSWIFT_MIGRATION_LOG: The migration details finally stored after the migration of the templates done : " + this.getMigrationStatusInstance().getMigrationStatusBuilder());
                migrationStatusDao.saveMigrationStatus(this.getMigrationStatusInstance());
            } catch (Exception exception) {
                log.error("HTML_BOBSWIFT_MIGRATION_LOG: Exception while storing the final values of the migration : ",exception);
                throw new HtmlMigrationException("Exception while processing the migration of the templates ",exception);
            }
        }

    }

    /**
     * This method picks up the latest status of the migration
     * 
     * @return MigrationStatus
     * @throws Exception
     */
    public MigrationStatus getMigrationStatus() throws Exception {
    	// Replaces the shared static status with the stored record. If the DAO returns null, the
    	// next access creates a fresh NOT_STARTED status.
    	this.setMigrationStatus(migrationStatusDao.getMigrationStatus());
    	// Counts are recomputed on every poll, so the totals reflect the content as it is now.
    	this.getPageTemplateCounts();
    	try {
    		// While a run is in progress, the live status is returned as is, without logging or
    		// saving.
    		if(OverallMigrationStatus.INPROGRESS.equals(this.getMigrationStatusInstance().getOverallmigrationstatus())){
    			return this.getMigrationStatusInstance();
       		}
    		else if (OverallMigrationStatus.COMPLETED.equals(this.getMigrationStatusInstance().getOverallmigrationstatus())) {
       			log.info("HTML_BOBSWIFT_MIGRATION_LOG: Set and get the details on  refresh from UI post migration completion");
    			this.getPageTemplateCounts();
    			this.getMigrationStatusInstance().resetAfterComplete();
    			migrationStatusDao.saveMigrationStatus(this.getMigrationStatusInstance()); 
    		}
    	} catch(Exception exception) {
    	     log.error("HTML_BOBSWIFT_MIGRATION_LOG: Exception while Loading the migration data :",exception);
    		 throw new HtmlMigrationException("Exception while Loading the migration data :",exception);
    	}
    	 log.info("HTML_BOBSWIFT_MIGRATION_LOG: Migration details before retune in getMigrationStatus : " + this.getMigrationStatusInstance().getMigrationStatusBuilder());
    	return this.getMigrationStatusInstance();
    }

    /**
     * Used for finding the pages with all the "{html}" and "ac:structured-macro ac:name="html"" macros"
     * 
     * @return
     * @throws com.atlassian.confluence.search.v2.InvalidSearchException
     */
    private List<ContentEntityObject> findContentWithHtmlMacro() throws InvalidSearchException {
    	// Runs a named content query with offset 0 and a limit of Integer.MAX_VALUE, so all
    	// matches are returned at once; ImmutableList.copyOf rejects null elements.
    	return ImmutableList.copyOf(contentManager.findByQuery(new ContentQuery("html.findAllHtmlInContents"),0, Integer.MAX_VALUE));     
    }

    /**
     * Used for finding the templates with all the "{html}" and "ac:structured-macro ac:name="html"" macros"
     * 
     * @return
     * @throws com.atlassian.confluence.search.v2.InvalidSearchException
     */
    private List<PageTemplate> findPageTemplateWithHtmlMacro() throws InvalidSearchException {
    	// Uses the same query call as for pages; the list is typed as PageTemplate without a
    	// checked cast on its elements.
    	return ImmutableList.copyOf(contentManager.findByQuery(new ContentQuery("html.findAllHtmlInPageTemplates"),0, Integer.MAX_VALUE));
    }


    /**
     * This method is used to find the total count of pages with {html} macro
     * 
     * @return
     */
    private long findHtmlMacroCount() throws InvalidSearchException {
		// Count queries return one row, and the first element is cast to Long and unboxed; an
		// empty result makes get(0) throw IndexOutOfBoundsException.
		return (Long) ImmutableList.copyOf(contentManager.findByQuery(new ContentQuery("html.findAllHtmlInContentsCount"),0, Integer.MAX_VALUE)).get(0);	
    }

    /**
     * This method is used to find the total count of templates with {html} macro
     * 
     * @return
     */
    private long findHtmlPageTemplateMacroCount() throws InvalidSearchException {    
    	// Template total behind the templates-remaining figure computed in migratePageTemplates.
    	return (Long) ImmutableList.copyOf(contentManager.findByQuery(new ContentQuery("html.findAllHtmlInContentsTemplatesCount"),0,Integer.MAX_VALUE)).get(0);
    }

    /**
     * This method is used to find the total count of pages
     * 
     * @return
     */
    private long findTotalContent() throws InvalidSearchException {
		// Total content count, stored only as a figure in the status and not used to choose what
		// gets migrated.
		return (Long) ImmutableList.copyOf(contentManager.findByQuery(new ContentQuery("html.findTotalContent"),0, Integer.MAX_VALUE)).get(0);			
    }
    /**
     * This method is used to find the total count of templates
     * 
     * @return
     */
    private long findTotalPageTemplateContent() throws InvalidSearchException {   
    	// Total template count, also stored only as a status figure.
    	return (Long) ImmutableList.copyOf(contentManager.findByQuery(new ContentQuery("html.findTotalPageTemplateContent"),0, Integer.MAX_VALUE)).get(0);
    }

    /**
     * Turns the already-modified entity into a saved new version, using originalEntity as the
     * previous state.
     */
    private void doMigrateContent(ContentEntityObject newEntity, ContentEntityObject originalEntity) throws Exception {
        //Move the modification date one second past the original version
        final Date originalLastModificationDate = originalEntity.getLastModificationDate();
        if (originalLastModificationDate != null) {
            // Example: an original modified at 12:00:00.000 gets 12:00:01.000, so the new version
            // is dated after the one it replaces.
            newEntity.setLastModificationDate(new Date(originalLastModificationDate.getTime() + 1000));
        }
        // The modifier is whoever is bound to the current thread, meaning the user who started the
        // migration.
        newEntity.setLastModifier(AuthenticatedUserThreadLocal.get());
        newEntity.setVersionComment("Macro name changed from html to html-bobswift during server to cloud migration processing.");
        // Drafts carry their own page version number, which is bumped by one to match the new
        // content.
        if (newEntity instanceof Draft) {
            ((Draft) newEntity).setPageVersion(((Draft) newEntity).getPageVersion()+1);
        }

        DefaultSaveContext context = new DefaultSaveContext(true,true,true);
        // Pages and blog posts are saved with the original as the previous version, which keeps
        // them in version history. Other content types are saved without a prior version.
        if ((newEntity instanceof Page) || (newEntity instanceof BlogPost)) {
            contentManager.saveContentEntity(newEntity, originalEntity, context);
        } else {
            contentManager.saveContentEntity(newEntity, context);
        }

    }

    /**
     * Rewrites macro definitions in storage-format content; its result tells the caller whether
     * parsing succeeded.
     */
    class HtmlMacroParamsContentEntityMigrator extends AbstractExceptionTolerantMigrator {

        @Override
        public MigrationResult migrate(String content, ConversionContext conversionContext) {
            try {
            	// updateMacroDefinitions hands each macro definition found in the content to the
            	// updater below and re-serialises the content with the returned definitions.
            	String migratedContent=xhtmlContent.updateMacroDefinitions(content, conversionContext,new MacroDefinitionUpdater() {
					@Override
					public MacroDefinition update(MacroDefinition macroDefinition) {
						// A macro named exactly "html" is renamed and its body is left as it is.
						// Any other macro has its body scanned as text for html macros nested
						// inside it.
						if (StringUtils.equals(macroDefinition.getName(), "html")) { 
							HtmlMacroParamsContentEntityMigrator.this.processParams(macroDefinition);
						} else {
							if(macroDefinition.getBody() != null) {
								String bodyContent=macroDefinition.getBody().getBody();
								// Nested macros are matched in storage form and in wiki markup.
								// For example, "{html:output=html}" becomes
								// "{html-bobswift:output=html}" and "{html}" becomes
								// "{html-bobswift}".
								if (bodyContent.contains("ac:name=\"html\"") || bodyContent.contains("{html}") || bodyContent.contains("{html:")) {
									//Rename nested html macros in both storage format and wiki markup
									String acNameChanged=bodyContent.replaceAll("ac:name=\"html\"", "ac:name=\"html-bobswift\"");	
									// The braces are escaped because replaceAll treats its first
									// argument as a regular expression.
									String markupChanged=acNameChanged.replaceAll("\\{html\\}", "{html-bobswift}");
									String markupChangedfinal=markupChanged.replaceAll("\\{html:", "{html-bobswift:");
									// The body kind is kept: plain-text bodies stay plain text and
									// every other body is rebuilt as rich text. The builder is
									// used only to produce the new body object.
									if(macroDefinition.getBody() instanceof PlainTextMacroBody) {
										MacroDefinitionBuilder builder= MacroDefinition.builder(macroDefinition.getName()).withMacroBody(new PlainTextMacroBody(markupChangedfinal));	
										macroDefinition.setBody(builder.build().getBody());
									} else {
										MacroDefinitionBuilder builder = MacroDefinition.builder(macroDefinition.getName()).withMacroBody(new RichTextMacroBody(markupChangedfinal));
										builder.build();
										macroDefinition.setBody(builder.build().getBody());
									}
								}
							}
					    }
						// The same definition object is returned after being changed in place.
						return macroDefinition;
                   }  			
					
                });
         // Success is reported whenever parsing succeeds, whether or not any macro was renamed.
         return new MigrationResult(migratedContent,true);
            } catch (XhtmlException e) {
                log.debug("HTML_BOBSWIFT_MIGRATION_LOG: Encountered an exception during Html macro migration",e);
                // On a parse failure the original content is returned unchanged with migration not
                // performed, and the exception is logged only at debug level.
                return new MigrationResult(content, false);
            }
        }
        
        
        
        private void processParams(MacroDefinition macroDefinition) {
            macroDefinition.setName("html-bobswift");	
        }
    }

    /**
     * This methods collects all the count from the page and page template objects and sets it to migrationStatus
     * 
     * @throws InvalidSearchException
     */
    private void getPageTemplateCounts() throws InvalidSearchException {
        // Runs four count queries on every call; used before a run starts and on each status poll.
        this.getMigrationStatusInstance().setTotalnoofpageswiththismacro(findHtmlMacroCount());
        this.getMigrationStatusInstance().setTotalnooftemplateswiththismacro(findHtmlPageTemplateMacroCount());
        this.getMigrationStatusInstance().setOverallnoofpages(findTotalContent());
        this.getMigrationStatusInstance().setOverallnooftemplates(findTotalPageTemplateContent());
    }


    /*
     * Setters and Getters for the local variables
     */
    public List<ContentEntityObject> getEntities() throws InvalidSearchException {
        // Public entry to the content query; it searches again on every call and caches nothing.
        return findContentWithHtmlMacro();
    }

    public List<PageTemplate> getPageTemplates() throws InvalidSearchException {
        return findPageTemplateWithHtmlMacro();
    }

    /**
     * Static, so the new status replaces the one seen by every instance.
     */
    public static void setMigrationStatus(MigrationStatus migrationStatus) {
        MacroNameMigrator.migrationStatus = migrationStatus;
    }

    /**
     * Lazily creates a default status with page, template and overall state all NOT_STARTED, so
     * callers never receive null.
     */
    public static MigrationStatus getMigrationStatusInstance() { 	
    	if(migrationStatus == null) {
            setMigrationStatus(new MigrationStatus());
            migrationStatus.setPagesmigrationstatus(OverallMigrationStatus.NOT_STARTED.getValue());
            migrationStatus.setTemplatesmigrationstatus(OverallMigrationStatus.NOT_STARTED.getValue());
            migrationStatus.setOverallmigrationstatus(OverallMigrationStatus.NOT_STARTED);
    	}
        return migrationStatus;
    }

}
