/*
 * Flat, camel-case carrier for migration counters and statuses, with the same counts and status
 * fields as MigrationStatus but without the migration stage and with an extra type string. It has
 * no logic: every accessor only reads or writes its own field. Nothing keeps the numbers
 * consistent, recomputes totals, or checks that failed plus migrated stays within the totals to be
 * migrated. Filling it from a MigrationStatus means calling each setter by hand, and fields left
 * unset stay 0 or null.
 */
package org.ellaria.confluence.html.bean;

public class MigrationAnalyticsBean {

    /**
     * All counters are primitive longs: they start at 0, so an unset count cannot be told apart
     * from a real zero, and no setter rejects negative values.
     */
    private long noOfPagesMigrated;
    private long noOfTemplatesMigrated;
    private long totalNoOfPagesWithThisMacro;
    private long totalNoOfTemplatesWithThisMacro;
    /**
     * Overall counts are stored separately from the with-this-macro and to-be-migrated totals. For
     * example, 500 overall pages, 40 with the macro and 40 to migrate are kept independently, and
     * none is derived from another.
     */
    private long overallNoOfPages;
    private long overallNoOfTemplates;
    private long noOfPagesFailed;
    private long noOfTemplatesFailed;
    private long totalNoOfPagesToBeMigrated;
    private long totalNoOfTemplatesToBeMigrated;

    private String migrationStartdate;
    /**
     * Per-stage statuses are plain strings, so they accept any text. The overall status below is
     * typed and can only hold one of the three OverallMigrationStatus constants or null.
     */
    private String pagesMigrationStatus;
    private String templatesMigrationStatus;
    private OverallMigrationStatus overallMigrationStatus;
    
    /**
     * Duration and start date are strings, and this class enforces no format or unit for them.
     */
    private String timeTakenForMigration;
    /**
     * Free-text tag with no constraint in this class.
     */
    private String type;

    public long getNoOfPagesMigrated() {
        return noOfPagesMigrated;
    }

    public void setNoOfPagesMigrated(long noOfPagesMigrated) {
        this.noOfPagesMigrated = noOfPagesMigrated;
    }

    public long getNoOfTemplatesMigrated() {
        return noOfTemplatesMigrated;
    }

    public void setNoOfTemplatesMigrated(long noOfTemplatesMigrated) {
        this.noOfTemplatesMigrated = noOfTemplatesMigrated;
    }

    public long getTotalNoOfPagesWithThisMacro() {
        return totalNoOfPagesWithThisMacro;
    }

    public void setTotalNoOfPagesWithThisMacro(long totalNoOfPagesWithThisMacro) {
        this.totalNoOfPagesWithThisMacro = totalNoOfPagesWithThisMacro;
    }

    public long getTotalNoOfTemplatesWithThisMacro() {
        return totalNoOfTemplatesWithThisMacro;
    }

    public void setTotalNoOfTemplatesWithThisMacro(long totalNoOfTemplatesWithThisMacro) {
        this.totalNoOfTemplatesWithThisMacro = totalNoOfTemplatesWithThisMacro;
    }

    public long getOverallNoOfPages() {
        return overallNoOfPages;
    }

    public void setOverallNoOfPages(long overallNoOfPages) {
        this.overallNoOfPages = overallNoOfPages;
    }

    public long getOverallNoOfTemplates() {
        return overallNoOfTemplates;
    }

    public void setOverallNoOfTemplates(long overallNoOfTemplates) {
        this.overallNoOfTemplates = overallNoOfTemplates;
    }

    public long getNoOfPagesFailed() {
        return noOfPagesFailed;
    }

    public void setNoOfPagesFailed(long noOfPagesFailed) {
        this.noOfPagesFailed = noOfPagesFailed;
    }

    public long getNoOfTemplatesFailed() {
        return noOfTemplatesFailed;
    }

    public void setNoOfTemplatesFailed(long noOfTemplatesFailed) {
        this.noOfTemplatesFailed = noOfTemplatesFailed;
    }

    public long getTotalNoOfPagesToBeMigrated() {
        return totalNoOfPagesToBeMigrated;
    }

    public void setTotalNoOfPagesToBeMigrated(long totalNoOfPagesToBeMigrated) {
        this.totalNoOfPagesToBeMigrated = totalNoOfPagesToBeMigrated;
    }

    public long getTotalNoOfTemplatesToBeMigrated() {
        return totalNoOfTemplatesToBeMigrated;
    }

    public void setTotalNoOfTemplatesToBeMigrated(long totalNoOfTemplatesToBeMigrated) {
        this.totalNoOfTemplatesToBeMigrated = totalNoOfTemplatesToBeMigrated;
    }

    public String getMigrationStartdate() {
        return migrationStartdate;
    }

    public void setMigrationStartdate(String migrationStartdate) {
        this.migrationStartdate = migrationStartdate;
    }

    public String getPagesMigrationStatus() {
        return pagesMigrationStatus;
    }

    public void setPagesMigrationStatus(String pagesMigrationStatus) {
        this.pagesMigrationStatus = pagesMigrationStatus;
    }

    public String getTemplatesMigrationStatus() {
        return templatesMigrationStatus;
    }

    public void setTemplatesMigrationStatus(String templatesMigrationStatus) {
        this.templatesMigrationStatus = templatesMigrationStatus;
    }

    public OverallMigrationStatus getOverallMigrationStatus() {
        return overallMigrationStatus;
    }

    public void setOverallMigrationStatus(OverallMigrationStatus overallMigrationStatus) {
        this.overallMigrationStatus = overallMigrationStatus;
    }

    public String getTimeTakenForMigration() {
        return timeTakenForMigration;
    }

    public void setTimeTakenForMigration(String timeTakenForMigration) {
        this.timeTakenForMigration = timeTakenForMigration;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
