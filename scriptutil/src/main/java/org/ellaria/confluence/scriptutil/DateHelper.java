package org.ellaria.confluence.scriptutil;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.UserAccessor;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * Dates shown by macros: in a pattern the macro's user gives (java.text.SimpleDateFormat), or else
 * in the host's date and time format.
 */
public class DateHelper {

	private final SettingsManager settingsManager;
	private final FormatSettingsManager formatSettingsManager;
	private final UserAccessor userAccessor;

	public DateHelper(SettingsManager settingsManager, FormatSettingsManager formatSettingsManager, UserAccessor userAccessor) {
		this.settingsManager = settingsManager;
		this.formatSettingsManager = formatSettingsManager;
		this.userAccessor = userAccessor;
	}

	public String formatDate(Date date, String dateFormat) {
		// A new format is made on each call because SimpleDateFormat is not thread-safe. It uses
		// the JVM's default locale and time zone.
		return new SimpleDateFormat(dateFormat).format(date);
	}

	/**
	 * The pattern; the host's date and time format for a blank one.
	 *
	 * @throws MacroExecutionException when the pattern is no date format
	 */
	public String getDateFormatWithCheck(String dateFormat) throws MacroExecutionException {
		if (StringUtils.isBlank(dateFormat)) {
			return formatSettingsManager.getDateTimeFormat();
		}
		try {
			// The format is built only to test the pattern. An unquoted letter that is no pattern
			// letter throws IllegalArgumentException.
			new SimpleDateFormat(dateFormat);
		} catch (IllegalArgumentException e) {
			throw new MacroExecutionException("Invalid date format " + dateFormat + ": " + e.getMessage());
		}
		return dateFormat;
	}
}
