package org.ellaria.confluence.scriptutil;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.sal.api.component.ComponentLocator;

import java.util.HashMap;
import java.util.Map;

import org.ellaria.confluence.macroutil.MacroInfo;

/**
 * Helpers of the table macros.
 */
public class TableHelper {

	/**
	 * The table sorter's options as the macro's parameters give them (heading, sortColumn,
	 * columnTypes, allowExport, ...), with hasAttachmentPermission: whether the user may attach
	 * an export of the table to the page. The map may be changed.
	 */
	public Map<String, String> getTableProperties(MacroInfo info) {
		Map<String, String> properties = new HashMap<String, String>(info.getMacroParamsMap());
		// Dropped so that only the permission check below can set it.
		properties.remove("hasAttachmentPermission");
		// Without content the key is left out, not set to false.
		if (ScriptUtils.getBoolean("allowExport", false, properties) && info.getContent() != null) {
			PermissionManager permissionManager = ComponentLocator.getComponent(PermissionManager.class);
			properties.put("hasAttachmentPermission",
					String.valueOf(permissionManager.hasCreatePermission(AuthenticatedUserThreadLocal.get(), info.getContent(), Attachment.class)));
		}
		return properties;
	}

	/**
	 * Whether the host's version is the given one ("8.8") or later, compared number by number.
	 */
	public static boolean isVersionAtLeast(String version) {
		String[] host = GeneralUtil.getVersionNumber().split("\\.");
		String[] wanted = version.split("\\.");
		for (int i = 0; i < wanted.length; i++) {
			// Only a part's leading digits count ("0-m12" gives 0); host parts it lacks count as
			// 0.
			String digits = (i < host.length) ? host[i].replaceAll("^(\\d*).*", "$1") : "";
			int hostPart = digits.isEmpty() ? 0 : Integer.parseInt(digits);
			int wantedPart = Integer.parseInt(wanted[i].trim());
			if (hostPart != wantedPart) {
				// The first differing part decides: host 8.10 against "8.9" is true, host 8.8
				// against "8.8.1" false.
				return hostPart > wantedPart;
			}
		}
		// Equal on every wanted part, so host 8.8.3 against "8.8" is true.
		return true;
	}
}
