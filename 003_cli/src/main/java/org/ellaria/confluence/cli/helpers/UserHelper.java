/*
 * Manages users and groups for the client: it looks them up, creates and removes them, changes
 * memberships, posts profile pictures and writes lists. It picks REST paths, RPC calls or a shared
 * helper depending on whether the client reports Cloud. Most changes follow the same steps: check
 * existence with hasGroup or getUserInternal, make the change, then return a one-line status
 * message. A continue flag turns "already exists" or "not found" into a message ending in "
 * Ignore." instead of an exception. User lookups pass through getUserInternal into getUser, and
 * group and member listings fetch pages of 200. Several methods put userId, userKey or group into
 * the client's shared replace map, so later action lines can substitute those values.
 */
package org.ellaria.confluence.cli.helpers;

import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.ellaria.common.cli.CliUtils.appendDoubleQuoteString;
import static org.ellaria.common.cli.CliUtils.appendDoubleQuoteStringWithComma;
import static org.ellaria.common.cli.CliUtils.encodeHandlePlus;
import static org.ellaria.common.cli.CliUtils.quoteString;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.activation.MimetypesFileTypeMap;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.NotDefinedException;
import org.ellaria.common.cli.CliClient.ParameterClientException;
import org.ellaria.common.cli.CliClient.RemoteResourceNotFoundException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.CsvUtilities;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.confluence.cli.ConfluenceClient;
import org.ellaria.confluence.cli.objects.RemoteUser;
import org.ellaria.confluence.cli.requesthelpers.PseudoRequestHelper;
import org.ellaria.confluence.cli.requesthelpers.RequestHelper;

/**
 * Helper built around the client handed to the superclass; every method reaches the server, output
 * stream, replace map and command-line flags through that inherited client.
 */
public class UserHelper extends ConfluenceHelper
	{	
	public UserHelper(ConfluenceClient client)
		{
		super(client);
		}
	
	/** Does the local system have a group with the specified name. */
	public boolean hasGroup(String param) throws RemoteRestException, ClientException
		{
		// Existence is inferred from the request succeeding; only a not-found exception maps to
		// false, so any other REST failure propagates to the caller.
		try
			{
			RequestHelper rh = client.getRequestHelper();
			rh.makeStandardRequest("/group/" + encodeHandlePlus(param));
			return true;
			}
		catch (RemoteResourceNotFoundException e)
			{
			// Group not found
			return false;
			}
		}
	
	/** Is a user identifee by userid a member of a specified group. */
	public boolean isUserInGroup(String userId, String groupName) throws ClientException, RemoteRestException
		{
		// The pattern is the user id taken literally and case-insensitively, and getUserList
		// applies it with matches(), so only a member whose whole name equals the id, ignoring
		// case, counts; maxCount 1 stops paging at the first match, so the size is 0 or 1.
		return 1 == getUserList(groupName, 1, Pattern.compile(userId, Pattern.CASE_INSENSITIVE | Pattern.LITERAL)).size();
		}
	
	/** The message to use if group not found. */
	public String getGroupNotFoundMessage(String groupName)
		{
		// Shared wording used by getGroupList, addUserToGroup and removeUserFromGroup when a group
		// lookup fails.
		return "Group with name " + quoteString(groupName) + " not found.";
		}

	/** Add a user. */
	public String addUser(String userId, String userPassword, String email, String displayName, boolean notify, boolean preserveCase, String groupList, boolean allowExists) throws RemoteRestException, ClientException
		{
		String result = null;
		
		// Neither warning nor required success, so a missing user yields null here rather than an
		// exception.
		RemoteUser remoteUser = getUserInternal(userId, false, false);
		if (remoteUser != null)
			{
			result = "User " + quoteString(userId) + " is already defined.";
			// With allowExists an existing user is not an error, and the group assignment further
			// down still runs for that user.
			if (!allowExists)
				{
				throw new ClientException(result);
				}
			result += " Ignore.";
			}
		else
			{
			// A blank display name falls back to the id as typed, before any lowercasing below.
			if (isBlank(displayName)) displayName = userId;
			// An empty password triggers generation: the absolute value of a random long in base
			// 36, so 123456789 would become "21i3v9". A non-empty password is refused on Cloud.
			if (userPassword.equals(""))
				{
				// Generate random password.
				userPassword = Long.toString(Math.abs((new SecureRandom()).nextLong()), 36);
				}
			else if (client.isCloud())
				{
				throw new ClientException("Cloud does not allow password to be set.");
				}
			// Lowercasing happens after the existence check, so that lookup used the id exactly as
			// typed.
			if (!preserveCase) userId = userId.toLowerCase();
			remoteUser = new RemoteUser(userId, null, displayName, email);
			
			try
				{
				// After the RPC add, the user is read back with success required, so the key
				// stored in the replace map comes from the server.
				client.getRpcRequestHelper().addUser(remoteUser, userPassword, notify);
				
				// Get remote user object from server.
				remoteUser = getUserInternal(userId, false, true);
				}
			catch (RemoteRestException rre)
				{
				// A timeout could be happening.
				// Check if the user actually got added. If it is, ignore the error.
				remoteUser = null;
				
				// Only a socket timeout in the message starts polling: up to 10 lookups 6 seconds
				// apart, about 60 seconds in all. Any other REST error goes straight to the null
				// check below and is rethrown.
				if (rre.getMessage().contains("java.net.SocketTimeoutException"))
					{
					// Wait a bit for user to get added.
					int tryCount = 0; 
					while (tryCount < 10 && remoteUser == null)
						{
						CliUtils.sleep(6000);
						remoteUser = getUserInternal(userId, false, false);
						tryCount++;
						}
					}
				if (remoteUser == null)
					{
					// Still nothing! Propagate the exception back.
					throw rre;
					}

				if (client.getVerbose()) client.getOut().println("There may have been a problem after adding user. Ignore since the user appears to have been added.");
				}
			
			// Add mapping to use for any subsequent action statements for this user.
			client.getReplaceMap().put("userId", userId);
			// These replace-map entries are set only for a newly added user, not on the
			// allowExists path.
			client.getReplaceMap().put("userKey", remoteUser.getUserKey());
	
			result = "User " + quoteString(remoteUser.getName()) + " added with user key " + remoteUser.getUserKey() + ".";
			}
		
		try
			{
			// When autoGroup is given, names are not validated because addUserToGroup creates
			// missing groups; otherwise an unknown group fails before any membership change.
			boolean hasAutoGroup = client.getJsapResult().userSpecified("autoGroup");
			List<String> groupNameList = getGroupList(groupList, !hasAutoGroup);
			// The create, case and quiet flags here are read from the command line, not from this
			// method's preserveCase parameter.
			addUserToGroups(userId, groupNameList, client.getJsapResult().userSpecified("autoGroup"), client.getJsapResult().userSpecified("preserveCase"), client.getJsapResult().userSpecified("quiet"));
			}
		catch (RemoteRestException | ClientException e)
			{
			// The user message is printed before rethrowing, so a successful add is still reported
			// when group assignment fails.
			client.getOut().println(result);
			throw e;
			}

		return result;
		}
	
	/** Get a validated group list. */
	protected List<String> getGroupList(String groupList, boolean doValidate) throws ClientException, RemoteRestException
		{
		// Stays null, not an empty list, when groupList is blank; addUserToGroups treats null as
		// no groups.
		List<String> resultNameList = null;
		
		if (isNotBlank(groupList))
			{
			resultNameList = new ArrayList<String>();
			// Entries are split as CSV with single-quote quoting; validation throws at the first
			// unknown group, before later names are checked.
			List<String> requestedGroupList = CsvUtilities.csvDataAsListWithSingleQuote(groupList);
			for (String groupName : requestedGroupList)
				{
				if (doValidate)
					{
					// Don't change case of element of group name.
					if (hasGroup(groupName))
						{
						resultNameList.add(groupName);
						}
					else
						{
						throw new ClientException(getGroupNotFoundMessage(groupName));
						}
					}
				else
					{
					resultNameList.add(groupName);
					}
				}
			}
		
		return resultNameList;
		}
	/** Add a user to a list of groups. */
	protected void addUserToGroups(String userId, List<String> groupList, boolean doCreate, boolean preserveCase, boolean isQuiet) throws ClientException, RemoteRestException
		{
		// Add user to new or existing group(s).
		if (groupList != null)
			{
			for (String groupName : groupList)
				{
				// Don't change case of element of group name.
				String result2 = addUserToGroup(userId, groupName, doCreate, preserveCase, true);
				if (!isQuiet) client.getOut().println(result2);
				}
			}
		}
	
	/** Update a user. */
	public String updateUser(RemoteUser remoteUser, String email, String displayName, boolean doActivate, boolean doDeactivate) throws ClientException, RemoteRestException
		{
		// Messages from the edit step and the activation step are appended to this one string, so
		// both can appear together.
		String result = "";
	
		// Operation using RPC.
		if (client.isCloud() && (isNotBlank(email) || isNotBlank(displayName))) throw new ParameterClientException("Cloud does not allow updating full name or email through this interface.");
	
		// Null means leave unchanged, while an empty string is still applied; the Cloud check
		// above rejects only non-blank values.
		boolean hasDisplayNameParam = displayName != null;
		boolean hasEmailParam = email != null;
	
		if (hasDisplayNameParam || hasEmailParam)
			{
			if (hasEmailParam)
				{
				remoteUser.setEmail(email);
				}
			if (hasDisplayNameParam)
				{
				remoteUser.setDisplayName(displayName);
				}
			
			client.getRpcRequestHelper().editUser(remoteUser);
			
			result += "User " + quoteString(remoteUser.getName()) + " updated with full name '" + remoteUser.getDisplayName() + "' and email " + remoteUser.getEmail() + ".";
			}
		
		// If both flags are set, activation wins, because each choice below tests doActivate
		// first.
		if (doActivate || doDeactivate)
			{
			if (client.isCloud()) throw new ClientException("This user management request is not currently available for Confluence Cloud. Use Jira CLI instead.");
			
			// Web sudo login comes before the admin form post, which sends the username and a
			// confirm field to the reactivate or deactivate confirm action.
			client.getAuthenticationHelper().webSudoLogin(true);
		
			Map<String,String> kvMap = new HashMap<String,String>();
			kvMap.put("username", remoteUser.getName());
			kvMap.put("confirm", "Confirm");
			PseudoRequestHelper prh = client.getPseudoRequestHelper();
			prh.setParameters(kvMap);
			prh.makeRequest("/admin/users/" +
							(doActivate ? "re" : "de") +
							"activateuser-confirm.action");
	
			result += "User " + quoteString(remoteUser.getName()) + " " + (doActivate ? "activated" : "deactivated") + ".";
			}
		// When neither change was requested, result is still empty and becomes the not-changed
		// message.
		if (result.equals("")) result = "User '" + remoteUser.getName() + "' not changed.";
		
		return result;
		}
		
	/** Remove a user. */
	public String removeUser(String userId, boolean isContinue) throws RemoteRestException, ClientException
		{
		String result;
	
		// A missing user gives null rather than an exception, letting isContinue decide between
		// throwing and ignoring.
		RemoteUser remoteUser = getUserInternal(userId, false, false);
		if (remoteUser == null)
			{
			result = "No user with " + getMessageFragment(userId, null) + ".";
			if (!isContinue) throw new ClientException(result);
			result += " Ignore.";
			}
		else
			{
			// Removal uses the id as passed in, not the name on the looked-up user.
			client.getRpcRequestHelper().removeUser(userId);
			result = "User " + quoteString(userId) + " removed.";
			}
		
		return result;
		}
	
	/** Add a new group. */
	public String addGroup(String name, boolean doPreserveCase, boolean isContinue) throws RemoteRestException, ClientException
		{
		String result;

		// The trimmed, optionally lowercased name drives the Server path and the message, while
		// Cloud receives the untrimmed name plus the flag and normalises it in the shared helper.
		String groupName = name.trim();
		if (!doPreserveCase) groupName = groupName.toLowerCase();
		// Default success message; it is replaced on Cloud or when the group already exists.
		result = "Group " + quoteString(groupName) + " added.";

		if (client.isCloud())
			{
			result = client.getSharedHelper().addGroup(name, doPreserveCase, isContinue);
			}
		else
			{
			if (hasGroup(groupName))
				{
				result = "Group " + quoteString(groupName) + " is already defined.";
				if (isContinue)
					{
					result += " Ignore.";
					}
				else
					{
					throw new ClientException(result);
					}
				}
			else
				{
				client.getRpcRequestHelper().addGroup(groupName);
				}
			}
		
		return result;
		}
	
	/** Delete a group. */
	public String removeGroup(String groupName, String defaultGroup, boolean isContinue) throws RemoteRestException, ClientException
		{
		String result;
	
		// Both names are always lowercased and trimmed, unlike addGroup, which can preserve case;
		// defaultGroup has to be non-null for this call.
		groupName = groupName.toLowerCase().trim();
		defaultGroup = defaultGroup.toLowerCase().trim();
		
		// A non-blank default group is verified before anything is removed, on Cloud as well as
		// Server.
		if (isNotBlank(defaultGroup) && !hasGroup(defaultGroup)) throw new ClientException("Group with name " + quoteString(defaultGroup) + " not found.");
	
		if (client.isCloud())
			{
			result = client.getSharedHelper().removeGroup(groupName, defaultGroup, isContinue);
			}
		else if (!hasGroup(groupName))
			{
			result = "Group with name " + quoteString(groupName) + " not found.";
			if (!isContinue) throw new ClientException(result);
			result += " Ignore.";
			}
		else
			{
			// The default group goes to the RPC removal together with the group being removed.
			client.getRpcRequestHelper().removeGroup(groupName, defaultGroup);
			
			result = "Group " + quoteString(groupName) + " removed.";
			}
	
		return result;
		}
	
	/** Add a user to a group. */
	public String addUserToGroup(String userId, String groupName, boolean isCreate, boolean preserveCase, boolean isContinue) throws ClientException, RemoteRestException
		{
		String result = null;
		
		userId = userId.trim();
		groupName = groupName.trim();

		// Success is required, so a missing user throws before any group gets created.
		RemoteUser remoteUser = getUserInternal(userId, false, true);
		if (!hasGroup(groupName))
			{
			// Without isCreate a missing group is an error; with it, the group is created with
			// isContinue false and its message is printed straight away.
			if (!isCreate) throw new ClientException(getGroupNotFoundMessage(groupName));
			result = addGroup(groupName, preserveCase, false);
			client.getOut().println(result);
			
			if (client.isCloud())
				{
				// On Cloud a new group may not show up at once, so existence is polled up to 5
				// times, 3 seconds apart (about 15 seconds). The loop does not fail if the group
				// never appears.
				for (int i = 0; i < 5; i++)
					{
					CliUtils.sleep(3 * 1000);
					if (hasGroup(groupName)) break;
					}
				}
			}
		// The membership check is skipped when the group was just created or on Cloud, so a user
		// already in the group is detected only on Server with an existing group.
		if (result != null || client.isCloud() || !isUserInGroup(userId, groupName))
			{
			// The group creation message was already printed.
			result = null;
			if (client.isCloud())
				{
				// Cloud adds by user key; if the shared helper returns null, the default message
				// below is used.
				result = client.getSharedHelper().addUserToGroup(remoteUser.getUserKey(), groupName, client.isCloud(), isContinue);
				}
			else
				{
				client.getRpcRequestHelper().addUserToGroup(userId, groupName);
				}
			if (result == null) result = "User with id " + quoteString(userId) + " added to group " + quoteString(groupName) + ".";
			}
		else
			{
			result = "User with id " + quoteString(userId) + " already in group " + quoteString(groupName) + ".";
			if (!isContinue) throw new ClientException(result);
			result += " Ignore.";
			}
		
		return result;
		}
	
	/** Remove a user from a group. */
	public String removeUserFromGroup(String userId, String groupName, boolean isContinue) throws ClientException, RemoteRestException
		{
		String result;
	
		userId = userId.trim();
		groupName = groupName.trim();

		// Success is required only when not continuing, so with isContinue a missing user gives
		// null and an ignore message. A missing group always throws, whatever isContinue is.
		RemoteUser remoteUser = getUserInternal(userId, false, !isContinue); 
		if (remoteUser == null)
			{
			result = "User with id " + quoteString(userId) + " was not found.";
			if (!isContinue) throw new ClientException(result);
			result += " Ignore.";
			}
		else if (!hasGroup(groupName))
			{
			throw new ClientException(getGroupNotFoundMessage(groupName));
			}
		else
			{
			// Membership is removed using the trimmed id as entered.
			client.getRpcRequestHelper().removeUserFromGroup(userId, groupName);			
			result = "User with id " + quoteString(userId) + " removed from group " + quoteString(groupName) + ".";
			}
		
		return result;
		}
	
	/** For the indicated user, post a picture. */
	public String addUserPicture(String userId, String filename, String mimeType) throws ClientException, RemoteRestException
		{
		File file = new File(filename);
		
		// An empty mime type is guessed from the file name. A non-image result is accepted only
		// for a name ending in .png, which is then sent as image/png.
		if (mimeType.equals(""))
			{
			MimetypesFileTypeMap mimetypesFileTypeMap = new MimetypesFileTypeMap();
			mimeType = mimetypesFileTypeMap.getContentType(file);
			}
		if (!mimeType.matches("^image/.*"))
			{
			if (filename.endsWith(".png"))
				mimeType = "image/png";
			else
				throw new ClientException("'" + mimeType + "' mime format is not valid, an image format is required.");
			}
		
		// The file is read through the client, while only the base name from File.getName is sent
		// as the picture name.
		byte[] fileData = client.getFileAsBytes(filename);
		String fileName = file.getName(); 

		if (client.getVerbose()) client.getOut().println("picture data length: " + fileData.length);
		
		boolean isPostSuccess = false;
		// The RPC call returns only a boolean, so a failure can give only a generic exception.
		isPostSuccess = client.getRpcRequestHelper().addProfilePicture(userId, fileName, mimeType, fileData);
		
		if (isPostSuccess)
			{
			return "Picture added for " + userId;
			}
		else
			{
			throw new ClientException("Confluence reports that the picture could not be added for " + userId + ". No further information is available.");
			}
		}

	/** Get a list of users. */
	public String getUserList(String groupName, int outputFormat, int maxCount, Pattern namePattern) throws RemoteRestException, ClientException, RemoteRestException
		{
		StringBuilder sb = new StringBuilder();

		// Formats above 1 produce CSV; format 1 or lower prints bare names, one per line.
		boolean isOutputCsv = outputFormat > 1;
		// On Cloud with no group, the members of this named group are listed instead.
		if (client.isCloud() && isBlank(groupName))
			{
			// The following group has all users.
			groupName = "confluence-users";
			}
		boolean hasGroupParameter = isNotBlank(groupName);
		
		List<RemoteUser> userList = getUserListInternal(false, groupName, maxCount, namePattern, isOutputCsv);
		// The header is left out when appending to an existing file, so it is not repeated. A
		// leading Group column is added whenever a group was given.
		if (outputFormat > 1 && !client.isExistingFileWithAppend())
			{
			if (hasGroupParameter) sb.append("\"Group\",");
			RemoteUser.appendCsvHeader(sb, outputFormat);
			sb.append('\n');
			}
		for (RemoteUser remoteUser : userList)
			{
			if (outputFormat <= 1)
				{
				sb.append(remoteUser.getName());
				}
			else
				{
				if (hasGroupParameter) appendDoubleQuoteStringWithComma(sb, groupName);
				// Format 999 also calls debug on each user and loads all of that user's groups,
				// which means one paged request series per user.
				if (outputFormat == 999)
					{
					remoteUser.debug();
					remoteUser.setGroups(client.getUserHelper().getGroupListInternal(remoteUser, Integer.MAX_VALUE, null));
					}
				remoteUser.appendCsv(sb, outputFormat);
				}
			sb.append('\n');
			}
		String headerLine = userList.size() + " users in list";
		// standardFinishNew receives the count line and whether any users were found.
		return client.standardFinishNew(headerLine, userList.size() > 0, sb);
		}
	
	/** Run from list (wrapper to provide exception handling). */
	public String runFromUserList(boolean isQuiet, boolean isSimulate, String groupName, int maxCount, Pattern namePattern, boolean isContinueError) throws ClientException, RemoteRestException
		{
		// Counts good and bad results of action lines across all users.
		TrackingCounts tc = new TrackingCounts();
		
		List<String> lineList = client.getRunFromLineList();

		// The full user list is read before any action line runs.
		List<RemoteUser> userList = getUserListInternal(true, groupName, maxCount, namePattern, false);
		for (RemoteUser remoteUser : userList)
			{
			// After the first failure, the remaining users are skipped unless continue-on-error is
			// set; the loop still visits them but does nothing.
			if (!(tc.noBad() || isContinueError)) continue;

			// The placeholders are set for each user before substitution, so each action line sees
			// the current user's name and key.
			client.getReplaceMap().put("userId", remoteUser.getName());
			client.getReplaceMap().put("userKey", remoteUser.getUserKey());

			for (String thisLine : lineList)
				{
				// findReplace runs before the action check and again after updateLineWithCommon,
				// so placeholders brought in by the common update are substituted too.
				thisLine = client.findReplace(thisLine);
				if (client.isActionLine(thisLine, isQuiet))
					{
					thisLine = client.updateLineWithCommon(thisLine);
					if (client.doSingleRunLine(client.findReplace(thisLine), isQuiet, isSimulate))
						{
						tc.addGood();
						}
					else
						{
						tc.addBad();
						}
					}
				}
			}
		
		return client.getRunActionCompletionMessage(tc, isQuiet);
		}
	
	/** Get a list of users. */
	protected List<RemoteUser> getUserListInternal(boolean isActionMode, String groupName, int maxCount, Pattern namePattern, boolean includeExtraDetails) throws RemoteRestException, ClientException
		{
		List<RemoteUser> rpcUserList = null;
		
		// Same Cloud default as getUserList: no group means the group that holds all users.
		if (client.isCloud() && isBlank(groupName))
			{
			// The following group has all users.
			groupName = "confluence-users";
			}
		// With no group (possible only on Server) users come from RPC; with a group, from the
		// paged REST member listing.
		if (StringUtils.isBlank(groupName))
			{
			rpcUserList = client.getRpcRequestHelper().getUserList(true, maxCount, namePattern);
			}
		else
			{
			rpcUserList = getUserList(groupName, maxCount, namePattern);
			}
		
		// Extra details mean one full lookup per user with success required. If one user fails,
		// its type is set to unknown and the loop carries on with the rest.
		if (includeExtraDetails)
			{
			for (RemoteUser remoteUser : rpcUserList)
				{
				try
					{
					addDetails(remoteUser, true, true);
					}
				catch (RemoteRestException | NotDefinedException e)
					{
					// Just output the minimum data available. This at least informs us of the problem userId.
					if (client.getVerbose()) client.getOut().println("Warning. Problems accessing some user details. " + e.getMessage());
					remoteUser.setType("unknown");
					}
				}
			}
		
		return rpcUserList;
		}
	
	/** Get a list of user for the specified group name. */
	protected List<RemoteUser> getUserList(String groupName, int maxCount, Pattern namePattern) throws ClientException, RemoteRestException
		{
		List<RemoteUser> outputUserList = new ArrayList<RemoteUser>();
		
		String base = "/group/" + encodeHandlePlus(groupName) + "/member";
		
		// Pages of 200 with start at 0, 200, 400 and so on. For example, 450 members give
		// responses of size 200, 200 and 50, and the 50 ends the loop.
		int searchBlock = 200;
		Map<String,String> parmsMap = new HashMap<String,String>();
		parmsMap.put("limit", Integer.toString(searchBlock));
		for (int startAt = 0; ; startAt += searchBlock)
			{
			parmsMap.put("start", Integer.toString(startAt));
			RequestHelper rh = client.getRequestHelper();
			rh.setParameters(parmsMap);
			rh.makeStandardRequest(base);
			
			JSONObject jo = rh.getResponseJsonLegacy();
			
			JSONArray ja = JsonUtils.getJsonArray(JsonUtils.getString(jo, "results"));
			for (Object o : ja)
				{
				if (!(o instanceof JSONObject)) continue;
				JSONObject resultJo = (JSONObject)o;
				
				RemoteUser remoteUser = new RemoteUser(resultJo);
				// Names are filtered on the client side, so pages keep being fetched until
				// maxCount matching names are found or a short page arrives.
				if (namePattern != null && !namePattern.matcher(remoteUser.getName()).matches())
					{
					continue;
					}
				
				outputUserList.add(remoteUser);
				// This break leaves only the current page; the same check after the inner loop
				// leaves the paging loop.
				if (outputUserList.size() >= maxCount) break;
				}
			if (outputUserList.size() >= maxCount) break;

			// Was this block of data the full block size?
			int count = JsonUtils.getInteger(jo, "size");
			// The response's size field, not the filtered count, decides whether another page is
			// requested.
			if (count < searchBlock) break;
			}
		
		return outputUserList;
		}
	
    /** Get a list of groups. */
	public String getGroupList(String userId, int outputFormat, int maxCount, Pattern namePattern) throws RemoteRestException, ClientException
		{
		StringBuilder sb = new StringBuilder();
		
		// A blank userId lists all groups; otherwise the user must exist or the lookup throws.
		RemoteUser remoteUser = isBlank(userId) ? null : getUserInternal(userId, false, true);

		List<String> groupNameList = getGroupListInternal(remoteUser, maxCount, namePattern);
		
		// The CSV gets a User column only when listing the groups of one user; the header is
		// skipped when appending to an existing file.
		if (outputFormat > 1 && !client.isExistingFileWithAppend())
			{
			if (remoteUser != null) sb.append("\"User\",");
			sb.append("\"Group\"");
			sb.append('\n');
			}
		for (String groupName : groupNameList)
			{
			if (outputFormat <= 1)
				{
				sb.append(groupName);
				}
			else
				{
				if (remoteUser != null) appendDoubleQuoteStringWithComma(sb, remoteUser.getName());
				appendDoubleQuoteString(sb, groupName);
				}
			sb.append('\n');
			}
		String headerLine = groupNameList.size() + " groups in list";
		return client.standardFinishNew(headerLine, groupNameList.size() > 0, sb);
		}
	
	/** Get a list of groups for a user. */
	public List<String> getGroupListInternal(RemoteUser remoteUser, int maxCount, Pattern namePattern) throws RemoteRestException, ClientException
		{
		List<String> groupNameOutputList = new ArrayList<String>();
		
		// With no user this lists all groups. With a user it lists that user's groups, identified
		// by accountId from the user key on Cloud and by username on Server.
		String base = (remoteUser == null) ? "/group" : "/user/memberof";
		
		int searchBlock = 200;
		Map<String,String> parmsMap = new HashMap<String,String>();
		parmsMap.put("limit", Integer.toString(searchBlock));
		if (remoteUser != null)
			{
			parmsMap.put((client.isCloud()) ? "accountId" : "username", (client.isCloud()) ? remoteUser.getUserKey() : remoteUser.getName());
			}
		for (int startAt = 0; ; startAt += searchBlock)
			{
			parmsMap.put("start", Integer.toString(startAt));
			RequestHelper rh = client.getRequestHelper();
			rh.setParameters(parmsMap);
			rh.makeStandardRequest(base);
			
			JSONObject jo = rh.getResponseJsonLegacy();
			
			JSONArray ja = JsonUtils.getJsonArray(JsonUtils.getString(jo, "results"));
			for (Object o : ja)
				{
				if (!(o instanceof JSONObject)) continue;
				JSONObject groupJo = (JSONObject)o;
				
				String groupName = JsonUtils.getString(groupJo, "name");
				if (namePattern != null && !namePattern.matcher(groupName).matches())
					{
					continue;
					}
				
				groupNameOutputList.add(groupName);
				if (groupNameOutputList.size() > maxCount) break;
				}
			if (groupNameOutputList.size() > maxCount) break;

			// Was this block of data the full block size?
			int count = JsonUtils.getInteger(jo, "size");
			// Same paging rule as getUserList: a page whose reported size is below 200 is the last
			// one.
			if (count < searchBlock) break;
			}
		
		return groupNameOutputList;
		}
	
    /** Run from list (wrapper to provide exception handling). */
	public String runFromGroupList(String userId, int maxCount, Pattern namePattern) throws ClientException, RemoteRestException
		{
		TrackingCounts tc = new TrackingCounts();
		List<String> lineList = client.getRunFromLineList();
		
		// Unlike runFromUserList, quiet, simulate and continue come from command-line flags rather
		// than parameters.
		boolean isQuiet = client.getJsapResult().userSpecified("quiet");
		boolean isSimulate = client.getJsapResult().userSpecified("simulate");
		boolean isContinueError = client.getJsapResult().userSpecified("continue");
		
		RemoteUser remoteUser = isBlank(userId) ? null : getUserInternal(userId, false, true); 

		List<String> groupNameList = getGroupListInternal(remoteUser, maxCount, namePattern);
		for (String groupName : groupNameList)
			{
			if (!(tc.noBad() || isContinueError)) continue;

			// The group placeholder is set for each group; each line is then substituted and run
			// the same way as in runFromUserList.
			client.getReplaceMap().put("group", groupName);

			for (String thisLine : lineList)
				{
				thisLine = client.findReplace(thisLine);
				if (client.isActionLine(thisLine, isQuiet))
					{
					thisLine = client.updateLineWithCommon(thisLine);
					if (client.doSingleRunLine(client.findReplace(thisLine), isQuiet, isSimulate))
						{
						tc.addGood();
						}
					else
						{
						tc.addBad();
						}
					}
				}
			}
		
		return client.getRunActionCompletionMessage(tc, isQuiet);
		}

    /** Get data for the current user. */
	public RemoteUser getCurrentUser() throws ClientException, RemoteRestException
		{
		String base = "/user/current";
		
		DefaultRequestHelper rh = client.getRequestHelper();
		rh.makeStandardRequest(base);
		
		// The current user is the one the client is authenticated as; no parameters are set on
		// this request.
		return new RemoteUser(rh.getResponseJson());
		}

	/** Get user for specified userId or userKey. */
	public RemoteUser getUserInternal(String userId, boolean doWarn, boolean doRequireSuccess) throws ClientException, RemoteRestException
		{
		return getUserInternal(userId, null, null, doWarn, doRequireSuccess); 
		}

	/** Get user for specified userId or userKey. */
	public RemoteUser getUserInternal(String userId, String userKey, String lookupGroup, boolean doWarn, boolean doRequireSuccess) throws RemoteRestException, ClientException
		{
		RemoteUser remoteUser = null;
		// At most 50 candidates are fetched when searching by name on Cloud.
		int MAX_COUNT = 50;
		// The lookup flag allows a display-name prefix match in the Cloud search below.
		boolean doPartialMatch = client.getJsapResult().userSpecified("lookup");
		
		// A key takes precedence over the id; with neither one, the lookup throws.
		if (isNotBlank(userKey))
			{
			remoteUser = getUserByKey(userKey, doWarn, doRequireSuccess);
			}
		else if (isNotBlank(userId))
			{
			if (client.isCloud())
				{
				final String REGEX_USERID_CLOUD_ACCOUNTID_BASE64 = "([a-f0-9]{24,})|(\\d{6,}:[-a-f0-9]{36,})";
				// Ids matching this pattern are fetched directly as account keys; all other ids
				// are searched for as names.
				if (userId.matches(REGEX_USERID_CLOUD_ACCOUNTID_BASE64))
					{
					remoteUser = getUserByKey(userId, doWarn, doRequireSuccess);
					}
				else
					{
					// Searches within lookupGroup, or the all-users group when lookupGroup is
					// blank, using a literal, case-insensitive full match on the name.
					List<RemoteUser> userList = getUserListInternal(true, lookupGroup, MAX_COUNT, Pattern.compile(userId,Pattern.CASE_INSENSITIVE | Pattern.LITERAL), false);
					if (userList.size() == 0)
						{
						if (doRequireSuccess) throw new ClientException("No user with " + getMessageFragment(userId, null) + ".");
						}
					else if (userList.size() == 1 && userId.equalsIgnoreCase(userList.get(0).getName()))
						{
						// A single result whose name equals the id is fetched again by key to get
						// its full record.
						remoteUser = getUserByKey(userList.get(0).getUserKey(), doWarn, doRequireSuccess);
						}
					else
						{
						for (RemoteUser thisUser : userList)
							{
							if (client.getVerbose())
								{
								client.getOut().println("User key: " + thisUser.getUserKey() + ", display name: " + thisUser.getDisplayName());
								}
							// Otherwise display names are compared, either exactly ignoring case
							// or by prefix when lookup is set. A second match throws, so any user
							// chosen here is unique.
							if (thisUser.getDisplayName().equalsIgnoreCase(userId) || (doPartialMatch && thisUser.getDisplayName().startsWith(userId)))
								{
								if (remoteUser != null) throw new ClientException("More than 1 user matched " + quoteString(userId) + ". Use getUserList to try to find a more unique way to identify the user.");
								remoteUser = thisUser;
								}
							}
						
						// The chosen user is fetched again by key to get its full record; with no
						// match the result stays null.
						if (remoteUser != null) remoteUser = getUserByKey(remoteUser.getUserKey(), doWarn, doRequireSuccess);
						}
					}
				}
			else
				{
				// On Server the id is used directly as the username.
				remoteUser = getUserByIdServer(userId, doWarn, doRequireSuccess);
				}
			}
		else
			{
			throw new ClientException("Unexpected error getting user.");
			}
		
		return remoteUser;
		}
	
	/**
	 * Fetches by key, sent as accountId on Cloud and as key on Server, with no username.
	 */
	public RemoteUser getUserByKey(String userKey, boolean doWarn, boolean doRequireSuccess) throws ClientException, RemoteRestException
		{
		return getUser(userKey, null, doWarn, doRequireSuccess);
		}

	/**
	 * Fetches by username, which getUser accepts only when the client is not Cloud.
	 */
	public RemoteUser getUserByIdServer(String userId, boolean doWarn, boolean doRequireSuccess) throws ClientException, RemoteRestException
		{
		return getUser(null, userId, doWarn, doRequireSuccess);
		}

	/** Get user for specified userId or userKey. */
	protected RemoteUser getUser(String userKey, String userId, boolean doWarn, boolean doRequireSuccess) throws ClientException, RemoteRestException
		{
		RemoteUser remoteUser = null;
		Map<String,String> parmsMap = new HashMap<String,String>();
		
		if (userKey != null)
			{
			// Cloud uses "accountId" while Server uses "key".
			parmsMap.put((client.isCloud()) ? "accountId" : "key", userKey);
			}
		else
			{
			// A username lookup is not supported on Cloud, so this path throws there.
			if (client.isCloud()) throw new ClientException("Unexpected error getting user for Cloud. Contact Acme Tools support.");
			parmsMap.put("username", userId);
			}

		// doWarnUser and warnException gather non-fatal problems so that a single warning is
		// printed at the end.
		boolean doWarnUser = false;
		Exception warnException = null;
		String message;
		
		try
			{
			RequestHelper rh = client.getRequestHelper();
			rh.setParameters(parmsMap);
			rh.makeStandardRequest(RemoteUser.getRequestBase());
			remoteUser = new RemoteUser(rh.getResponseJson());
			}
		catch (RemoteResourceNotFoundException rre)
			{
			// For not found: with success required this becomes NotDefinedException; otherwise the
			// message is printed only when warning is on and quiet is off, and null is returned.
			message = "No user with " + getMessageFragment(userId, userKey) + ".";
			if (doRequireSuccess)
				{
				throw new NotDefinedException(message);
				}
			else if (doWarn && !client.getJsapResult().userSpecified("quiet"))
				{
				client.getOut().println(message);
				}
			}
		catch (RemoteRestException rre)
			{
			// Other REST failures are rethrown when success is required; otherwise they are kept
			// for the final warning.
			if (doRequireSuccess)
				{
				throw rre;
				}
			else
				{
				doWarnUser = true;
				warnException = rre;
				}
			}
		
		// RPC enrichment applies only to non-Cloud users. If it fails, only the "details missing"
		// warning is flagged and the REST data is kept.
		if (remoteUser != null && !remoteUser.isCloud())
			{
			// The above requests were made using REST, so nothing fancy. Get more details using RPC.
			try
				{
				addRpcDetails(remoteUser);
				}
			catch (RemoteRestException rre)
				{
				doWarnUser = true;
				}
			}
		
		if (doWarnUser && doWarn && !client.getJsapResult().userSpecified("quiet"))
			{
			// warnException tells a failed lookup apart from a successful lookup whose RPC details
			// are missing.
			message = "Warning. " + ((warnException == null)
									? "Some user details are missing for " + getMessageFragment(userId, userKey) + "."
									: " Error accessing user " + getMessageFragment(userId, userKey) + ". " + warnException.getMessage());
			client.getOut().println(message);
			}
		
		return remoteUser;
		}
	
	/** For a response message, get a fragment with userId or userKey. */
	protected String getMessageFragment(String userId, String userKey)
		{
		// Uses the id whenever it is non-blank, and falls back to the raw key otherwise.
		return isNotBlank(userId) ? ("id " + quoteString(userId)) : ("key " + userKey);
		}
	
    /** Get data for user. */
	public String getUser(String userId, String userKey, String lookupGroup) throws ClientException, RemoteRestException
		{
		// With neither id nor key, the authenticated current user is shown; otherwise the lookup
		// warns and requires success.
		RemoteUser remoteUser = (userId == null && userKey == null) ? getCurrentUser() : getUserInternal(userId, userKey, lookupGroup, true, true);
		
		StringBuilder sb = new StringBuilder();
		// All of the user's groups are loaded, with no limit or filter, before the output is
		// formatted.
		remoteUser.setGroups(client.getUserHelper().getGroupListInternal(remoteUser, Integer.MAX_VALUE, null));
		remoteUser.appendFormattedOutput(sb);
		String headerLine = "Data for user " + remoteUser.getName();
		return client.standardFinishNew(headerLine, sb);
		}
	

	/** Do operation to append details of a user added or updated. */
	public void addRpcDetails(RemoteUser remoteUser) throws ClientException, RemoteRestException
		{
		// Only email and URL are taken from the RPC record; the other fields keep their REST
		// values.
		RemoteUser rpcRemoteUser = client.getRpcRequestHelper().getUser(remoteUser.getName());
		remoteUser.setEmail(rpcRemoteUser.getEmail());
		remoteUser.setUrl(rpcRemoteUser.getUrl());
		}
	
	/** Do operation to add details of a user in already having basic details. */
	public void addDetails(RemoteUser remoteUser, boolean doWarn, boolean doRequireSuccess) throws ClientException, RemoteRestException
		{
		// The full record is looked up by name; if one is found, it is copied into the given
		// object, so a list entry can gain details in place.
		RemoteUser detailedUser = getUserInternal(remoteUser.getName(), doWarn, doRequireSuccess);
		if (detailedUser != null)
			{
			remoteUser.copy(detailedUser);
			}
		}
	}
