package org.ellaria.confluence.cli.helpers;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.ParameterClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.DateFormatHelper;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.ellaria.confluence.cli.ConfluenceClient;
import org.ellaria.confluence.cli.objects.RemoteQuestion;
import org.ellaria.confluence.cli.objects.RemoteTopic;

/**
 * Operations associated with the QnA application.
 */
public class QuestionsHelper extends ConfluenceHelper {

	/**
	 * Filter names accepted on the command line; parsing is case-insensitive because input is
	 * upper-cased before lookup.
	 */
	public enum QuestionsFilter {
		POPULAR, RECENT, UNANSWERED;

		@Override
		public String toString() {
			return name().toString();
		}

		public static String getListOfValues() {
			return POPULAR + ", " + RECENT + ", " + UNANSWERED;
		}

		/**
		 * Blank input means no filter and returns null rather than failing; any other unknown
		 * value becomes a ParameterClientException listing the valid names, e.g. "top" fails while
		 * "recent" yields RECENT.
		 */
		public static QuestionsFilter getQuestionFilter(String filter)
				throws ClientException {
			try {
				return StringUtils.isBlank(filter) ? null : QuestionsFilter
						.valueOf(filter.toUpperCase());
			} catch (IllegalArgumentException x) {
				throw new ParameterClientException(filter
						+ " is not a valid filter. Valid "
						+ "request types are: " + getListOfValues());
			}
		}

	}

	/**
	 * Constructor.
	 *
	 * @param client The calling client (command-line).
	 */
	public QuestionsHelper(ConfluenceClient client) {
		super(client);
	}

	/**
	 * Adds a question to the QnA application. On completion, sets the replace map
	 * values "question" and "questionId" to the question title and id, respectively.
	 *
	 * @param question The question title.
	 * @param description The question content.
	 * @param topics A comma-separated list of topics.
	 * @return Success message.
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	public String addQuestion(String question, String description, String topics)
			throws ClientException, RemoteRestException {
		RemoteQuestion remoteQuestion = client.getQuestionsRemoteHelper()
				.addQuestion(question, description, topics);
		client.getReplaceMap().put("question", remoteQuestion.getTitle());
		client.getReplaceMap().put("questionId",
				Long.toString(remoteQuestion.getId()));
		return "Question '" + question + "' added with id: "
				+ remoteQuestion.getId() + ".";
	}

	/**
	 * Removes a question from the QnA application.
	 *
	 * @param question The question title, or null.
	 * @param questionId The question id, or null.
	 * @return Success message.
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	public String removeQuestion(String question, Long questionId)
			throws ClientException, RemoteRestException {
		String usage = "";
		// An id takes precedence over a title; the title is only resolved to an id when no id is
		// supplied.
		if (questionId == null) {
			client.getQuestionsRemoteHelper().removeQuestion(
					client.getQuestionsRemoteHelper().getQuestion(question)
							.getId());
			usage = " '" + question + "'";
		} else {
			client.getQuestionsRemoteHelper().removeQuestion(questionId);
			usage = " with id: " + questionId;
		}
		return "Question " + usage + " removed.";
	}

	/**
	 * Gets a question in the QnA application.
	 * 
	 * @param question The question title, or null.
	 * @param questionId The question id (ignored if null).
	 * @param dateFormatHelper The date formatter helper.
	 * @return The human-readable question.
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	public String getQuestion(String question, Long questionId,
			DateFormatHelper dateFormatHelper) throws ClientException,
			RemoteRestException {
		// An id, when present, wins over the title, matching the other lookup methods.
		RemoteQuestion remoteQuestion = questionId == null ? client
				.getQuestionsRemoteHelper().getQuestion(question) : client
				.getQuestionsRemoteHelper().getQuestion(questionId);
		return remoteQuestion.getFormattedOutput(dateFormatHelper);
	}

	/**
	 * Adds or removes a watch for a question in QnA.
	 * 
	 * @param question The question title, optionally @all.
	 * @param questionId The question id.
	 * @param add True for add, false for remove.
	 * @return Success message.
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	public String addOrRemoveQuestionWatch(String question, Long questionId,
			boolean add) throws ClientException, RemoteRestException {
		String action = "added";
		if (!add)
			action = "removed";
		String message = "Question watch " + action + ".";
		if (questionId == null) {
			// Only reached when no id is given, so question must be non-null here; "@all" in any
			// letter case applies to every question instead of looking up a title.
			if (question.equalsIgnoreCase("@all")) {
				client.getQuestionsRemoteHelper().addOrRemoveAllQuestionWatch(
						add);
				// Turns the generic message into "All questions watch added." or "All questions
				// watch removed." for the bulk case.
				message = message.replace("Question", "All questions");
			} else
				client.getQuestionsRemoteHelper().addOrRemoveQuestionWatch(
						client.getQuestionsRemoteHelper().getQuestion(question)
								.getId(), add);
		} else
			client.getQuestionsRemoteHelper().addOrRemoveQuestionWatch(
					questionId, add);
		return message;
	}

	/**
	 * Gets a list of questions in the QnA application.
	 * 
	 * @param filter The QnA filter (POPULAR, RECENT or UNANSWERED), or null.
	 * @param topic The topic, or blank for all topics.
	 * @param user The user, or blank for all users.
	 * @param dateFormatHelper The date formatter helper.
	 * @param regex The optional question title filter regular expression.
	 * @param limit The maximum number of questions to return.
	 * @param after The start of the date range.
	 * @param before The end of the date range.
	 * @param outputColumns The CSV output format; above 1 loads each question in full first.
	 * @return Success message.
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	public String getQuestionList(QuestionsFilter filter, String topic,
			String user, DateFormatHelper dateFormatHelper, String regex,
			int limit, String after, String before, int outputColumns)
			throws ClientException, RemoteRestException {
		StringBuilder csv = new StringBuilder();
		// An empty topic means all topics; any other value goes through getTopic, so it may be
		// either a numeric id or a name. Topic must not be null, since equals is called on it.
		List<RemoteQuestion> questions = client.getQuestionsRemoteHelper()
				.getQuestionList(
						filter,
						topic.equals("") ? null : Long.valueOf(
								getTopic(topic).getId()), user, dateFormatHelper,
						regex, limit, after, before);
		// The header is skipped when appending to an existing file so the output keeps a single
		// header row.
		if (!client.isExistingFileWithAppend()) {
			csv.append(RemoteQuestion.getCsvHeader(outputColumns));
			csv.append('\n');
		}
		for (RemoteQuestion question : questions) {
			// The list call returns summary objects; with more than one output column each
			// question is fetched again by id so the extra columns have data, costing one remote
			// call per question.
			if(outputColumns>1)
				question = client.getQuestionsRemoteHelper().getQuestion(Long.valueOf(question.getId()));
			question.addCsv(csv, dateFormatHelper, outputColumns);
		}
		return client
				.standardFinishNew(questions.size() + " questions in list", csv);
	}

	/**
	 * Runs a list of questions in the QnA application. Use placeholders ${title}
	 * and ${questionId} to use the data in subsequent actions.
	 * 
	 * @param filter The QnA filter (POPULAR, RECENT or UNANSWERED), or null.
	 * @param topic The topic, or blank for all topics.
	 * @param user The user, or blank for all users.
	 * @param dateFormatHelper The date formatter helper.
	 * @param regex The optional question title filter regular expression.
	 * @param limit The maximum number of questions to return.
	 * @param after The start of the date range.
	 * @param before The end of the date range.
	 * @return Success message.
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	public String runFromQuestionList(QuestionsFilter filter, String topic,
			String user, DateFormatHelper dateFormatHelper, String regex,
			int limit, String after, String before) throws ClientException,
			RemoteRestException {
		// Good and bad counts decide whether later questions still run and feed the completion
		// message.
		TrackingCounts counts = new TrackingCounts();
		String actionLinesRaw = "";
		String fileParameter = client.getFileParameter();
		// With no file parameter the action lines come from elsewhere; isActionLine is told this
		// through its last argument.
		boolean isRawActions = !fileParameter.equals("");
		if (isRawActions)
			actionLinesRaw = client.getFileAsString(fileParameter,
					client.getString("encoding"));
		// An empty string still splits into one empty line, so the inner loop always has at least
		// one entry.
		String[] actionLines = actionLinesRaw.split("\n");

		// Flags
		boolean quiet = client.getJsapResult().userSpecified("quiet");
		boolean simulate = client.getJsapResult().userSpecified("simulate");
		boolean cont = client.getJsapResult().userSpecified("continue");

		// Get filtered list
		Pattern filterPattern = StringUtils.isBlank(regex) ? null : Pattern
				.compile(regex);
		List<RemoteQuestion> questions = client.getQuestionsRemoteHelper()
				.getQuestionList(
						filter,
						topic.equals("") ? null : Long.valueOf(
								getTopic(topic).getId()), user, dateFormatHelper,
						regex, limit, after, before);

		// Process each question
		for (RemoteQuestion question : questions) {
			// The regex is passed to the remote list call and also checked here, where a title
			// must match in full, not just contain the pattern.
			if (filterPattern != null
					&& !filterPattern.matcher(question.getTitle()).matches())
				continue;
			// After the first failure the remaining questions are skipped unless the continue flag
			// was given.
			if (counts.noBad() || cont) {
				// These keys feed the ${title} and ${questionId} placeholders; they are
				// overwritten for each question, so the last values remain afterwards.
				client.getReplaceMap().put("title", question.getTitle());
				client.getReplaceMap().put("questionId",
						Long.toString(question.getId()));

				// Do each line
				for (String actionLineRaw : actionLines) {
					// Placeholders are replaced before the action-line test and again after common
					// options are added, so values introduced by updateLineWithCommon are
					// substituted too.
					String line = client.findReplace(actionLineRaw.trim());
					if (client.isActionLine(line, quiet, !isRawActions)) {
						line = client.updateLineWithCommon(line);
						if (client
								.doSingleRunLine(client.findReplace(line),
										quiet, simulate))
							counts.addGood();
						else
							counts.addBad();
					}
				}
			} // end if the run has not failed
		} // next question
		return client.getRunActionCompletionMessage(counts, quiet);
	}

	/**
	 * Adds or replaces a topic in the QnA application.
	 * 
	 * @param topic The topic title.
	 * @param description The topic description.
	 * @param featured True for featured, false for not.
	 * @param avatarUrl The URL of the topic avatar image.
	 * @param replace True replaces, false doesn't.
	 * @return Success message.
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	public String addTopic(String topic, String description, boolean featured,
			String avatarUrl, boolean replace) throws ClientException,
			RemoteRestException {
		RemoteTopic remoteTopic = null;
		// With replace set, an existing topic is updated in place; a lookup failure is swallowed
		// so a missing topic falls through to a plain add.
		if (replace) {
			try {
				remoteTopic = getTopic(topic);
			} catch (RemoteRestException x) {
			}
			// The update keeps the same name as title, so this path never renames the topic.
			if (remoteTopic != null)
				updateTopic(topic, topic, remoteTopic.getId(), description,
						featured, avatarUrl);
		}
		// Still null means either replace was off or no topic was found, so a new topic is created
		// with a null id.
		if (remoteTopic == null)
			remoteTopic = client.getQuestionsRemoteHelper().addOrUpdateTopic(
					null, topic, description, featured, avatarUrl);
		client.getReplaceMap().put("topic", remoteTopic.getName());
		client.getReplaceMap().put("topicId",
				Long.toString(remoteTopic.getId()));
		// The message says "added" even when an existing topic was updated.
		return "Topic '" + remoteTopic.getName() + "' added with id: "
				+ remoteTopic.getId() + ".";
	}

	/**
	 * Updates a topic in the QnA application.
	 * 
	 * @param topic The topic, if topicId is null.
	 * @param title The new topic title.
	 * @param topicId The topic id, or null.
	 * @param description The new topic description.
	 * @param isFeature The new feature flag.
	 * @param avatarUrl The URL of the topic avatar image.
	 * @return Success message.
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	public String updateTopic(String topic, String title, Long topicId,
			String description, Boolean isFeature, String avatarUrl)
			throws ClientException, RemoteRestException {
		String lowerTopic = topic;
		// Topic names are looked up in lower case when resolving by name, so mixed-case input
		// finds the same topic.
		if (topicId == null) {
			lowerTopic = lowerTopic.toLowerCase();
			topicId = client.getQuestionsRemoteHelper().getTopic(lowerTopic)
					.getId();
		}
		RemoteTopic remoteTopic = client.getQuestionsRemoteHelper()
				.addOrUpdateTopic(topicId, title, description, isFeature,
						avatarUrl);
		// When lowerTopic is null the server's name is shown; a rename note is added only when a
		// non-blank title differs, ignoring case, from the given topic.
		return "Topic '" + (lowerTopic == null ? remoteTopic.getName() : lowerTopic)
				+ "' updated."
				+ (StringUtils.isBlank(title) || (lowerTopic != null && lowerTopic.equalsIgnoreCase(title)) ? "" : " Topic renamed to '" + title + "'.");
	}

	/**
	 * Removes a topic from the QnA application.
	 * 
	 * @param topic The topic, or null.
	 * @param topicId The topic id, or null.
	 * @return Success message.
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	public String removeTopic(String topic, Long topicId)
			throws ClientException, RemoteRestException {
		String usage = "";
		if (topicId == null) {
			// Lower-cased for the same name lookup rule as updateTopic; the message then shows the
			// lower-cased name.
			topic = topic.toLowerCase();
			topicId = client.getQuestionsRemoteHelper().getTopic(topic).getId();
			usage = " '" + topic + "'";
		} else {
			// Called only to fail early when the id does not exist; the formatted result is not
			// used.
			getTopic(null, topicId);
			usage = " with id: " + topicId;
		}
		
		// Make sure no questions exist that use this topic.
		List<RemoteQuestion> questions = client
				.getQuestionsRemoteHelper().getQuestionList(null,
						topicId, null, null, (Pattern) null, 1,
						"", "");
		// The topic is left in place and a ClientException is raised; with verbose output the
		// first referencing question is named.
		if (questions.size() > 0) {
			if (client.getVerbose())
				client.getOut().println(
						"Topic is referenced by at least question '"
								+ questions.get(0).getTitle() + ", with id: "
								+ questions.get(0).getId() + ".");
			throw new ClientException("Cannot remove a topic that is "
					+ "referenced by a question.");
		}
		client.getQuestionsRemoteHelper().removeTopic(topicId);
		return "Topic " + usage + " removed.";
	}

	/**
	 * Gets a topic in the QnA application.
	 * 
	 * @param topicOrTopicId The topic or topic id.
	 * @return The topic.
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	public RemoteTopic getTopic(String topicOrTopicId)
			throws ClientException, RemoteRestException {
		RemoteTopic remoteTopic = null;
		try {
			// A blank or non-numeric value skips the id lookup. Any failure from the id lookup is
			// swallowed so the value is then tried as a topic name, e.g. a topic literally named
			// "42".
			if (!StringUtils.isBlank(topicOrTopicId)) {
				if (StringUtils.isNumeric(topicOrTopicId)) {
					Long topicId = Long.parseLong(topicOrTopicId);
					remoteTopic = client.getQuestionsRemoteHelper().getTopic(
							topicId);
				}
			}
		} catch (Exception x) {
		}
		// Reached for names, for blank input, and for numeric strings with no matching id.
		if (remoteTopic == null)
			remoteTopic = client.getQuestionsRemoteHelper().getTopic(
					topicOrTopicId);
		return remoteTopic;
	}
	
	/**
	 * Gets a topic in the QnA application.
	 * 
	 * @param topic The topic, if topicId is null.
	 * @param topicId The topic id, or null.
	 * @return The human-readable topic.
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	public String getTopic(String topic, Long topicId)
			throws ClientException, RemoteRestException {
		// An id, when present, wins over the topic name.
		RemoteTopic remoteTopic = topicId == null ? client
				.getQuestionsRemoteHelper().getTopic(topic) : client
				.getQuestionsRemoteHelper().getTopic(topicId);
		return remoteTopic.getFormattedOutput();
	}

	/**
	 * Adds or removes a watch for a topic in the QnA application.
	 * 
	 * @param topic The topic, if topicId is null.
	 * @param topicId The topic id, or null.
	 * @param add True for add, false for remove.
	 * @return Success message.
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	public String addOrRemoveTopicWatch(String topic, Long topicId,
			boolean add) throws ClientException, RemoteRestException {
		// Without an id, the topic name is resolved first, so an unknown name fails before any
		// watch change.
		if (topicId == null) {
			client.getQuestionsRemoteHelper().addOrRemoveTopicWatch(
					client.getQuestionsRemoteHelper().getTopic(topic).getId(),
					add);
		} else
			client.getQuestionsRemoteHelper().addOrRemoveTopicWatch(topicId,
					add);
		String action = "added";
		if (!add)
			action = "removed";
		return "Topic watch " + action + ".";
	}

	/**
	 * Gets a list of topics in the QnA application.
	 * 
	 * @param regex The optional topic title filter regular expression.
	 * @param limit The maximum number of topics to return.
	 * @return Success message.
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	public String getTopicList(String regex, int limit)
			throws ClientException, RemoteRestException {
		StringBuilder csv = new StringBuilder();
		List<RemoteTopic> topics = client.getQuestionsRemoteHelper()
				.getTopicList(regex, limit);
		if (!client.isExistingFileWithAppend()) {
			csv.append(RemoteTopic.getCsvHeader());
			csv.append('\n');
		}
		for (RemoteTopic topic : topics) {
			topic.addCsv(csv);
		}
		return client.standardFinishNew(topics.size() + " topics in list", csv);
	}

	/**
	 * Runs a list of topics in the QnA application. Use placeholders like ${topic}
	 * or ${topicId} to use the topic title or id in subsequent actions.
	 * 
	 * @param regex The optional topic title filter regular expression.
	 * @param limit The maximum number of topics to return.
	 * @return Success message.
	 * @throws ClientException
	 * @throws RemoteRestException
	 */
	public String runFromTopicList(String regex, int limit)
			throws ClientException, RemoteRestException {
		TrackingCounts counts = new TrackingCounts();
		String actionLinesRaw = "";
		String fileParameter = client.getFileParameter();
		boolean isRawActions = !fileParameter.equals("");
		if (isRawActions)
			actionLinesRaw = client.getFileAsString(fileParameter,
					client.getString("encoding"));
		String[] actionLines = actionLinesRaw.split("\n");

		// Flags
		boolean quiet = client.getJsapResult().userSpecified("quiet");
		boolean simulate = client.getJsapResult().userSpecified("simulate");
		boolean cont = client.getJsapResult().userSpecified("continue");

		// Get filtered list
		Pattern filterPattern = StringUtils.isBlank(regex) ? null : Pattern
				.compile(regex);
		List<RemoteTopic> topics = client.getQuestionsRemoteHelper()
				.getTopicList(regex, limit);

		// Process each topic
		for (RemoteTopic topic : topics) {
			// Titles are matched in full here, on top of the regex already given to the remote
			// list call.
			if (filterPattern != null
					&& !filterPattern.matcher(topic.getName()).matches())
				continue;
			// Stops processing topics after the first failed action unless the continue flag is
			// set.
			if (counts.noBad() || cont) {
				// These keys feed the ${topic} and ${topicId} placeholders for the action lines of
				// this topic.
				client.getReplaceMap().put("topic", topic.getName());
				client.getReplaceMap().put("topicId",
						Long.toString(topic.getId()));

				// Do each line
				for (String actionLineRaw : actionLines) {
					// Substitution happens both before the action-line check and after common
					// options are added.
					String line = client.findReplace(actionLineRaw.trim());
					if (client.isActionLine(line, quiet, !isRawActions)) {
						line = client.updateLineWithCommon(line);
						if (client
								.doSingleRunLine(client.findReplace(line),
										quiet, simulate))
							counts.addGood();
						else
							counts.addBad();
					}
				}
			} // end if the run has not failed
		} // next topic
		return client.getRunActionCompletionMessage(counts, quiet);
	}

}
