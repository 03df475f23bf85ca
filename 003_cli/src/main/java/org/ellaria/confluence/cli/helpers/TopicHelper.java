package org.ellaria.confluence.cli.helpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.ParameterClientException;
import org.ellaria.common.cli.CliClient.RemoteInvalidRequestException;
import org.ellaria.common.cli.CliClient.RemoteResourceNotFoundException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper.RequestType;
import org.ellaria.confluence.cli.ConfluenceClient;
import org.ellaria.confluence.cli.objects.RemoteQuestion;
import org.ellaria.confluence.cli.objects.RemoteTopic;
import org.ellaria.confluence.cli.requesthelpers.QuestionRequestHelper;

/**
 * Topic helper.
 */
public class TopicHelper extends ConfluenceHelper {
	/**
	 * Constructor.
	 * 
	 * @param client
	 *            Client.
	 */
	public TopicHelper(ConfluenceClient client) {
		super(client);
	}

	/**
	 * Adds topic.
	 *
	 * @param name
	 *            Name of topic.
	 * @param description
	 *            Description of topic.
	 * @param featured
	 *            True if featured.
	 * @param avatar
	 *            Avatar download path.
	 * @param replace
	 *            If true and topic with same name exists, then it will be replaced.
	 * @return Message.
	 * @throws ClientException
	 *             on error.
	 * @throws RemoteRestException
	 *             on error.
	 */
	public String addTopic(String name, String description, boolean featured, String avatar,
			boolean replace) throws ClientException, RemoteRestException {
		RemoteTopic remoteTopic = null;

		if (replace) {
			try {
				// A name made only of digits is tried first as an id, then as a name, so a missing
				// topic here is the normal case for a new one.
				remoteTopic = getTopic(name);
			} catch (RemoteResourceNotFoundException r) {
				// Ignore.
			}

			if (remoteTopic != null) {
				// The existing id is passed so no second lookup by name is made; the name is sent
				// unchanged as the new name.
				updateTopic(name, name, remoteTopic.getId(), description, featured, avatar);
			}
		}

		// Reached when replace is false or no topic exists; the server response, not the input,
		// supplies the name and id reported below.
		if (remoteTopic == null) {
			remoteTopic = addOrUpdateTopic(null, name, description, featured, avatar);
		}

		// Exposes the created or replaced topic to later command lines through the replace map as
		// $topic and $topicId.
		client.getReplaceMap().put("topic", remoteTopic.getName());
		client.getReplaceMap().put("topicId", Long.toString(remoteTopic.getId()));

		return "Topic '" + remoteTopic.getName() + "' added with id: " + remoteTopic.getId() + ".";
	}

	/**
	 * Adds or updates topic.
	 * 
	 * @param id
	 *            Id of topic. Null if creating
	 * @param name
	 *            Name of topic. Null if updating and not renaming.
	 * @param description
	 *            Description of topic. Null if updating and not changing.
	 * @param featured
	 *            True if featured. Null if updating and not changing.
	 * @param avatar
	 *            Avatar download path. Null if updating and not changing.
	 * @return Remote topic.
	 * @throws ClientException
	 *             on error.
	 * @throws RemoteRestException
	 *             on error.
	 */
	@SuppressWarnings("unchecked")
	public RemoteTopic addOrUpdateTopic(Long id, String name, String description, Boolean featured,
			String avatar) throws ClientException, RemoteRestException {
		// A null id means create (POST to the base request), otherwise update (PUT to the topic's
		// own request).
		boolean add = id == null;

		JSONObject json = new JSONObject();
		// Only non-null values are sent, so a PUT leaves the other fields as they are on the
		// server.
		if (name != null) {
			json.put("name", name);
		}
		if (description != null) {
			json.put("description", description);
		}
		if (featured != null) {
			json.put("featured", featured);
		}
		if (avatar != null) {
			json.put("avatarDownloadPath", avatar);
		}

		QuestionRequestHelper helper = client.getQuestionRequestHelper();
		// The request helper is shared through the client, so its type and post data must be set
		// before every request.
		helper.setRequestType(add ? RequestType.POST : RequestType.PUT);
		helper.setPostData(json);
		helper.makeStandardRequest(add ? RemoteTopic.getRequestBase() : RemoteTopic.getRequest(id));
		return new RemoteTopic(helper.getResponseJsonLegacy());
	}

	/**
	 * Updates topic.
	 * 
	 * @param name
	 *            Name of topic to be updated. Null if using id.
	 * @param newName
	 *            New name of topic. Null if not changing.
	 * @param id
	 *            Id of topic to be updated. Null if using name.
	 * @param description
	 *            Description of topic. Null if not changing.
	 * @param featured
	 *            True if featured. Null if not changing.
	 * @param avatar
	 *            Avatar download path. Null if not changing.
	 * @return Message.
	 * @throws ClientException
	 *             on error.
	 * @throws RemoteRestException
	 *             on error.
	 */
	public String updateTopic(String name, String newName, Long id, String description, Boolean featured,
			String avatar) throws ClientException, RemoteRestException {
		// Lookup by name is lowercased first, so the name in the returned message is the
		// lowercased form.
		if (id == null) {
			name = name.toLowerCase();
			id = getTopic(name).getId();
		}

		RemoteTopic remoteTopic = addOrUpdateTopic(id, newName, description, featured, avatar);
		// No rename note when newName is blank or differs from the old name only in case.
		return "Topic '" + (name == null ? remoteTopic.getName() : name) + "' updated."
				+ (StringUtils.isBlank(newName) || (name != null && name.equalsIgnoreCase(newName)) ? ""
						: " Topic renamed to '" + newName + "'.");
	}

	/**
	 * Removes topic.
	 * 
	 * @param name
	 *            Name of topic. Null if using id.
	 * @param id
	 *            Id of topic. Null if using name.
	 * @return Message.
	 * 
	 * @throws ClientException
	 *             on error.
	 * @throws RemoteRestException
	 *             on error.
	 */
	public String removeTopic(String name, Long id) throws ClientException, RemoteRestException {
		String message = "";
		if (id == null) {
			// Lowercased to match the search in getTopicInternal, which also lowercases; the
			// message then shows the lowercased name.
			name = name.toLowerCase();

			id = getTopicInternal(name).getId();
			message = " '" + name + "'";
		} else {
			// Called only so a missing id fails here with a not found error before the question
			// check and the delete.
			getTopic(null, id);
			message = " with id: " + id;
		}

		// One question is enough to block removal, so the list is capped at 1.
		List<RemoteQuestion> list = client.getQuestionsHelper().getQuestionList(null, id, null, null,
				(Pattern) null, 1, "", "");

		if (list.size() > 0) {
			if (client.getVerbose()) {
				client.getOut().println("Topic is referenced by at least question '" + list.get(0).getTitle()
						+ ", with id: " + list.get(0).getId() + ".");
			}
			// Removal is refused rather than leaving questions that point at a deleted topic.
			throw new ClientException("Cannot remove a topic that is referenced by a question.");
		}

		removeTopic(id);
		return "Topic " + message + " removed.";
	}

	/**
	 * Removes topic.
	 * 
	 * @param id
	 *            Id of topic.
	 * @throws ClientException
	 *             on error.
	 * @throws RemoteRestException
	 *             on error.
	 */
	public void removeTopic(long id) throws ClientException, RemoteRestException {
		QuestionRequestHelper helper = client.getQuestionRequestHelper();

		try {
			helper.setRequestType(RequestType.DELETE);
			helper.makeStandardRequest(RemoteTopic.getRequest(id));
		} catch (RemoteInvalidRequestException r) {
			throw new RemoteRestException("Topic with id " + id + " not found.");
		}
	}

	/**
	 * Get remote topic using name or id.
	 * 
	 * @param name
	 *            Name of topic or its id.
	 * @return Remote topic.
	 * @throws ClientException
	 *             on error when using name.
	 * @throws RemoteRestException
	 *             on error when using name.
	 */
	public RemoteTopic getTopic(String name) throws ClientException, RemoteRestException {
		RemoteTopic remoteTopic = null;

		try {
			// Blank or non-numeric names skip the id lookup; isNumeric accepts only digits, so
			// negative ids go straight to name lookup.
			if (!StringUtils.isNumeric(name) || StringUtils.isBlank(name)) {
			} else {
				Long id = Long.parseLong(name);
				remoteTopic = getTopic(id);
			}
		} catch (Exception e) {
			// Ignore, fall back to lookup by name.
		}

		if (remoteTopic == null) {
			remoteTopic = getTopicInternal(name);
		}

		return remoteTopic;
	}

	/**
	 * Returns topic detail.
	 * 
	 * @param name
	 *            Name of topic. Null if using id.
	 * @param id
	 *            Id of topic. Null if using name.
	 * @return Formatted detail for topic.
	 * @throws ClientException
	 *             on error.
	 * @throws RemoteRestException
	 *             on error.
	 */
	public String getTopic(String name, Long id) throws ClientException, RemoteRestException {
		// A non-null id wins; name is used only when id is null.
		RemoteTopic remoteTopic = id == null ? getTopicInternal(name) : getTopic(id);
		return remoteTopic.getFormattedOutput();
	}

	/**
	 * Returns topic detail.
	 * 
	 * @param id
	 *            Id of topic.
	 * @return Topic detail
	 * @throws RemoteResourceNotFoundException
	 *             if not found.
	 * @throws RemoteRestException
	 *             on error.
	 * @throws ClientException
	 *             on error.
	 */
	public RemoteTopic getTopic(Long id) throws ClientException, RemoteRestException {
		QuestionRequestHelper helper = client.getQuestionRequestHelper();
		try {
			helper.makeStandardRequest(RemoteTopic.getRequest(id));
		} catch (RemoteResourceNotFoundException r) {
			throw new RemoteResourceNotFoundException("Topic with id " + id + " not found.");
		}

		// A response that cannot be read as a topic is also reported as not found.
		try {
			return new RemoteTopic(helper.getResponseJsonLegacy());
		} catch (RemoteRestException r) {
			throw new RemoteResourceNotFoundException("Topic with id " + id + " not found.");
		}
	}

	/**
	 * Returns topic detail.
	 * 
	 * @param name
	 *            Name of topic.
	 * @return Topic detail
	 * @throws ClientException
	 *             on error.
	 * @throws RemoteRestException
	 *             on error.
	 */
	public RemoteTopic getTopicInternal(String name) throws RemoteRestException, ClientException {
		Map<String, String> parameters = new HashMap<String, String>();
		// The search is made with the lowercased name, so matching ignores case as far as this
		// client controls it.
		parameters.put("name", name.toLowerCase());

		QuestionRequestHelper helper = client.getQuestionRequestHelper();

		try {
			helper.setParameters(parameters);
			helper.makeStandardRequest(RemoteTopic.getRequestForSearch());
		} catch (RemoteResourceNotFoundException r) {
			throw new RemoteResourceNotFoundException(
					"Topic with name " + CliUtils.quoteString(name) + " not found.");
		}

		return new RemoteTopic(helper.getResponseJsonLegacy());
	}

	/**
	 * Adds watch to topic.
	 * 
	 * @param name
	 *            Name of topic. Null if using id.
	 * @param id
	 *            Id of topic. Null if using name.
	 * @param watch
	 *            True if add, false if remove.
	 * @return Message.
	 * @throws ClientException
	 *             on error.
	 * @throws RemoteRestException
	 *             on error.
	 */
	public String addOrRemoveTopicWatch(String name, Long id, boolean watch)
			throws ClientException, RemoteRestException {
		if (id == null) {
			// Resolving by name first means an unknown name fails before any watch request is
			// made.
			addOrRemoveTopicWatch(getTopicInternal(name).getId(), watch);
		} else {
			addOrRemoveTopicWatch(id, watch);
		}

		return "Topic watch " + (watch ? "added" : "removed") + ".";
	}

	/**
	 * Adds watch to topic.
	 * 
	 * @param id
	 *            Id of topic.
	 * @param watch
	 *            True if add, false if remove.
	 * @throws RemoteRestException
	 *             on error.
	 * @throws ClientException
	 *             on error.
	 */
	public void addOrRemoveTopicWatch(long id, boolean watch) throws RemoteRestException, ClientException {
		QuestionRequestHelper helper = client.getQuestionRequestHelper();
		// POST adds the watch and DELETE removes it on the same request.
		helper.setRequestType(watch ? RequestType.POST : RequestType.DELETE);
		helper.makeStandardRequest(RemoteTopic.getRequestForWatch(id));
	}

	/**
	 * Gets topic list.
	 * 
	 * @param pattern
	 *            Pattern to filter topic list.
	 * @param maxCount
	 *            Maximum topics to return.
	 * @return Message.
	 * @throws ClientException
	 *             on error
	 * @throws RemoteRestException
	 *             on error
	 */
	public String getTopicList(String pattern, int maxCount) throws ClientException, RemoteRestException {
		StringBuilder buffer = new StringBuilder();

		List<RemoteTopic> topicList = getTopicListInternal(pattern, maxCount);

		// The CSV header is left out when appending to an existing file so it is not written
		// twice.
		if (!client.isExistingFileWithAppend()) {
			buffer.append(RemoteTopic.getCsvHeader()).append('\n');
		}

		for (RemoteTopic topic : topicList) {
			topic.addCsv(buffer);
		}

		return client.standardFinishNew(topicList.size() + " topics in list", buffer);

	}

	/**
	 * Gets topic list using a pattern.
	 * 
	 * @param pattern
	 *            Pattern to filter list. null for not used.
	 * @param maxCount
	 *            Max items to return.
	 * @return List of topics.
	 * @throws RemoteRestException
	 *             on error
	 * @throws ClientException
	 *             on error
	 */
	public List<RemoteTopic> getTopicList(Pattern pattern, int maxCount)
			throws RemoteRestException, ClientException {

		List<RemoteTopic> topicList = new ArrayList<RemoteTopic>();

		// Pages of 20 are fetched from startIndex 0, 20, 40, ... until an empty page or maxCount
		// matches.
		final int pageSize = 20;
		int startIndex = 0;

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("pageSize", Integer.toString(pageSize));

		while (true) {
			parameters.put("startIndex", Integer.toString(startIndex));
			QuestionRequestHelper helper = client.getQuestionRequestHelper();
			try {
				helper.setParameters(parameters);
				helper.makeStandardRequest(RemoteTopic.getRequestBase());
			} catch (RemoteResourceNotFoundException r) {
				throw new RemoteRestException("Error accessing topics.");
			}

			List<JSONObject> jsonList = JsonUtils.getJsonArray(helper.getResponseData());

			// An empty or missing page ends the loop; with a pattern that matches nothing every
			// page is still read.
			if (jsonList == null || jsonList.isEmpty()) {
				break;
			}

			for (JSONObject json : jsonList) {
				// Each entry wraps the topic under "topic"; the question count sits beside it, not
				// inside it.
				if ((json == null) || (json.get("topic") == null)) {
					continue;
				}

				JSONObject jsonTopic = JsonUtils.getJson(json, "topic");
				if (jsonTopic == null) {
					continue;
				}

				RemoteTopic topic = new RemoteTopic(jsonTopic);
				// A topic is kept if the whole name or whole description matches, since matches()
				// needs a full match.
				if (pattern == null || pattern.matcher(topic.getName()).matches()
						|| pattern.matcher(topic.getDescription()).matches()) {
					topic.setQuestionsCount(JsonUtils.getLong(json, "questionsCount"));
					topicList.add(topic);

					// This break leaves only the inner loop; the check below stops paging.
					if (topicList.size() >= maxCount) {
						break;
					}
				}
			}

			// With maxCount of 0 or less this still stops after the first page that holds a match.
			if (topicList.size() >= maxCount) {
				break;
			}

			startIndex += pageSize;
		}

		return topicList;
	}

	/**
	 * Gets topic list using a pattern.
	 * 
	 * @param pattern
	 *            Pattern to filter list. null for not used.
	 * @param maxCount
	 *            Max items to return.
	 * @return List of topics.
	 * @throws RemoteRestException
	 *             on error
	 * @throws ClientException
	 *             on error
	 */
	public List<RemoteTopic> getTopicListInternal(String pattern, int maxCount)
			throws RemoteRestException, ClientException {
		// A blank pattern means no filter rather than a pattern matching only empty text.
		return getTopicList(StringUtils.isBlank(pattern) ? null : Pattern.compile(pattern), maxCount);
	}

	/**
	 * Gets topic list and runs commands from each item in list. In the commands the $topic and $topicId macros will
	 * be replaced by the topic name and id.
	 * 
	 * @param namePattern
	 *            Name pattern to filter list.
	 * @param maxCount
	 *            Maximum entries to return.
	 * @return Message.
	 * @throws ClientException
	 *             on error.
	 * @throws RemoteRestException
	 *             on error.
	 */
	public String runFromTopicList(String namePattern, int maxCount)
			throws ClientException, RemoteRestException {
		TrackingCounts counts = new TrackingCounts();
		List<String> commandList = client.getRunFromLineList();
		boolean quietMode = client.getJsapResult().userSpecified("quiet");
		boolean debugMode = client.getJsapResult().userSpecified("simulate");
		boolean keepGoing = client.getJsapResult().userSpecified("continue");

		// The same pattern is checked again on the name alone, so topics matched only by
		// description are skipped.
		Pattern p = StringUtils.isBlank(namePattern) ? null : Pattern.compile(namePattern);
		List<RemoteTopic> list = getTopicListInternal(namePattern, maxCount);

		for (RemoteTopic topic : list) {
			// After the first failure, the rest of the topics are skipped unless continue was
			// given.
			if ((p != null && !p.matcher(topic.getName()).matches()) || (!counts.noBad() && !keepGoing)) {
				continue;
			}

			// Set before each topic's commands so $topic and $topicId refer to the current topic.
			client.getReplaceMap().put("topic", topic.getName());
			client.getReplaceMap().put("topicId", Long.toString(topic.getId()));

			for (String line : commandList) {
				// Replacement is done again after updateLineWithCommon, which may add text holding
				// macros.
				line = client.findReplace(line);

				if (client.isActionLine(line, quietMode)) {
					line = client.updateLineWithCommon(line);

					if (client.doSingleRunLine(client.findReplace(line), quietMode, debugMode)) {
						counts.addGood();
					} else {
						counts.addBad();
					}
				}
			}
		}

		return client.getRunActionCompletionMessage(counts, quietMode);
	}

	/**
	 * Simple enum to hold questions filter.
	 */
	public enum QuestionsFilter {
		/**
		 * Popular.
		 */
		POPULAR,

		/**
		 * Recent
		 */
		RECENT,

		/**
		 * Unanswered.
		 */
		UNANSWERED;

		@Override
		public String toString() {
			return name().toString();
		}

		/**
		 * Returns list of values.
		 * 
		 * @return String list of values.
		 */
		public static String getListOfValues() {
			StringBuilder list = new StringBuilder();

			for (QuestionsFilter type : QuestionsFilter.values()) {
				list.append(type.toString()).append(", ");
			}

			String value = list.toString();
			// Removes the trailing ", " left by the loop; for example "POPULAR, RECENT,
			// UNANSWERED".
			return value.substring(0, value.length() - 2);
		}

		/**
		 * Gets the question filter from filter argument.
		 * 
		 * @param filter
		 *            Filter like 'popular'.
		 * @return QuestionsFilter.
		 * @throws ClientException
		 *             on error.
		 */
		public static QuestionsFilter getQuestionFilter(String filter) throws ClientException {
			QuestionsFilter result = null;

			try {
				// A blank filter yields null, meaning no filter; matching ignores case through
				// toUpperCase.
				result = StringUtils.isBlank(filter) ? null
						: QuestionsFilter.valueOf(filter.toUpperCase());
			} catch (IllegalArgumentException i) {
				throw new ParameterClientException(filter
						+ " is not a valid filter. Valid request types are: " + QuestionsFilter.getListOfValues());
			}

			return result;
		}
	}
}
