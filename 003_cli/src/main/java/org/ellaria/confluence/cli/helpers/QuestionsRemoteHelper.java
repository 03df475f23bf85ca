package org.ellaria.confluence.cli.helpers;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteResourceNotFoundException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CsvUtilities;
import org.ellaria.common.cli.DateFormatHelper;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper;
import org.ellaria.common.cli.objects.DateSelection;
import org.ellaria.confluence.cli.ConfluenceClient;
import org.ellaria.confluence.cli.helpers.QuestionsHelper.QuestionsFilter;
import org.ellaria.confluence.cli.objects.RemoteQuestion;
import org.ellaria.confluence.cli.objects.RemoteTopic;

public class QuestionsRemoteHelper extends DefaultRemoteHelper
{
    protected final ConfluenceClient client;

	public QuestionsRemoteHelper(ConfluenceClient client) {
		super(client, DEFAULT_SERVICE);
        this.client = client;
	}

	public static final String DEFAULT_SERVICE = "/rest/questions";

	@Override
	public String getErrorKey() {
		return "errMsg";
	}

	@Override
	protected void setErrorMessages(String json_txt) {
		try {
			JSONObject json = client.getJsonWithVerboseLogging(json_txt);

			@SuppressWarnings("unchecked")
			List<String> messages = (List<String>) json.get("messages");
			if (messages != null) {
				for (String message : messages) {
					addError(message);
				}
			}

			addError(JsonUtils.getString(json, "errors"));

			addError(json, "message");

		} catch (Exception e) {
			if (client.getDebug()) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Add a question with the given fields.
	 * 
	 * @param title - Question title
	 * @param content - Question content
	 * @param topicData - Topic names, comma separated list
	 * @return Question object of the question
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	public RemoteQuestion addQuestion(String title, String content, String topicData) throws ClientException, RemoteRestException {

		// The question is created by a JSON POST to the question base request. A null field is
		// left out of the body rather than sent as null.
		String url = getStandardRequest(RemoteQuestion.getRequestBase());
        JSONObject obj = new JSONObject();
		if (title != null) {
			obj.put("title", title);
		}
		if (content != null) {
			obj.put("body", content);
		}
		if (topicData != null) {
			// Topic names are read as CSV in which single quotes may enclose values. Each name is
			// sent as an object with a "name" field.
			List<String> topics = CsvUtilities.csvDataAsListWithSingleQuote(topicData);
			JSONArray topicsArray = new JSONArray();
			for (String topic : topics) {
				JSONObject topicObj = new JSONObject();
				topicObj.put("name", topic);
				topicsArray.add(topicObj);
			}
			obj.put("topics", topicsArray);
		}

		restRequest(RequestType.POST, RequestContentType.JSON, url, (Map<String, String>) null, obj.toString());
		return new RemoteQuestion(getResponseJson());
	}

	/**
	 * Remove question based on the id
	 * @param id
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	public void removeQuestion(long id) throws ClientException, RemoteRestException {
		String request = getStandardRequest(RemoteQuestion.getRequest(id));
		try {
			restRequest(RequestType.DELETE, RequestContentType.JSON, request, (Map<String, String>) null, "");
		} catch (RemoteRestException e) {
			// On delete, a 400 from the server is reported as "not found". Any other failure is
			// rethrown unchanged.
			if (getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
				throw new RemoteRestException("Question with id " + id + " not found.");
			}
			throw e;
		}
	}

	/**
	 * Retrieve the list of questions that pass the provided filters
	 * 
	 * @param filter - question filter to request, null for none
	 * @param topic_id - only return questions that belong to the topicId
	 * @param follow_username - only return questions for this user name
	 * @param dateHelper - helper for Date operations
	 * @param pattern - Pattern to match the questions names with
	 * @param max_results - max number of results requested
	 * @param start_date - return questions on start date or later
	 * @param end_date - return questions on end date or earlier
	 * 
	 * @return List of questions that pass the provided filter
	 */
	public List<RemoteQuestion> getQuestionList(QuestionsFilter filter, Long topic_id, String follow_username,
			DateFormatHelper dateHelper, Pattern pattern, int max_results, String start_date, String end_date)
					throws RemoteRestException, ClientException {

		List<RemoteQuestion> questionsList = new ArrayList<RemoteQuestion>();

		// Debug output for the date parsing goes to the client output only when debug is on.
		DateSelection dateSelection = new DateSelection(start_date, end_date, dateHelper,
				(client.getDebug() ? client.getOut() : null));
		dateSelection.initialize();

		String url = getStandardRequest(RemoteQuestion.getRequestBase());
		boolean completed = false;

		// Page size for each request. startIndex moves forward by this same amount after every
		// page.
		int batch_size = 20;

		Map<String, String> params = new HashMap<String, String>();
		params.put("pageSize", Integer.toString(batch_size));
		if (filter != null) {
			params.put("filter", filter.toString());
		}
		if (topic_id != null) {
			params.put("topicId", topic_id.toString());
		}
		if (!StringUtils.isBlank(follow_username)) {
			params.put("username", follow_username);
		}

		final String start_compare_date = dateSelection.getStartCompareDate();
		final String end_compare_date = dateSelection.getEndCompareDate();

		Set<Long> processed_ids = new HashSet<Long>();

		int start_index = 0;
		while (!completed) {
			params.put("startIndex", Integer.toString(start_index));

			try {
				restRequest(RequestType.GET, RequestContentType.JSON, url, params, "");
			} catch (RemoteResourceNotFoundException e) {
				// A 404 while listing is turned into a general error. The message text says topics
				// even though this lists questions.
				throw new RemoteRestException("Error accessing topics.");
			}

			List<JSONObject> json_list = JsonUtils.getJsonArray(getResponseData());
			if (json_list != null && !json_list.isEmpty()) {
				for (JSONObject json : json_list) {
					if (json != null) {
						RemoteQuestion question = new RemoteQuestion(json);

						// a repeated id means the server is returning the same page again
						completed = processed_ids.contains(question.getId());
						if (completed) {
							break;
						}

						processed_ids.add(question.getId());

						// A null compare date leaves that side of the range open. The start check
						// passes when the start date is on or before the ask date, and the end
						// check passes when the end date is on or after it, so both bounds include
						// the ask date.
						if ((start_compare_date == null
								|| compareDateToQuestionDate(start_compare_date, question, dateSelection) <= 0)
								&& (end_compare_date == null
								|| compareDateToQuestionDate(end_compare_date, question, dateSelection) >= 0)) {

							if (pattern == null || pattern.matcher(question.getTitle()).matches()) {
								questionsList.add(question);
								// Only questions that pass the date and title filters count toward
								// max_results. With max_results of 0 or less, the first match
								// already completes the loop.
								completed = questionsList.size() >= max_results;
							}
						}
					}
					if (completed) {
						break;
					}
				}
			} else {
				// A missing or empty page is the normal end of the data.
				completed = true;
			}
			// The offset moves by a full batch even when the loop broke early; that does no harm
			// because the loop then exits. With batch_size 20 the pages start at 0, 20, 40 and so
			// on.
			start_index = start_index + batch_size;
		}
		return questionsList;
	}

	/**
	 * Compare date string versus given question The date can be earlier, equal, or later than the question's date.
	 * 
	 * @param value - Date string in the JSON date format
	 * @param question - Question to compare date to
	 * @param dateSelection - Date Select object
	 * @return comparison result of the date against the question's ask date
	 * @throws ClientException
	 */
	public int compareDateToQuestionDate(final String value, RemoteQuestion question, DateSelection dateSelection)
			throws ClientException {
		// The compare value is parsed with the JSON date format. The result is negative when the
		// given date is before the question's ask date.
		Date date = client.getDateFormatHelper().getDateFromValue(value,
				client.getDateFormatHelper().getJsonDateFormat(), true);
		Date question_date = question.getAskDateAsDate();
		return client.getDateFormatHelper().compare(date, question_date);
	}

	/**
	 * Get list of questions with given pattern
	 * 
	 * @param questionList
	 * @param pattern
	 * @return questions whose title matches the pattern
	 * @throws RemoteRestException
	 */
	protected List<RemoteQuestion> getQuestionList(List<JSONObject> questionList, Pattern pattern)
			throws RemoteRestException {
		List<RemoteQuestion> list = new ArrayList<RemoteQuestion>();
		if (questionList != null) {
			for (JSONObject entry : questionList) {
				if (entry != null) {
					RemoteQuestion question = new RemoteQuestion(entry);
					if (pattern == null || pattern.matcher(question.getTitle()).matches()) {
						list.add(question);
					}
				}
			}
		}
		return list;
	}

	/**
	 * Get list of questions with given pattern
	 * @param filter
	 * @param topic_id
	 * @param follow_username
	 * @param dateHelper
	 * @param pattern_data
	 * @param max_results
	 * @param start_date
	 * @param end_date
	 * @return questions that pass the provided filter
	 * @throws RemoteRestException
	 * @throws ClientException
	 */
	public List<RemoteQuestion> getQuestionList(QuestionsFilter filter, Long topic_id, String follow_username,
			DateFormatHelper dateHelper, final String pattern_data, int max_results, String start_date,
			String end_date) throws RemoteRestException, ClientException {

		// Pattern compiler - no pattern (match all) if blank
		Pattern pattern = StringUtils.isBlank(pattern_data) ? null : Pattern.compile(pattern_data);

		return getQuestionList(filter, topic_id, follow_username, dateHelper, pattern, max_results, start_date,
				end_date);
	}

	/**
	 * Retrieve a question from the id
	 * @param id
	 * @return the question
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	public RemoteQuestion getQuestion(Long id) throws ClientException, RemoteRestException {
		String url = getStandardRequest(RemoteQuestion.getRequest(id));
		try {
			restRequest(RequestType.GET, RequestContentType.JSON, url, (Map<String, String>) null, "");
		} catch (RemoteResourceNotFoundException e) {
			throw new RemoteRestException("Question with id " + id + " not found.");
		}
		return new RemoteQuestion(getResponseJson());
	}

	/**
	 * Retrieve a question from the title
	 * 
	 * @param title
	 * @return the question
	 * @throws RemoteRestException
	 * @throws ClientException
	 */
	public RemoteQuestion getQuestion(String title) throws RemoteRestException, ClientException {
		// The list entry is only used for its id, and the question is then fetched again by id to
		// get the full record.
		return getQuestion(getQuestion(title, null).getId());
	}

	/**
	 * Retrieve a question from the title
	 * 
	 * @param title
	 * @param dateFormatHelper
	 * @return the question
	 * @throws RemoteRestException
	 * @throws ClientException
	 */
	public RemoteQuestion getQuestion(String title, DateFormatHelper dateFormatHelper)
			throws RemoteRestException, ClientException {

		// The title is matched literally, so regex characters in it carry no meaning, and the
		// whole title has to match. Asking for 2 results is enough to tell "exactly one" from
		// "ambiguous" without paging through everything.
		List<RemoteQuestion> list = getQuestionList(QuestionsFilter.RECENT, null, null, dateFormatHelper,
				Pattern.compile(title, Pattern.LITERAL), 2, "", "");
		if (list.size() == 0) {
			throw new RemoteRestException("Question with title '" + title + "' not found.");
		} else if (list.size() > 1) {
			throw new RemoteRestException("More than one question found with title '" + title + "'," +
					" Unable to complete the request.");
		}
		return list.get(0);
	}

	/**
	 * Add or update a topic
	 * @param id - null to add and id to update
	 * @param name - Topic name
	 * @param description - Topic description
	 * @param featured - Topic featured
	 * @param avatar - avatar path
	 * @return the added or updated topic
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	public RemoteTopic addOrUpdateTopic(Long id, String name, String description, Boolean featured, String avatar)
			throws ClientException, RemoteRestException {

		boolean is_add = id == null;
		// A null id means create with a POST to the base request; otherwise update with a PUT to
		// the topic request. Null fields are left out of the body.
		String url = getStandardRequest(is_add ? RemoteTopic.getRequestBase() : RemoteTopic.getRequest(id));
		JSONObject obj = new JSONObject();
		if (name != null) {
			obj.put("name", name);
		}
		if (description != null) {
			obj.put("description", description);
		}
		if (featured != null) {
			obj.put("featured", featured);
		}
		if (avatar != null) {
			obj.put("avatarDownloadPath", avatar);
		}

		restRequest(is_add ? RequestType.POST : RequestType.PUT, RequestContentType.JSON, url, (Map<String, String>) null, obj.toString());
		return new RemoteTopic(getResponseJson());
	}

	/**
	 * Remove a topic
	 * @param id
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	public void removeTopic(long id) throws ClientException, RemoteRestException {
		String request = getStandardRequest(RemoteTopic.getRequest(id));
		try {
			restRequest(RequestType.DELETE, RequestContentType.JSON, request, (Map<String, String>) null, "");
		} catch (RemoteRestException e) {
			// On delete, a 400 from the server is reported as "not found". Any other failure is
			// rethrown unchanged.
			if (getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
				throw new RemoteRestException("Topic with id " + id + " not found.");
			}
			throw e;
		}
	}

	/**
	 * Get a list of topics that match the pattern provided
	 * @param pattern
	 * @param max_results
	 * @return topics whose name or description matches the pattern
	 * @throws RemoteRestException
	 * @throws ClientException
	 */
	public List<RemoteTopic> getTopicList(Pattern pattern, int max_results) throws RemoteRestException, ClientException {

		List<RemoteTopic> topicList = new ArrayList<RemoteTopic>();

		String url = getStandardRequest(RemoteTopic.getRequestBase());
		int batch_size = 20;

		Map<String, String> params = new HashMap<String, String>();
		params.put("pageSize", Integer.toString(batch_size));

		int start_index = 0;
		boolean completed = false;
		while (!completed) {
			params.put("startIndex", Integer.toString(start_index));

			try {
				restRequest(RequestType.GET, RequestContentType.JSON, url, params, "");
			} catch (RemoteResourceNotFoundException e) {
				throw new RemoteRestException("Error accessing topics.");
			}

			List<JSONObject> json_list = JsonUtils.getJsonArray(getResponseData());
			if (json_list != null && !json_list.isEmpty()) {
				for (JSONObject json : json_list) {

					// Each list entry wraps the topic under "topic" next to its questionsCount.
					// Entries without a topic are skipped and do not count toward max_results.
					if (json != null && json.get("topic") != null) {

						JSONObject topic_json = JsonUtils.getJson(json, "topic");
						if (topic_json == null) {
							continue;
						}

						RemoteTopic topic = new RemoteTopic(topic_json);

						// A topic is kept if the pattern matches its whole name or its whole
						// description.
						if (pattern == null 
								|| pattern.matcher(topic.getName()).matches()
								|| pattern.matcher(topic.getDescription()).matches()) {
							topic.setQuestionsCount(JsonUtils.getLong(json, "questionsCount"));
							topicList.add(topic);
							// Unlike the question listing, this loop has no repeated-id guard, so
							// it ends only on an empty page or once max_results is reached.
							completed = topicList.size() >= max_results;
						}
					}
					if (completed) {
						break;
					}
				}

			} else {
				completed = true;
			}
			start_index = start_index + batch_size;
		}
		return topicList;
	}

	/**
	 * Get a list of topics that match the pattern provided
	 * @param pattern_data
	 * @param max_results
	 * @return topics whose name or description matches the pattern
	 * @throws RemoteRestException
	 * @throws ClientException
	 */
	public List<RemoteTopic> getTopicList(String pattern_data, int max_results) throws RemoteRestException, ClientException {

		// Pattern compiler - no pattern (match all) if blank
		Pattern pattern = StringUtils.isBlank(pattern_data) ? null : Pattern.compile(pattern_data);
		return getTopicList(pattern, max_results);
	}

	/**
	 * Get a topic with a specific id
	 * @param id 
	 * @return the topic
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	public RemoteTopic getTopic(Long id) throws ClientException, RemoteRestException {
		String url = getStandardRequest(RemoteTopic.getRequest(id));
		try {
			restRequest(RequestType.GET, RequestContentType.JSON, url, (Map<String, String>) null, "");
		} catch (RemoteResourceNotFoundException e) {
			throw new RemoteRestException("Topic with id " + id + " not found.");
		}
		// A response that cannot be turned into a topic is reported the same way as a missing id.
		try {
			return new RemoteTopic(getResponseJson());
		} catch (RemoteRestException e) {
			throw new RemoteRestException("Topic with id " + id + " not found.");
		}
	}

	/**
	 * Get a topic with a specific name
	 * @param name
	 * @return the topic
	 * @throws RemoteRestException
	 * @throws ClientException
	 */
	public RemoteTopic getTopic(String name) throws RemoteRestException, ClientException {
		String url = getStandardRequest(RemoteTopic.getRequestForSearch());
		Map<String, String> params = new HashMap<String, String>();
		// The name is lowercased before it is sent to the search request; the error message still
		// shows the name as given.
		params.put("name", name.toLowerCase());
		try {
			restRequest(RequestType.GET, RequestContentType.JSON, url, params, "");
		} catch (RemoteResourceNotFoundException e) {
			throw new RemoteRestException("Topic with name '" + name + "' not found.");
		}
		return new RemoteTopic(getResponseJson());
	}

	/**
	 * Add or remove topic watch
	 * @param id
	 * @param is_add
	 * @throws RemoteRestException
	 * @throws ClientException
	 */
	public void addOrRemoveTopicWatch(long id, boolean is_add) throws RemoteRestException, ClientException {
		restRequest((is_add ? RequestType.POST : RequestType.DELETE), RequestContentType.JSON, getStandardRequest(RemoteTopic.getRequestForWatch(id)), "", "");
	}

	/**
	 * Add or remove question watch
	 * @param id
	 * @param is_add
	 * @throws RemoteRestException
	 * @throws ClientException
	 */
	public void addOrRemoveQuestionWatch(long id, boolean is_add) throws RemoteRestException, ClientException {
		restRequest((is_add ? RequestType.POST : RequestType.DELETE), RequestContentType.JSON, getStandardRequest(RemoteQuestion.getRequestForWatch(id)), "", "");
	}

	/**
	 * Add or remove watch on all questions
	 * @param is_add
	 * @throws RemoteRestException
	 * @throws ClientException
	 */
	public void addOrRemoveAllQuestionWatch(boolean is_add) throws RemoteRestException, ClientException {
		restRequest((is_add ? RequestType.POST : RequestType.DELETE), RequestContentType.JSON, getStandardRequest(RemoteQuestion.getRequestForWatchAll()), "", "");
	}	
}
