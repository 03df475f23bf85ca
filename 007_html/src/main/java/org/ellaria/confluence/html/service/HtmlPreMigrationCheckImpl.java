/*
 * Offers the cloud migration framework one pre-migration check, which counts the HTML macros still
 * in content and warns when any remain. getAvailableChecks publishes the check's spec together
 * with its steps-to-resolve text, and executeCheck runs the count. The count and the time it took
 * go into a PreMigrationCheckBean. An analytics event is posted after every run, on success or
 * error, with no sendStatistics check here.
 */
package org.ellaria.confluence.html.service;

import com.galdalin.common.analytics.util.AnalyticEvent;
import com.atlassian.confluence.content.ContentQuery;
import com.atlassian.confluence.content.CustomContentManager;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.migration.app.check.CheckResult;
import com.atlassian.migration.app.check.CheckResultBuilder;
import com.atlassian.migration.app.check.CheckSpec;
import com.atlassian.migration.app.check.CheckStatus;
import com.atlassian.migration.app.check.MigrationPlanContext;
import com.atlassian.migration.app.check.PreMigrationCheckRepository;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.datacentercompatibility.HostLicenseInformation;
import com.atlassian.upm.datacentercompatibility.impl.CompatibilityHostLicenseInformation;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.confluence.html.bean.PreMigrationCheckBean;
import org.ellaria.confluence.html.util.HtmlAnalyticsHelper;

@ExportAsService
@Named
public class HtmlPreMigrationCheckImpl implements PreMigrationCheckRepository {
	@ComponentImport
	private final CustomContentManager contentManager;
	private static final Logger log = LoggerFactory.getLogger(HtmlPreMigrationCheckImpl.class);

	@ComponentImport
	private final PluginLicenseManager licenseManager;

	@ComponentImport
	private final I18nResolver i18nResolver;

    /**
     * Wraps the UPM host license and the SAL license handler; each analytics helper receives it
     * with licenseManager.
     */
    private final HostLicenseInformation hostLicenseInformation;

	public HtmlPreMigrationCheckImpl(
			CustomContentManager contentManager,
			PluginLicenseManager licenseManager,
			@ComponentImport com.atlassian.upm.api.license.HostLicenseInformation upmHostLicenseInformation,
			@ComponentImport LicenseHandler licenseHandler, I18nResolver i18nResolver) {
		this.contentManager = contentManager;
		this.licenseManager = licenseManager;
		this.i18nResolver = i18nResolver;

		hostLicenseInformation = new CompatibilityHostLicenseInformation(upmHostLicenseInformation,
				licenseHandler);
	}

	/**
	 * An IllegalArgumentException while building the spec is printed, and the set comes back
	 * empty, so no check is offered.
	 */
	public Set<com.atlassian.migration.app.check.CheckSpec> getAvailableChecks() {
		HashSet<CheckSpec> hashSet = new HashSet<CheckSpec>();

		try {
			hashSet.add(createHTMLCountCheck());
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return hashSet;
	}

	/**
	 * Any checkId leads to the same HTML macro count.
	 */
	public CheckResult executeCheck(String checkId, MigrationPlanContext migrationPlanContext) {
		log.info("Running app vendor checks for plan {}", migrationPlanContext.getPlanName());
		return executeOldHTMLMacroCheck();
	}

	private CheckSpec createHTMLCountCheck() {
		CheckSpec checkSpec = new CheckSpec("Unmigrated-HTML-check",
				"HTML macro pre-migration check", "HTML macro pre-migration check", this.buildStepsToResolveCheck());
		List<String> validationErrors = checkSpec.validate();
		if (!validationErrors.isEmpty()) {
			log.warn("Validation errors found: " + validationErrors);
		}

		return checkSpec;
	}

	private CheckResult executeOldHTMLMacroCheck() {
		String errorMessage = null;
		PreMigrationCheckBean bean = new PreMigrationCheckBean();
		try {
			// Starts as WARNING and is replaced by a SUCCESS builder when no macros are found: a
			// count above 0 gives WARNING with the steps key, a count of 0 or an
			// InvalidSearchException gives SUCCESS, and any other exception gives
			// CHECK_EXECUTION_ERROR.
			CheckResultBuilder builder = CheckResultBuilder.resultBuilder(CheckStatus.WARNING);
			if (hasUnmigratedHtmlMacros(bean)) {
				// This is the same key under which buildStepsToResolveCheck registers the text in
				// the spec.
				builder.withStepsToResolveKey("steps-to-resolve-check");
			} else {
				builder = CheckResultBuilder.resultBuilder(CheckStatus.SUCCESS);
			}

			return builder.build();
		} catch (Exception e) {
			// An exception whose message is null leaves errorMessage null, so the normal check
			// event is posted instead of the error event.
			errorMessage = e.getMessage();
			log.error("Error while performing check {}", e);
			return CheckResultBuilder.resultBuilder(CheckStatus.CHECK_EXECUTION_ERROR).build();
		} finally {
			// Runs even after CHECK_EXECUTION_ERROR; on error the event is tagged with the
			// MIGRATION analytics event name.
			HtmlAnalyticsHelper analyticsHelper = new HtmlAnalyticsHelper(licenseManager, hostLicenseInformation);
			if (errorMessage == null) {
				analyticsHelper.postPreMigrationCheckAnalyticsEvent(bean);
			} else {
				analyticsHelper.postErrorEvent(errorMessage, AnalyticEvent.Event.MIGRATION.getEvent());
			}

		}
	}

	private long findHtmlMacroCount(PreMigrationCheckBean bean) throws InvalidSearchException {
		long startTime = System.currentTimeMillis();
		// The named query runs over the full range from 0 to Integer.MAX_VALUE, and its first row
		// is read as the Long count; an empty result throws IndexOutOfBoundsException, which
		// hasUnmigratedHtmlMacros does not catch, so it ends as CHECK_EXECUTION_ERROR.
		long macroCount = (Long) ImmutableList.copyOf(
				this.contentManager.findByQuery(
						new ContentQuery("html.findAllHtmlInContentsCount", new Object[0]), 0, Integer.MAX_VALUE))
				.get(0);
		// Both values are stored as strings; for example, a count of 12 found in 35 ms sets "12"
		// and "35".
		bean.setNoOfUnmigratedMacros(new Long(macroCount).toString());
		bean.setTimeTakenInMilis(new Long(System.currentTimeMillis() - startTime).toString());
		return macroCount;
	}

	private boolean hasUnmigratedHtmlMacros(PreMigrationCheckBean bean) {
		try {
			long htmlCount = this.findHtmlMacroCount(bean);
			// A negative count is treated like zero.
			if (htmlCount <= 0L) {
				return false;
			}
		} catch (InvalidSearchException e) {
			log.error("Error while executing the check {}", e.getMessage());
			return false;
		}

		return true;
	}

	private Map<String, String> buildStepsToResolveCheck() {
		Map<String, String> stepsToResolve = new HashMap<>();
		// The text pairs a paragraph tag with an unordered-item tag, each closed with </>.
		stepsToResolve.put("steps-to-resolve-check",
				"<paragraph>There seem to be some unmigrated HTML macros.</>"
						+ " <unordered-item>Go to HTML Configuration -> Migrate to Confluence Cloud to complete the pre-migration process.</>");
		return stepsToResolve;
	}

}
