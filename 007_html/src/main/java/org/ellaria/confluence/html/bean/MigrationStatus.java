/*
 * Serializable record of one migration run: pages and templates migrated, failed and still to be
 * migrated, per-stage and overall statuses, the current stage, the start date and the time taken.
 * Besides the accessors, three methods work on these shared fields. getMigrationStatusBuilder
 * renders most of them into one pipe-delimited string, hasErrors checks the two failure counters,
 * and resetAfterComplete clears per-run progress while keeping the totals. Read hasErrors before
 * resetAfterComplete, because the reset zeroes the failure counters it checks.
 */
package org.ellaria.confluence.html.bean;

import java.io.Serializable;

/**
 * bean for holding the migration status
 */
public class MigrationStatus implements Serializable {

	/**
	 * Fixes the serialization stream version, so adding or removing fields does not by itself make
	 * earlier serialized instances unreadable; changing a field's type to an incompatible one
	 * still would.
	 */
	private static final long serialVersionUID = 1L;

	private long noofpagesmigrated;
	private long nooftemplatesmigrated;
	private long totalnoofpageswiththismacro;
	private long totalnooftemplateswiththismacro;
	private long overallnoofpages;
	private long overallnooftemplates;
	private long noofpagesfailed;
	private long nooftemplatesfailed;
	private long totalnoofpagestobemigrated;
	private long totalnooftemplatestobemigrated;
	private String migrationstartdate;
	/**
	 * Per-stage statuses are strings. resetAfterComplete fills them with OverallMigrationStatus
	 * values, so after a reset they hold NOT_STARTED, though the setters accept any text.
	 */
	private String pagesmigrationstatus;
	private String templatesmigrationstatus;
	private OverallMigrationStatus overallmigrationstatus;
	private MigrationStage migrationstage;
	private String timetakenformigration;

	public long getNoofpagesmigrated() {
		return noofpagesmigrated;
	}
	
	public void setNoofpagesmigrated(long noofpagesmigrated) {
		this.noofpagesmigrated = noofpagesmigrated;
	}
	
	public long getNooftemplatesmigrated() {
		return nooftemplatesmigrated;
	}
	
	public void setNooftemplatesmigrated(long nooftemplatesmigrated) {
		this.nooftemplatesmigrated = nooftemplatesmigrated;
	}

	public long getTotalnoofpageswiththismacro() {
		return totalnoofpageswiththismacro;
	}

	public void setTotalnoofpageswiththismacro(long totalnoofpageswiththismacro) {
		this.totalnoofpageswiththismacro = totalnoofpageswiththismacro;
	}

	public long getTotalnooftemplateswiththismacro() {
		return totalnooftemplateswiththismacro;
	}

	public void setTotalnooftemplateswiththismacro(
			long totalnooftemplateswiththismacro) {
		this.totalnooftemplateswiththismacro = totalnooftemplateswiththismacro;
	}

	public long getOverallnoofpages() {
		return overallnoofpages;
	}

	public void setOverallnoofpages(long overallnoofpages) {
		this.overallnoofpages = overallnoofpages;
	}

	public long getOverallnooftemplates() {
		return overallnooftemplates;
	}

	public void setOverallnooftemplates(long overallnooftemplates) {
		this.overallnooftemplates = overallnooftemplates;
	}

	public long getNoofpagesfailed() {
		return noofpagesfailed;
	}

	public void setNoofpagesfailed(long noofpagesfailed) {
		this.noofpagesfailed = noofpagesfailed;
	}

	public long getNooftemplatesfailed() {
		return nooftemplatesfailed;
	}

	public void setNooftemplatesfailed(long nooftemplatesfailed) {
		this.nooftemplatesfailed = nooftemplatesfailed;
	}

	public long getTotalnoofpagestobemigrated() {
		return totalnoofpagestobemigrated;
	}

	public void setTotalnoofpagestobemigrated(long totalnoofpagestobemigrated) {
		this.totalnoofpagestobemigrated = totalnoofpagestobemigrated;
	}

	public long getTotalnooftemplatestobemigrated() {
		return totalnooftemplatestobemigrated;
	}

	public void setTotalnooftemplatestobemigrated(
			long totalnooftemplatestobemigrated) {
		this.totalnooftemplatestobemigrated = totalnooftemplatestobemigrated;
	}

	public String getPagesmigrationstatus() {
		return pagesmigrationstatus;
	}

	public void setPagesmigrationstatus(String pagesmigrationstatus) {
		this.pagesmigrationstatus = pagesmigrationstatus;
	}

	public String getTemplatesmigrationstatus() {
		return templatesmigrationstatus;
	}

	public void setTemplatesmigrationstatus(String templatesmigrationstatus) {
		this.templatesmigrationstatus = templatesmigrationstatus;
	}

	public OverallMigrationStatus getOverallmigrationstatus() {
		return overallmigrationstatus;
	}

	public void setOverallmigrationstatus(OverallMigrationStatus overallmigrationstatus) {
		this.overallmigrationstatus = overallmigrationstatus;
	}

	public MigrationStage getMigrationstage() {
		return migrationstage;
	}

	public void setMigrationstage(MigrationStage migrationstage) {
		this.migrationstage = migrationstage;
	}

	public String getMigrationstartdate() {
		return migrationstartdate;
	}

	public void setMigrationstartdate(String migrationstartdate) {
		this.migrationstartdate = migrationstartdate;
	}

	public String getTimetakenformigration() {
		return timetakenformigration;
	}

	public void setTimetakenformigration(String timetakenform) {
		this.timetakenformigration = timetakenform;
	}

    /**
     * Builds a summary of key=value pairs, each followed by '|', including the last one. The order
     * differs from field order, migrationstage is left out, null strings print as null, and the
     * enum prints its constant name. For example, with 3 pages migrated and nothing else set, the
     * string begins noofpagesmigrated=3|nooftemplatesmigrated=0|totalnoofpageswiththismacro=0| and
     * ends timetakenformigration=null|.
     */
    public String getMigrationStatusBuilder() {
        StringBuilder statusBeanStr = new StringBuilder();
        statusBeanStr.append("noofpagesmigrated=" + noofpagesmigrated + "|").append(
                "nooftemplatesmigrated="+ nooftemplatesmigrated+ "|");
        statusBeanStr.append(
                "totalnoofpageswiththismacro=" + totalnoofpageswiththismacro
                        + "|").append(
                "totalnooftemplateswiththismacro=" + totalnooftemplateswiththismacro
                        + "|");
        statusBeanStr
                .append("overallnoofpages=" + overallnoofpages + "|")
                .append("overallnooftemplates=" + overallnooftemplates + "|");
        // The failed-pages entry is written as "noofpagesfailed= " with a space before the number,
        // so anything reading this string has to trim that value.
        statusBeanStr.append("noofpagesfailed= " + noofpagesfailed + "|").append(
                "nooftemplatesfailed=" + nooftemplatesfailed + "|");
        statusBeanStr.append("overallmigrationstatus=" + overallmigrationstatus + "|")
                .append("migrationstartdate=" + migrationstartdate + "|");
        statusBeanStr.append("pagesmigrationstatus=" + pagesmigrationstatus + "|")
                .append("templatesmigrationstatus=" + templatesmigrationstatus + "|");
        statusBeanStr.append(
                "totalnoofpagestobemigrated=" + totalnoofpagestobemigrated + "|")
                .append(
                        "totalnooftemplatestobemigrated=" + totalnooftemplatestobemigrated
                                + "|").append(
                        "timetakenformigration=" + timetakenformigration + "|");
        return statusBeanStr.toString();
    }
    
    /**
     * True when either failure counter is above zero; zero or negative counts both mean no error,
     * and the migrated counts are not looked at.
     */
    public boolean hasErrors() {
    	return getNoofpagesfailed() > 0 || getNooftemplatesfailed() > 0;
    }
    
    /**
     * Zeroes the four per-run counters and sets both stage statuses to NOT_STARTED. Totals,
     * overall status, stage, start date and time taken are kept, so an overall status of COMPLETED
     * stays COMPLETED while pages migrated now reads 0.
     */
    public void resetAfterComplete() {
    	 setNoofpagesmigrated(0);
         setNooftemplatesmigrated(0);
         setNoofpagesfailed(0);
         setNooftemplatesfailed(0);
         setPagesmigrationstatus(OverallMigrationStatus.NOT_STARTED.getValue());
         setTemplatesmigrationstatus(OverallMigrationStatus.NOT_STARTED.getValue());
    }
	
}
