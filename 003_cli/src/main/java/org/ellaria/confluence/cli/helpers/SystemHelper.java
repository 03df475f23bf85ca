/*
 * Reads Confluence long-running tasks, waits for them to finish, and makes a best-effort search
 * index flush. getTask fetches one task, either from a page path or from the REST longtask
 * resource. getLongTaskList pages through the REST task list, filtering by task key and message
 * pattern. waitForTask polls getTask every DELAY_MILLISECONDS until the task is done or has
 * stalled too long. flushSearchIndexQueue runs only on non-cloud sites and retries once after a
 * web sudo login.
 */
package org.ellaria.confluence.cli.helpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliClient.TimeoutClientException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.confluence.cli.ConfluenceClient;
import org.ellaria.confluence.cli.objects.RemoteLongTask;
import org.ellaria.confluence.cli.requesthelpers.PseudoRequestHelper;
import org.ellaria.confluence.cli.requesthelpers.RequestHelper;

public class SystemHelper extends ConfluenceHelper {
	
	public static final int DELAY_MILLISECONDS = 3000;
	/**
	 * Initial number of consecutive no-progress polls allowed before timing out; waitForTask
	 * raises it each time the task shows progress.
	 */
	protected static final int NO_PROGRESS_LIMIT = 200;
	/**
	 * Page size for task list requests; a page shorter than this marks the last page.
	 */
	protected static final int CHUNK_LIMIT = 100;
		
	public SystemHelper(ConfluenceClient client) {
		super(client);
	}

	public RemoteLongTask getTask(String id) throws ClientException, RemoteRestException {
		DefaultRequestHelper helper;
		// An id containing "/" is requested as a site-relative path returning JSON; any other id
		// is used as a REST longtask id.
		if (id.contains("/")) {
			helper = client.getPseudoRequestHelper();
			helper.setContentType(DefaultRequestHelper.RequestContentType.JSON);
			helper.makeRequest("/" + id);
		} else {
			helper = client.getRequestHelper();
			helper.makeStandardRequest("/longtask/" + id);
		}
		if (client.getDebug())
			client.getOut().println("task data" + helper.getResponseData());
		return new RemoteLongTask(helper.getResponseJsonLegacy());
	}
	
	public List<RemoteLongTask> getLongTaskList(String keyMatch, int limit, Pattern pattern) throws ClientException, RemoteRestException {
		List<RemoteLongTask> list = new ArrayList<RemoteLongTask>();
		Map<String, String> parameters = new HashMap<String, String>();	
		// The loop fetches pages at start 0, 100, 200 and so on; with 250 tasks the third page
		// returns 50 entries, which is fewer than 100, so paging ends.
		parameters.put("limit", Integer.toString(CHUNK_LIMIT));
		int start = 0;
		int size = CHUNK_LIMIT;
		while (true) {
			parameters.put("start", Integer.toString(start));
			RequestHelper helper = client.getRequestHelper();
			helper.setParameters(parameters);
			helper.makeStandardRequest("/longtask");
			JSONObject json = helper.getResponseJsonOrNull();
			size = JsonUtils.getInteger(json, "size");
			if (json != null) {
				JSONArray tasks = JsonUtils.getJsonArray(json, "results");
				for (Object object: tasks) {
					if (object instanceof JSONObject) {
						RemoteLongTask entry = new RemoteLongTask((JSONObject) object);
						if ((keyMatch == null || keyMatch.equals(entry.getKey()))
								&& (pattern == null || includeTask(entry, pattern)))
							list.add(entry);
						// This break leaves only the inner loop; the check after the loop then
						// ends paging.
						if (list.size() >= limit)
							break;
					}
				}
			}
			if (list.size() >= limit || size < CHUNK_LIMIT)
				break;
			start = start + CHUNK_LIMIT;
		}
		return list;
	}

	/**
	 * On a match, capture groups 1 to 3 are copied into the task's three extra fields; any further
	 * groups are ignored.
	 */
	protected boolean includeTask(RemoteLongTask task, Pattern pattern) {
		Matcher matcher = pattern.matcher(task.getMessage());
		boolean result = matcher.find();
		if (result && matcher.groupCount() > 0) {
			task.setField1(matcher.group(1));
			if (matcher.groupCount() > 1) {
				task.setField2(matcher.group(2));
				if (matcher.groupCount() > 2) {
					task.setField3(matcher.group(3));
				}
			}
		}
		return result;
	}

	public RemoteLongTask waitForTask(String id) throws ClientException, RemoteRestException {
		RemoteLongTask task = getTask(id);
		// Every check accepts either isComplete or percent complete reaching 100.
		boolean done = task.getPercentComplete() >= 100 || task.isComplete();
		// Starting at -1 makes the first pass count as progress, which prints a message and raises
		// the limit from 200 to 220.
		int lastPercent = -1;
		int noProgressCount = 0;
		boolean quiet = client.getJsapResult().userSpecified("quiet");
		
		int noProgressLimit = NO_PROGRESS_LIMIT;
		while (!done) {
			// Example: if the task sits at 40% from the start, the first pass records 40 and sets
			// the limit to 220. Later passes count 1, 2 and so on, and the exception is thrown
			// when the count reaches 221, after about 221 polls of 3 seconds each.
			if (lastPercent == task.getPercentComplete()) {
				noProgressCount++;
				if (!quiet)
					client.getOut().print(".");
			} else {
				noProgressCount = 0;
				lastPercent = task.getPercentComplete();
				noProgressLimit += 20;
				if (!quiet)
					printProgressMessage(task);
			}
			// The limit grows by 20 each time progress is shown, so the allowed stall lengthens as
			// the task advances; with 3 second polls a limit of 200 is about ten minutes.
			if (noProgressCount > noProgressLimit) {
				throw new TimeoutClientException("Timeout waiting for long running task to show progress. Last response was " + lastPercent + "% complete.");
			}

			CliUtils.sleep(DELAY_MILLISECONDS);
			task = getTask(id);
			done = task.getPercentComplete() >= 100 || task.isComplete();
		}
		// Ends the line of progress dots.
		client.getOut().println("");
		if (done && !quiet) {
			printProgressMessage(task);
		}
		return task;
	}
	
	protected void printProgressMessage(RemoteLongTask task) {		
		// The task message is appended only when it is not blank and is not JSON; a period is
		// added to it if one is missing.
		String statusMessage = StringUtils.isNotBlank(task.getMessage()) && !JsonUtils.isJson(task.getMessage()) ? CliUtils.endWithPeriod(task.getMessage()) + " " : "";
		client.getOut().println("\nWaiting for task completion: " + task.getPercentComplete() + "% complete. " + statusMessage);
	}
	
	// Scans the task list and logs messages of export tasks
	protected void logTaskData(ConfluenceClient client) throws ClientException, RemoteRestException {
		// Nothing is fetched unless verbose output is on; the task list is requested without a
		// limit and filtered to a single task key.
		if (client.getVerbose()) {
			List<RemoteLongTask> list = getLongTaskList("com.atlassian.confluence.extra.flyingpdf.exporttaskname.singlepage", Integer.MAX_VALUE, null);
			client.getOut().println("All tasks available: " + list.size());
			for (RemoteLongTask entry: list) {
				if (entry.getMessage() != null && entry.getMessage().contains("export")) {
					client.getOut().println("message: " + entry.getMessage());
				}
			}
		}		
	}
	
	public void flushSearchIndexQueue() {
		try {
			// Cloud sites are skipped entirely. The outer catch covers this check, so the method
			// never throws these exceptions.
			if (!client.isCloud()) {
				final String url = "/admin/flushindexqueue.action";
				try {
					PseudoRequestHelper helper = client.getPseudoRequestHelper();
					helper.makeRequest(url);

					// A redirect to the authenticate page means web sudo is required; the request
					// is retried once, and only if the web sudo login did not fail.
					if (helper.getResponseUrl().toString().contains("/authenticate.action")) {
						// Force login using webSudo credentials
						client.getAuthenticationHelper().webSudoLogin(false);
						if (!client.getAuthenticationHelper().getWebSudoFailed())
							helper.makeRequest(url);
					}
				} catch (RemoteRestException|ClientException e) {
					// Flush failures are reported only in verbose mode; otherwise they are
					// silently ignored.
					if (client.getVerbose()) {
						client.getOut().println("Flush failed with " + e.getMessage());
					}
				}
			}
		} catch (ClientException|RemoteRestException e) {
			// Do nothing - just skip this flush attempt
		}
	}
}
