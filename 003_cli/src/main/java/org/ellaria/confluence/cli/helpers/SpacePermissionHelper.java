/*
 * Reports, copies and clears Confluence space permissions. Permission data comes from one of two
 * sources: by default it is scraped from the space permissions admin page; when the experiment
 * option is "true" it comes from the REST space resource expanded with permissions. Both sources
 * return sorted lists of SpacePermissionsNew entries, each holding one entity's permission flags.
 * The public list method turns these lists into CSV text with one Yes/No column per permission.
 * copySpacePermissions replays a source list onto a target space through the target client, and
 * removal works by applying an all-off permission set.
 */
package org.ellaria.confluence.cli.helpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.confluence.cli.ConfluenceClient;
import org.ellaria.confluence.cli.objects.RemoteSpace;
import org.ellaria.confluence.cli.objects.SpacePermissionsNew;
import org.ellaria.confluence.cli.objects.UserGroupEntity;
import org.ellaria.confluence.cli.requesthelpers.PseudoRequestHelper;

public class SpacePermissionHelper extends ConfluenceHelper {
	/**
	 * Filled once by the constructor; as a LinkedHashMap it keeps insertion order, which sets the
	 * order of the CSV header's permission columns.
	 */
	Map<String, String> permissionMap;

	/**
	 * Lists the same keys in the same order as setPermissionMap, but is a separate literal, so the
	 * two must be edited together.
	 */
	public static String permissionDocumentation="viewspace, removeowncontent, editspace, removepage, editblog, removeblog, createattachment, removeattachment, comment, removecomment, setpagepermissions, removemail, exportspace, setspacepermissions";
			
	public SpacePermissionHelper(ConfluenceClient client) {
		super(client);
		setPermissionMap();
	}

	protected void setPermissionMap() {
		permissionMap = new LinkedHashMap<String, String>();
		permissionMap.put("viewspace", "View");
		permissionMap.put("removeowncontent", "Delete Own");
		permissionMap.put("editspace", "Pages Add");
		permissionMap.put("removepage", "Pages Delete");
		permissionMap.put("editblog", "Blog Add");
		permissionMap.put("removeblog", "Blog Delete");
		permissionMap.put("createattachment", "Attachments Add");
		permissionMap.put("removeattachment", "Attachments Delete");
		permissionMap.put("comment", "Comments Add");
		permissionMap.put("removecomment", "Comments Remove");
		permissionMap.put("setpagepermissions", "Restrictions");
		permissionMap.put("removemail", "Mail Delete");
		permissionMap.put("exportspace", "Space Export");
		permissionMap.put("setspacepermissions", "Admin");
	}
	
	public Map<String, String> getPermissionMap() {
		return permissionMap;
	}

	/**
	 * Upper-cases the map keys in map order; for cloud addresses REMOVEOWNCONTENT is dropped, so
	 * the 14 keys become 13.
	 */
	public List<String> getUpperCasePermissionList() {
		List<String> list = new ArrayList<String>();
		for (String entry: getPermissionMap().keySet()) {
			list.add(entry.toUpperCase());
		}
		
		if (client.isCloudAddress())
			list.remove("REMOVEOWNCONTENT");

		return list;
	}

	public String getSpacePermissionList(String space, boolean includePersonal)
			throws RemoteRestException, ClientException {
		Map<String, List<SpacePermissionsNew>> map;
		// An empty space argument or "@all" selects every space the space helper returns.
		if (space.equals("") || space.equalsIgnoreCase("@all")) {
			// Get all spaces
			List<RemoteSpace> spaces = client.getSpaceHelper().getSpaceListInternal(includePersonal, Integer.MAX_VALUE, null, null);
			// Orders keys by natural string order but always places "~" keys (personal spaces)
			// after other keys, even when a character sorts above "~".
			map = new TreeMap<String, List<SpacePermissionsNew>>(new Comparator<String>() {
				@Override
				public int compare(String o1, String o2) {
					int result = o1.compareTo(o2);
					if (result < 0 && o1.startsWith("~") && !o2.startsWith("~"))
						result = 1;
					else if (result > 0 && o2.startsWith("~") && !o1.startsWith("~"))
						result = -1;
					return result;
				}
			});
			for (RemoteSpace entry: spaces) {
				// The space list was already requested with includePersonal, but personal spaces
				// are filtered again here by the entry's own flag.
				if (includePersonal || !entry.isPersonal()) {
					try {
						map.put(entry.getKey(), getSpacePermissionList(entry.getKey()));
					} catch (RemoteRestException e) {
						client.getOut().println("Error getting permission information for space " + entry.getKey() + ". Either the space is no longer accessable or there is a problem with support for this version of Confluence.");
					}
				}
			}

		} else {
			// Create list from input
			map = new LinkedHashMap<String, List<SpacePermissionsNew>>();
			// Keys are comma-separated and trimmed, e.g. "A, B" gives "A" and "B"; a repeated key
			// keeps its first position in the LinkedHashMap.
			String[] spaces = space.split(",");
			for (String string: spaces) {
				string = string.trim();
				map.put(string, getSpacePermissionList(string));
			}
		}
		
		int count = 0;
		StringBuilder builder = new StringBuilder();
		// The header row is skipped when output is appended to an existing file, so appended data
		// carries no second header.
		if (!client.isExistingFileWithAppend()) {
			builder.append("\"Space\",\"Space Name\",\"Space Type\",\"Id Type\",\"Id\"");
			for (Map.Entry<String, String> entry: permissionMap.entrySet()) {
				builder.append(",");
				CliUtils.appendDoubleQuoteString(builder, entry.getValue());
			}
			builder.append("\n");
		}
		
		for (String spaceKey: map.keySet()) {
			List<SpacePermissionsNew> permissionList = map.get(spaceKey);
			for (SpacePermissionsNew entry: permissionList) {
				try {
					// The space is looked up again for every permission row; if that lookup fails,
					// the row is skipped and count is not incremented.
					RemoteSpace remoteSpace = client.getSpaceHelper().getRemoteSpace(spaceKey);
					count++;
					CliUtils.appendDoubleQuoteStringWithComma(builder, spaceKey);
					CliUtils.appendDoubleQuoteStringWithComma(builder, remoteSpace.getName());
					CliUtils.appendDoubleQuoteStringWithComma(builder, remoteSpace.getType());
					CliUtils.appendDoubleQuoteStringWithComma(builder, entry.getEntity().getTypeAsString());
					CliUtils.appendDoubleQuoteString(builder, entry.getEntity().getAugmentedName(client.isCloud()));
			
					// The Yes/No cells follow the Entry enum's declaration order, minus
					// EXPORTPAGE, so they line up with the header only while that order matches
					// permissionMap. A missing or null flag prints "No".
					for (SpacePermissionsNew.Entry e: SpacePermissionsNew.Entry.values()) {
						if (!e.equals(SpacePermissionsNew.Entry.EXPORTPAGE)) {
							Boolean value = entry.getPermissions().get(e);
							builder.append(",");
							CliUtils.appendDoubleQuoteString(builder, value != null && value ? "Yes" : "No");
						}
					}
					builder.append("\n");
				} catch (RemoteRestException e) {
					// Do nothing - just skip this entry
				}
			}
		}
		// count is the number of rows written, e.g. 3 rows over 2 spaces gives "3 permissions in
		// list for 2 spaces."; for a single space no suffix is added.
		String message = count + " permissions in list" + (map.size() > 1 ? " for " + map.size() + " spaces." : "");
		return client.standardFinishNew(message, count > 0, builder);
	}

	/**
	 * Resolves the key to a space first, so an unknown key fails here before either source is
	 * queried.
	 */
	protected List<SpacePermissionsNew> getSpacePermissionList(String space)
			throws ClientException, RemoteRestException {
		RemoteSpace remoteSpace = client.getSpaceHelper().getRemoteSpace(space);
		return client.hasOptionWithValue("experiment", "true")
				? getSpacePermissionListExperiment(remoteSpace)
				: getSpacePermissionList(remoteSpace);
	}
		
	protected List<SpacePermissionsNew> getSpacePermissionList(RemoteSpace space)
			throws ClientException, RemoteRestException {
		final String url = "/spaces/spacepermissions.action";

		List<SpacePermissionsNew> list = new ArrayList<SpacePermissionsNew>();
		
		Map<String, String> parameters = new HashMap<String, String>();	
		parameters.put("key", space.getKey());

		PseudoRequestHelper helper = client.getPseudoRequestHelper();
		helper.setParameters(parameters);
		helper.makeRequest(url);

		String responseData = helper.getResponseData();

		// Group 1 is the permission name, group 2 is "group" or "user", group 3 is the entity name
		// and group 4 is the set flag. DOTALL lets ".*" span the line breaks within a cell.
		String regex = "data-permission=\"(\\w+)\".*data-permission-((?:group)|(?:user))=\"([^\"]*)\".*data-permission-set=\"(\\w+)\"";
		String regexAnonymous = "data-permission=\"(\\w+)\".*data-permission-set=\"(\\w+)\"";
		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Pattern patternAnonymous = Pattern.compile(regexAnonymous, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		// A page without any permissionCell marker is treated as an error; the text of the message
		// depends on whether a login page came back.
		int start = responseData.indexOf("permissionCell");
		if (start < 0) {
			String message = responseData.contains("<title>Log In") ? 
					" Invalid login information. This action requires an authorized user and password."
					: "The action may not yet be supported for this version of Confluence.";
			throw new RemoteRestException("Unable to find permission information." + message);
		}
		// Each pass takes the text from a marker up to the next "</td>", parses it, then searches
		// for the next marker from that end position.
		while (start > 0) {
			SpacePermissionsNew entry = null;
			int end = responseData.indexOf("</td>", start);
			if (end < 0) {
				client.getOut().println("End < 0 should not happen. start: " + start);
				break;
			}
			String cell = responseData.substring(start, end);
			
			Matcher matcher = pattern.matcher(cell);
			if (matcher.find()) {
				UserGroupEntity entity = UserGroupEntity.getNewEntity(matcher.group(3), UserGroupEntity.getValidType(matcher.group(2)));
				entry = new SpacePermissionsNew(entity);
				// The flag is true only when the attribute value equals "true", ignoring case; any
				// other value stores false.
				entry.put(matcher.group(1), matcher.group(4).equalsIgnoreCase("true"));
			} else {
				matcher = patternAnonymous.matcher(cell);
				if (matcher.find()) {
					// A cell with a permission but no user or group attribute becomes an entry for
					// a default UserGroupEntity, used for anonymous access.
					entry = new SpacePermissionsNew(new UserGroupEntity());
					entry.put(matcher.group(1), matcher.group(2).equalsIgnoreCase("true"));
				} else {
					if (client.getVerbose()) {
						client.getOut().println("Unable to find permission information. The action may not yet be supported for this version of Confluence.");
					}
				}
			}
			
			// Add to list if valid entry
			if (entry != null && entry.isValid()) {
				// Each cell carries a single permission, so a new entry equal to one already
				// collected has its flags merged into that entry instead of being added again.
				boolean found = false;
				for (SpacePermissionsNew existing: list) {
					found = existing.equals(entry);
					if (found) {
						existing.updatePermissions(entry);
						break;
					}
				}
				if (!found) {
					list.add(entry);
				}
			}
			
			start = responseData.indexOf("permissionCell", end);
		}

		// Sorting uses SpacePermissionsNew's own ordering, so both sources return lists in the
		// same order.
		Collections.sort(list);

		return list;
	}
	
	protected List<SpacePermissionsNew> getSpacePermissionListExperiment(RemoteSpace space)
	throws ClientException, RemoteRestException {
		final String apiUrl = "/space";
		List<SpacePermissionsNew> list = new ArrayList<SpacePermissionsNew>();
		
		Map<String, String> parameters = new HashMap<String, String>();	
		parameters.put("spaceKey", space.getKey());
		parameters.put("expand", "permissions");

		DefaultRequestHelper helper = client.getRequestHelper();
		helper.setParameters(parameters);
		helper.makeRequest(apiUrl);

		JSONArray results = JsonUtils.getJsonArray(helper.getResponseJson(), "results");

		// Only the first result is used; an empty array, or a first element that is not an object,
		// raises ClientException.
		if (results.isEmpty() || !(results.get(0) instanceof JSONObject)) {
			throw new ClientException("Invalid response from REST API request. Contact Acme Tools support.");
		}

		JSONObject space0 = (JSONObject) results.get(0);
		JSONArray permissions = JsonUtils.getJsonArray(space0, "permissions");
		// Users are processed before groups; each lower-cased type name is looked up as a key
		// under "subjects".
		UserGroupEntity.Type[] typeList = new UserGroupEntity.Type[] {UserGroupEntity.Type.USER, UserGroupEntity.Type.GROUP};
		
		for (Object object: permissions) {
			if (object instanceof JSONObject) {
				// The permission kind is decoded once per permission object and then applied to
				// each subject listed under it.
				SpacePermissionsNew.Entry entry = SpacePermissionsNew.getEntry((JSONObject) object);
				boolean anonymousAccess = JsonUtils.getBoolean((JSONObject) object, "anonymousAccess");
				if (anonymousAccess) {
					// Anonymous permissions are recorded under the name "anonymous" with type
					// ANONYMOUS, and their subjects are not read.
					SpacePermissionsNew.addPermissionEntry(list, "anonymous", UserGroupEntity.Type.ANONYMOUS, entry, true);
				} else {
					JSONObject subjectJson = JsonUtils.getJson((JSONObject) object, "subjects");
					for (UserGroupEntity.Type type: typeList) {
						JSONObject typeJson = JsonUtils.getJson(subjectJson, type.toString().toLowerCase());
						if (typeJson != null) {
							JSONArray array = JsonUtils.getJsonArray(typeJson, "results");
							for (Object j: array) {
								if (j instanceof JSONObject)
									SpacePermissionsNew.addPermissionEntry(list, type, (JSONObject) j, entry, true);
							}
						}
					}
				}
			}
		}							

		Collections.sort(list);

		return list;
	}
		
	/**
	 * Every source entry is applied to the target first. Unless mergePermissions is set, target
	 * entries that match no source entry are then cleared, so the target ends up mirroring the
	 * source.
	 */
	public String copySpacePermissions(RemoteSpace space, RemoteSpace newSpace, ConfluenceClient targetClient, boolean mergePermissions)
		throws ClientException, RemoteRestException {
		List<SpacePermissionsNew> list = getSpacePermissionList(space.getKey());
		
		for (SpacePermissionsNew entry: list) {
			targetClient.getPermissionHelper().applySpacePermissions(newSpace.getKey(), entry);
		}
		
		int removeCount = 0;
		if (!mergePermissions) {
			// Remove additional permissions on target that are not on source
			List<SpacePermissionsNew> targetList = targetClient.getSpacePermissionHelper().getSpacePermissionList(newSpace);
			for (SpacePermissionsNew entry: targetList) {
				boolean found = false;
				for (SpacePermissionsNew sourceEntry: list) {
					// Matching uses SpacePermissionsNew.equals, the same comparison used when
					// merging scraped cells.
					found = entry.equals(sourceEntry);
					if (found)
						break;
				}
				if (!found) {
					String message = targetClient.getSpacePermissionHelper().removeSpacePermissions(newSpace.getKey(), entry);
					removeCount++;
					if (client.getDebug())
						client.getOut().println(message);
				}
			}
		}
			
		// For example, 5 copied and 2 removed gives "5 space permissions copied from space A to
		// space B. 2 permissions removed."
		return list.size() + " space permissions copied from space " + space.getKey()
				+ " to space " + newSpace.getKey()+ ". "
				+ (removeCount > 0 ? removeCount + " permissions removed." : "");
	}

	protected String removeSpacePermissions(String space, SpacePermissionsNew entry)
			throws ClientException, RemoteRestException {
		if (client.getVerbose())
			client.getOut().println("Remove permissions for: " + entry.getEntity().getName() + ", type: " + entry.getEntity().getTypeAsString());

		// Builds a fresh entity with only the name and type, so that applying the all-off set
		// clears every permission that entity holds in the space.
		SpacePermissionsNew noPermissions = new SpacePermissionsNew(UserGroupEntity.getNewEntity(entry.getEntity().getName(), entry.getEntity().getType()));
		noPermissions.setNoPermissions();
		return client.getPermissionHelper().applySpacePermissions(space, noPermissions);
	}
}
