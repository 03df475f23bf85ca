/*
 * Wraps the questions REST service under /rest/questions. Each public method builds a resource
 * path through the RemoteQuestion or RemoteTopic request helpers, passes it through
 * getStandardRequest and sends it with restRequest. It then reads the reply from response state
 * kept in the base class (getResponseJson, getResponseData, getResponseCode). That state belongs
 * to the latest request, so each read must come after its own restRequest and before the next one.
 * The list methods page through results 20 at a time, filter them on this side, and stop on an
 * empty page or once enough items are collected.
 */
package org.ellaria.confluence.cli;

import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.AbstractRestClient;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.CsvUtilities;

/**
 * Web client for accessing questions through REST.
 */
public class QuestionsClient extends AbstractRestClient {

	/**
	 * Copies settings from the given CLI client and takes its parsed argument state; then joins
	 * the user and password options, each passed through CliUtils.encode, into an
	 * os_username=…&os_password=… token.
	 */
	public QuestionsClient(CliClient clientParam) {
		cloneClient(clientParam);
		jsap = clientParam.getJsap();
		jsapResult = clientParam.getJsapResult();
		token =
				"os_username=" + CliUtils.encode(getString("user")) + "&os_password="
						+ CliUtils.encode(getString("password"));
	}

	@Override
	protected String getDefaultServiceExtension() {
		return "";
	}

	@Override
	protected String getLoginTokenKey() {
		// No login token key is used; credentials go with every request through the basic
		// authentication header added in setConnectionProperties.
		return null;
	}

	@Override
	protected String getErrorKey() {
		return "errMsg";
	}

	@Override
	protected String getService() {
		return "/rest/questions";
	}

	@Override
	protected String getActionQualifier() {
		return "";
	}

	@Override
	protected void setConnectionProperties(URLConnection connection) {
		// The base properties are set first and the authentication header is added on top, so each
		// connection opened by this client carries both.
		super.setConnectionProperties(connection);
		setBasicAuthentication(connection);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void setErrorMessages(String response) {
		// Gathers error text from three places in a JSON error body: every string in the messages
		// array, the errors value and the message value. A parse or cast failure adds nothing and
		// prints a stack trace only in debug mode.
		try {
			JSONObject json = getJson(response);
			List<String> messages = (List<String>) json.get("messages");
			if (messages != null) {
				for (String item : messages) {
					addError(item);
				}
			}
			addError(CliUtils.getString(json, "errors"));
			addError(json, "message");
		} catch (Exception e) {
			if (debug) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the JSON body from the non-null arguments only, POSTs it to the question base path
	 * and reads the created question back from the response JSON.
	 */
	@SuppressWarnings("unchecked")
	public RemoteQuestion addQuestion(String title, String body, String topicsCsv)
			throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		String domain = getStandardRequest(RemoteQuestion.getRequestBase());
		JSONObject postData = new JSONObject();
		if (title != null) {
			postData.put("title", title);
		}
		if (body != null) {
			postData.put("body", body);
		}
		if (topicsCsv != null) {
			// The topics CSV is split with a comma separator, so "a,b" becomes topics
			// [{"name":"a"},{"name":"b"}].
			List<String> values = CsvUtilities.csvDataAsList(topicsCsv, ",", '\'', '\n');
			JSONArray topics = new JSONArray();
			for (String item : values) {
				JSONObject itemData = new JSONObject();
				itemData.put("name", item);
				topics.add(itemData);
			}
			postData.put("topics", topics);
		}
		restRequest(RequestType.POST, RequestContentType.JSON, domain, (Map<String, String>) null, postData.toString());
		RemoteQuestion question = new RemoteQuestion(getResponseJson());
		return question;
	}

	/**
	 * A failed DELETE answered with HTTP 400 is reported as a question that was not found; any
	 * other failure is rethrown unchanged.
	 */
	public void removeQuestion(long id) throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		String domain = getStandardRequest(RemoteQuestion.getRequest(id));
		try {
			restRequest(RequestType.DELETE, RequestContentType.JSON, domain, (Map<String, String>) null, "");
		} catch (AbstractRemoteClient.RemoteRestException e) {
			if (getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
				throw new AbstractRemoteClient.RemoteRestException("Question with id " + id + " not found.");
			}
			throw e;
		}
	}

	/**
	 * Requests pages of 20 with the same filter, topic and user parameters, and filters each page
	 * here by matching the whole title against matchPattern. With maxQuestions 30 and every title
	 * matching, the page at startIndex 0 adds 20 and the page at 20 adds 10, then the method
	 * returns. A maxQuestions of zero or less still returns the first match, because the size
	 * check follows the add.
	 */
	public List<RemoteQuestion> getQuestionList(ConfluenceClient.QuestionsFilter filter, Long topicId, String userId, Pattern matchPattern,
			int maxQuestions) throws AbstractRemoteClient.RemoteRestException, CliClient.ClientException {
		List<RemoteQuestion> result = new ArrayList<RemoteQuestion>();
		String domain = getStandardRequest(RemoteQuestion.getRequestBase());
		int startIndex = 0;
		int pageSize = 20;
		@SuppressWarnings("unchecked")
		Map<String, String> parameterMap = new HashMap<String, String>();
		parameterMap.put("pageSize", Integer.toString(pageSize));

		if (filter != null) {
			parameterMap.put("filter", filter.toString());
		}
		if (topicId != null) {
			parameterMap.put("topicId", topicId.toString());
		}
		if (!StringUtils.isBlank(userId)) {
			parameterMap.put("username", userId);
		}

		while (true) {
			// Only startIndex changes between pages; the map is reused, so the other parameters
			// stay as set above.
			parameterMap.put("startIndex", Integer.toString(startIndex));
			try {
				restRequest(RequestType.GET, RequestContentType.JSON, domain, parameterMap, "");
			} catch (AbstractRemoteClient.RemoteResourceNotFoundException e) {
				throw new AbstractRemoteClient.RemoteRestException("Error accessing topics.");
			}

			@SuppressWarnings("unchecked")
			List<JSONObject> list = CliUtils.getJsonArray(getResponseData());
			// A short page does not end the loop; only a missing or empty array does, so the last
			// pass costs one extra request.
			if (list == null || list.isEmpty()) {
				return result;
			}

			for (JSONObject item : list) {
				if (item == null) {
					continue;
				}

				RemoteQuestion question = new RemoteQuestion(item);
				if (matchPattern != null && !matchPattern.matcher(question.getTitle()).matches()) {
					continue;
				}

				result.add(question);
				if (result.size() >= maxQuestions) {
					break;
				}
			}
			// The inner break leaves only the for loop; this check ends paging once the limit is
			// reached.
			if (result.size() >= maxQuestions) {
				return result;
			}
			startIndex += pageSize;
		}
	}

	/**
	 * Filters an array that has already been fetched, by whole-title match, with no paging and no
	 * limit. Null entries are skipped and a null list gives an empty result.
	 */
	protected List<RemoteQuestion> getQuestionList(List<JSONObject> list, Pattern matchPattern) throws AbstractRemoteClient.RemoteRestException {
		List<RemoteQuestion> result = new ArrayList<RemoteQuestion>();
		if (list != null) {
			for (JSONObject item : list) {
				if (item == null) {
					continue;
				}
				RemoteQuestion answer = new RemoteQuestion(item);
				if (matchPattern != null && !matchPattern.matcher(answer.getTitle()).matches()) {
					continue;
				}
				result.add(answer);
			}
		}
		return result;
	}

	public List<RemoteQuestion> getQuestionList(ConfluenceClient.QuestionsFilter filter, Long topicId, String userId, String regEx, int maxQuestions)
			throws AbstractRemoteClient.RemoteRestException, CliClient.ClientException {
		// A null or blank regEx means no filter; otherwise the pattern is compiled before any
		// request, so an invalid expression fails without contacting the server.
		return getQuestionList(filter, topicId, userId, (StringUtils.isBlank(regEx) ? null : Pattern.compile(regEx)), maxQuestions);
	}

	/**
	 * A not-found reply is rethrown with the id in the message; other failures propagate as they
	 * are.
	 */
	public RemoteQuestion getQuestion(Long id) throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		String domain = getStandardRequest(RemoteQuestion.getRequest(id));
		try {
			restRequest(RequestType.GET, RequestContentType.JSON, domain, (Map<String, String>) null, "");
		} catch (AbstractRemoteClient.RemoteResourceNotFoundException e) {
			throw new AbstractRemoteClient.RemoteRestException("Question with id " + id + " not found.");
		}
		RemoteQuestion question = new RemoteQuestion(getResponseJson());
		return question;
	}

	public RemoteQuestion getQuestion(String title) throws AbstractRemoteClient.RemoteRestException, CliClient.ClientException {
		// Finds a question by exact title: the LITERAL flag makes regex characters in the title
		// match as themselves. Asking for two results is enough to tell none, one and several
		// apart, so two questions titled "Build fails" give the ambiguity error.
		List<RemoteQuestion> list =
				getQuestionList(ConfluenceClient.QuestionsFilter.RECENT, (Long) null, (String) null, Pattern.compile(title, Pattern.LITERAL), 2);
		if (list.size() == 0) {
			throw new AbstractRemoteClient.RemoteRestException("Question with title '" + title + "' not found.");
		}
		if (list.size() > 1) {
			throw new AbstractRemoteClient.RemoteRestException("More than one question found with title '" + title + "', Unable to complete the request.");
		}
		return list.get(0);
	}

	@SuppressWarnings("unchecked")
	public RemoteTopic addOrUpdateTopic(Long id, String name, String description, Boolean featured, String avatarPathForUpload)
			throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		// A null id means create, which POSTs to the topic base path; otherwise the body is PUT to
		// that topic's own path. Either way only non-null arguments are put in the body.
		boolean addTopic = id == null;
		String domain = getStandardRequest((addTopic ? RemoteTopic.getRequestBase() : RemoteTopic.getRequest(id)));
		JSONObject postData = new JSONObject();
		if (name != null) {
			postData.put("name", name);
		}
		if (description != null) {
			postData.put("description", description);
		}
		if (featured != null) {
			postData.put("featured", featured);
		}
		if (avatarPathForUpload != null) {
			// The avatar path is sent as a plain string under avatarDownloadPath; no file content
			// is read here.
			postData.put("avatarDownloadPath", avatarPathForUpload);
		}
		restRequest((addTopic ? RequestType.POST : RequestType.PUT), RequestContentType.JSON, domain, (Map<String, String>) null,
				postData.toString());
		RemoteTopic topic = new RemoteTopic(getResponseJson());
		return topic;
	}

	/**
	 * As with questions, HTTP 400 on DELETE is reported as a topic that was not found, and other
	 * failures are rethrown.
	 */
	public void removeTopic(long id) throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		String domain = getStandardRequest(RemoteTopic.getRequest(id));
		try {
			restRequest(RequestType.DELETE, RequestContentType.JSON, domain, (Map<String, String>) null, "");
		} catch (AbstractRemoteClient.RemoteRestException e) {
			if (getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
				throw new AbstractRemoteClient.RemoteRestException("Topic with id " + id + " not found.");
			}
			throw e;
		}
	}

	/**
	 * Each array entry wraps the topic under "topic" next to "questionsCount"; entries without a
	 * topic are skipped. A topic is kept when there is no pattern or when its name or its
	 * description wholly matches. The wrapper's count is copied onto the kept topic. Paging and
	 * the limit work as in getQuestionList.
	 */
	public List<RemoteTopic> getTopicList(Pattern matchPattern, int maxQuestions) throws AbstractRemoteClient.RemoteRestException, CliClient.ClientException {
		List<RemoteTopic> result = new ArrayList<RemoteTopic>();
		String domain = getStandardRequest(RemoteTopic.getRequestBase());
		int pageSize = 20;
		int startIndex = 0;
		@SuppressWarnings("unchecked")
		Map<String, String> parameterMap = new HashMap<String, String>();
		parameterMap.put("pageSize", Integer.toString(pageSize));

		while (true) {
			parameterMap.put("startIndex", Integer.toString(startIndex));
			try {
				restRequest(RequestType.GET, RequestContentType.JSON, domain, parameterMap, "");
			} catch (AbstractRemoteClient.RemoteResourceNotFoundException e) {
				throw new AbstractRemoteClient.RemoteRestException("Error accessing topics.");
			}

			@SuppressWarnings("unchecked")
			List<JSONObject> list = CliUtils.getJsonArray(getResponseData());

			if (list == null || list.isEmpty()) {
				return result;
			}
			for (JSONObject item2 : list) {
				if (item2 == null || item2.get("topic") == null) {
					continue;
				}
				JSONObject item = CliUtils.getJson(item2, "topic");
				if (item == null) {
					continue;
				}
				RemoteTopic topic = new RemoteTopic(item);
				if (matchPattern == null || matchPattern.matcher(topic.getName()).matches()
						|| matchPattern.matcher(topic.getDescription()).matches()) {
					topic.setQuestionsCount(CliUtils.getLong(item2, "questionsCount"));
					result.add(topic);
					if (result.size() >= maxQuestions) {
						break;
					}
				}
			}
			if (result.size() >= maxQuestions) {
				return result;
			}
			startIndex += pageSize;
		}
	}

	public List<RemoteTopic> getTopicList(String regEx, int maxQuestions) throws AbstractRemoteClient.RemoteRestException, CliClient.ClientException {
		// A null or blank regEx turns off the filter, as for questions.
		return getTopicList((StringUtils.isBlank(regEx) ? null : Pattern.compile(regEx)), maxQuestions);
	}

	public RemoteTopic getTopic(Long id) throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		String domain = getStandardRequest(RemoteTopic.getRequest(id));
		try {
			restRequest(RequestType.GET, RequestContentType.JSON, domain, (Map<String, String>) null, "");
		} catch (AbstractRemoteClient.RemoteResourceNotFoundException e) {
			throw new AbstractRemoteClient.RemoteRestException("Topic with id " + id + " not found.");
		}
		RemoteTopic topic = new RemoteTopic(getResponseJson());
		return topic;
	}

	public RemoteTopic getTopic(String name) throws AbstractRemoteClient.RemoteRestException, CliClient.ClientException {
		// Looks up a topic through the search path, with the name sent lower-cased as the name
		// parameter; the not-found message shows the name as given.
		String domain = getStandardRequest(RemoteTopic.getRequestForSearch());
		@SuppressWarnings("unchecked")
		Map<String, String> parameterMap = new HashMap<String, String>();
		parameterMap.put("name", name.toLowerCase());
		try {
			restRequest(RequestType.GET, RequestContentType.JSON, domain, parameterMap, "");
		} catch (AbstractRemoteClient.RemoteResourceNotFoundException e) {
			throw new AbstractRemoteClient.RemoteRestException("Topic with name '" + name + "' not found.");
		}
		return new RemoteTopic(getResponseJson());
	}

	public void addOrRemoveTopicWatch(long id, boolean addWatch) throws AbstractRemoteClient.RemoteRestException, CliClient.ClientException {
		// POST adds a watch and DELETE removes it, on the topic's watch path, with no parameters
		// and an empty body.
		restRequest((addWatch ? RequestType.POST : RequestType.DELETE), RequestContentType.JSON, getStandardRequest(RemoteTopic.getRequestForWatch(id)),
				"", "");
	}

	public void addOrRemoveQuestionWatch(long id, boolean addWatch) throws AbstractRemoteClient.RemoteRestException, CliClient.ClientException {
		restRequest((addWatch ? RequestType.POST : RequestType.DELETE), RequestContentType.JSON,
				getStandardRequest(RemoteQuestion.getRequestForWatch(id)), "", "");
	}

	public void addOrRemoveAllQuestionWatch(boolean addWatch) throws AbstractRemoteClient.RemoteRestException, CliClient.ClientException {
		// Sets or clears the watch on all questions with one request to the watch-all path.
		restRequest((addWatch ? RequestType.POST : RequestType.DELETE), RequestContentType.JSON,
				getStandardRequest(RemoteQuestion.getRequestForWatchAll()), "", "");
	}
}
