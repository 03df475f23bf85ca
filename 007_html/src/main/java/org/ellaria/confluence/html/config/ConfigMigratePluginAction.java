/*
 * Confluence action that runs the macro migration and reports its status to the page. updatePages
 * starts the migrator and stores the status it then holds. It then reads the saved status from the
 * DAO and sends an analytics event if the migration is complete. migrationStatus and
 * getMigrationStatus ask the migrator for its current status, and getMigrationStatus first returns
 * any value already stored on this action. The setters supply the collaborators and must run
 * before any action method is called.
 */
package org.ellaria.confluence.html.config;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.datacentercompatibility.HostLicenseInformation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.confluence.html.bean.MigrationStatus;
import org.ellaria.confluence.html.bean.OverallMigrationStatus;
import org.ellaria.confluence.html.exception.HtmlMigrationException;
import org.ellaria.confluence.html.migrator.MacroNameMigrator;
import org.ellaria.confluence.html.migrator.MigrationStatusDao;
import org.ellaria.confluence.html.util.HtmlAnalyticsHelper;
import org.ellaria.confluence.scriptutil.ScriptUtils;

public class ConfigMigratePluginAction extends ConfluenceActionSupport {

    private static final long serialVersionUID = 1L;
    private final Logger log = LoggerFactory.getLogger(getClass());
    private MigrationStatus migrationStatus = null;
    private MacroNameMigrator macroNameMigrator;
    private HostLicenseInformation hostLicenseInformation;
    /**
     * Marked for component import but also assigned through setPluginLicenseManager; updatePages
     * passes it on to the analytics helper.
     */
    private @ComponentImport PluginLicenseManager licenseManager;
    private MigrationStatusDao migrationStatusDao;

    public void setMigrationStatusDao(MigrationStatusDao migrationStatusDao) {
        this.migrationStatusDao = migrationStatusDao;
    }

    public void setMacroNameMigrator(MacroNameMigrator macroNameMigrator) {
        this.macroNameMigrator = macroNameMigrator;
    }

    public void setPluginLicenseManager(PluginLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public void setHostLicenseInformation(HostLicenseInformation hostLicenseInformation) {
        this.hostLicenseInformation = hostLicenseInformation;
    }

    @Override
    public String getActionName(String fullClassName) {
        return "Server to Cloud Confluence Macro Migration";
    }

    @Override
    public boolean isReadOnly() {
        // Uses the same read-only check that hides the config web item, so the page and its menu
        // entry follow one flag.
        return ScriptUtils.isReadOnly();
    }

    public String updatePages() throws HtmlMigrationException {
        try {
            log.info("Migration has started for the Acme html macro.");
            // Failures here are recorded as action errors and logged, then rethrown wrapped in
            // HtmlMigrationException.
            macroNameMigrator.startMigration();
            // Reads the status through the migrator class's static accessor, whereas the other two
            // methods call getMigrationStatus on the injected instance.
            migrationStatus = MacroNameMigrator.getMigrationStatusInstance();
        } catch (Exception exception) {
            addActionError(exception.getMessage());
            log.error("Error while updating pages ", exception);
            throw new HtmlMigrationException("Error while updating pages ",
                    exception);

        } finally {
            // This block runs whether or not the migration threw, so a completed status already
            // saved in the DAO is still reported after a failed run.
            HtmlAnalyticsHelper helper = new HtmlAnalyticsHelper(licenseManager, hostLicenseInformation);
            try {
            MigrationStatus migstatus = migrationStatusDao.getMigrationStatus();
           
            // The DAO result may be null when nothing is saved, and the constant is on the left of
            // equals so a null overall status is also skipped; only COMPLETED posts the event.
            if (migstatus != null && OverallMigrationStatus.COMPLETED.equals(migstatus.getOverallmigrationstatus())) {
                helper.postGlobalConfigMigrationEvent(migstatus);
            }
            } catch (Exception exception) {
                // An exception thrown from inside finally replaces any exception already
                // propagating from the migration try block.
                helper.postErrorEvent(exception.getMessage());
                log.error("Error while posting migration status to analytics: ", exception);
                throw new HtmlMigrationException("Error while posting migration status to analytics: ",
                        exception);
                
            }
        }
        return SUCCESS;
    }

    public String migrationStatus() throws HtmlMigrationException {
        try {
            // Overwrites any status cached by an earlier call, so this always reflects the
            // migrator's current view.
            migrationStatus = macroNameMigrator.getMigrationStatus();
        } catch (Exception exception) {
            addActionError(exception.getMessage());
            log.error("Error while getting migration status: ", exception);
            throw new HtmlMigrationException("Error while getting migration status: ",
                    exception);
        }
        return SUCCESS;
    }

    /**
     * The status that updatePages or migrationStatus read, else the migrator's; unlike those it
     * logs nothing on failure.
     */
    public MigrationStatus getMigrationStatus() throws Exception {
        if (migrationStatus != null) {
            return migrationStatus;
        }
        try {
            // Stored in the field so repeated template reads on the same action return this object
            // without asking the migrator again.
            migrationStatus = macroNameMigrator.getMigrationStatus();
        } catch (Exception exception) {
            addActionError(exception.getMessage());
            throw new HtmlMigrationException("Error while getting migration status: ",
                    exception);
        }
        return migrationStatus;
    }
}
