/*
 * Implements the question and topic CLI actions on top of QuestionsClient. Each action resolves
 * its target by id when one is given, or else by title or name, calls the client and returns a
 * message for the user. Add actions store the new item's name and id in the client's replace map.
 * The list actions render CSV through standardFinish. The run actions replay a command file once
 * per listed item, with that item's values in the replace map, and count successes and failures.
 */
package org.ellaria.confluence.cli;

import java.rmi.RemoteException;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.CliClient;

/**
 * A CLI helper class implementing the question and topic actions.
 */
public class QuestionsHelper extends ConfluenceHelper {

	/**
	 * One REST client, built from the same CLI client, serves every action of this helper.
	 */
	protected final QuestionsClient restClient;

	public QuestionsHelper(ConfluenceClient clientParam) {
		super(clientParam);
		restClient = new QuestionsClient(clientParam);
	}

	/**
	 * Add a question
	 */
	public String addQuestion(String title, String content, String topicsCsv) throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		RemoteQuestion question = restClient.addQuestion(title, content, topicsCsv);
		// The title and id come from the server's reply, so later command lines can refer to the
		// new question through these replace keys.
		client.getReplaceMap().put("question", question.getTitle());
		client.getReplaceMap().put("questionId", Long.toString(question.getId()));
		return "Question '" + title + "' added with id: " + question.getId() + ".";
	}

	/**
	 * Remove a question
	 */
	public String removeQuestion(String title, Long id) throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		String idString = "";
		// Without an id, the title must match exactly one question before the delete is sent;
		// getQuestion throws for none or several.
		if (id == null) {
			restClient.removeQuestion(restClient.getQuestion(title).getId());
			idString = " '" + title + "'";
		} else {
			restClient.removeQuestion(id);
			idString = " with id: " + id;
		}
		return "Question " + idString + " removed.";
	}

	/**
	 * Get a question
	 */
	public String getQuestion(String title, Long id) throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		RemoteQuestion question;
		// When both are given, the id takes precedence over the title.
		if (id == null) {
			question = restClient.getQuestion(title);
		} else {
			question = restClient.getQuestion(id);
		}
		return question.getFormattedOutput();
	}

	/**
	 * Add or remove a question watch.
	 */
	public String addOrRemoveQuestionWatch(String title, Long id, boolean addWatch) throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		String result = "Question watch " + (addWatch ? "added" : "removed") + ".";
		if (id == null) {
			// Only when no id is given, "@all" in any case applies the watch to every question
			// with one request and changes the message to "All questions watch added.".
			if (title.equalsIgnoreCase("@all")) {
				restClient.addOrRemoveAllQuestionWatch(addWatch);
				result = result.replace("Question", "All questions");
			} else {
				restClient.addOrRemoveQuestionWatch(restClient.getQuestion(title).getId(), addWatch);
			}
		} else {
			restClient.addOrRemoveQuestionWatch(id, addWatch);
		}
		return result;
	}

	/**
	 * Generate a report of questions.
	 */
	public String getQuestionList(ConfluenceClient.QuestionsFilter filter, String topicTitle, String userId, String regEx, int maxQuestions)
			throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		StringBuilder result = new StringBuilder();
		// An empty topicTitle means no topic filter; otherwise getTopic resolves it, trying it
		// first as a numeric id.
		List<RemoteQuestion> list = restClient.getQuestionList(filter, (topicTitle.equals("") ? null : getTopic(topicTitle).
				getId()), userId, regEx, maxQuestions);
		// The header row is left out when appending to an existing file, so appended output keeps
		// a single header.
		if (!client.isExistingFileWithAppend()) {
			result.append(RemoteQuestion.getCsvHeader());
			result.append('\n');
		}
		for (RemoteQuestion item : list) {
			item.addCsv(result);
		}
		return client.standardFinish(list.size() + " questions in list", (list.size() > 0 ? result.toString() : ""), client.getString("encoding"));
	}

	/**
	 * Use the results of a question filter report to perform repeatable actions on each item.
	 */
	public String runFromQuestionList(ConfluenceClient.QuestionsFilter filter, String topicTitle, String userId, String regEx, int maxQuestions) throws RemoteException,
	CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		String text = "";
		String inputFile = client.getString("file");
		// Without a file option the text stays empty, which splits into a single empty line.
		boolean isCommandFile = !inputFile.equals("");
		if (isCommandFile) {
			text = client.getFileAsString(inputFile, client.getString("encoding"));
		}
		String[] commandLines = text.split("\n");

		// These flags record only whether the user gave the options.
		boolean isQuiet = client.getJsapResult().userSpecified("quiet");
		boolean isSimulate = client.getJsapResult().userSpecified("simulate");
		boolean continuePastErrors = client.getJsapResult().userSpecified("continue");

		int successes = 0;
		int errors = 0;

		Pattern matchPattern = (StringUtils.isBlank(regEx) ? null : Pattern.compile(regEx));
		List<RemoteQuestion> list = restClient.getQuestionList(filter, (topicTitle.equals("") ? null : getTopic(topicTitle).getId()), userId, regEx,
				maxQuestions);

		for (RemoteQuestion item : list) {
			// Titles are checked against the pattern again here. After the first failure without
			// the continue option, the remaining items are skipped, but the remaining lines of the
			// current item still run.
			if ((matchPattern != null && !matchPattern.matcher(item.getTitle()).matches()) || (errors != 0 && !continuePastErrors)) {
				continue;
			}
			// Set before the lines are processed, so each line's placeholders take the current
			// question's values.
			client.getReplaceMap().put("title", item.getTitle());
			client.getReplaceMap().put("questionId", Long.toString(item.getId()));

			for (String line : commandLines) {
				line = line.trim();
				line = client.findReplace(line);
				if (!client.isActionLine(line, isQuiet, !isCommandFile)) {
					continue;
				}
				line = client.updateLineWithCommon(line);
				// findReplace runs a second time after updateLineWithCommon, so placeholders
				// present after that step are replaced as well.
				if (client.doSingleRunLine(client.findReplace(line), isQuiet, isSimulate)) {
					successes++;
				} else {
					errors++;
				}
			}
		}
		// With 3 successes and 2 errors the exception reads "2 actions failed, 3 actions were
		// successful "; with 0 successes and 2 errors it reads "2 actions failed ".
		String successText = (successes == 0 && errors != 0 ? "" : (successes + " actions were successful "));
		if (errors > 0) {
			throw new CliClient.ClientException(errors + " actions failed" + (successes > 0 ? ", " : " ") + successText);
		}

		return (isQuiet ? "" : "\n") + "Run completed successfully. " + successText;
	}

	/**
	 * Add a question topic.
	 */
	public String addTopic(String name, String description, boolean isFeatured, String avatarPathForUpload) throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		// A null id makes addOrUpdateTopic create the topic by POST.
		RemoteTopic topic = restClient.addOrUpdateTopic((Long) null, name, description, isFeatured, avatarPathForUpload);
		client.getReplaceMap().put("topic", topic.getName());
		client.getReplaceMap().put("topicId", Long.toString(topic.getId()));
		return "Topic '" + topic.getName() + "' added with id: " + topic.getId() + ".";
	}

	/**
	 * Update a question topic.
	 */
	public String updateTopic(String name, String newName, Long id, String description, Boolean featured, String avatarPathForUpload) throws CliClient.ClientException,
	AbstractRemoteClient.RemoteRestException {
		// Without an id the name is lower-cased and resolved through the topic search, and the
		// message uses that lower-cased name. The rename note appears only when newName is not
		// blank and differs from name ignoring case, so "Java" to "java" gives no note.
		if (id == null) {
			name = name.toLowerCase();
			id = restClient.getTopic(name).getId();
		}
		RemoteTopic topic = restClient.addOrUpdateTopic(id, newName, description, featured, avatarPathForUpload);
		return "Topic '" + (name == null ? topic.getName() : name) + "' updated."
				+ ((!StringUtils.isBlank(newName) && !newName.equalsIgnoreCase(name)) ? " Topic renamed to '" + newName + "'." : "");
	}

	/**
	 * Remove a question topic.
	 */
	public String removeTopic(String name, Long id) throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		String idString = "";
		if (id == null) {
			name = name.toLowerCase();
			id = restClient.getTopic(name).getId();
			idString = " '" + name + "'";
		} else {
			idString = " with id: " + id;
		}

		// One question is enough to decide, so at most one is requested for this topic id; any hit
		// blocks the removal.
		List<RemoteQuestion> list = restClient.getQuestionList((ConfluenceClient.QuestionsFilter) null, id, (String) null, (Pattern) null, 1);

		if (list.size() > 0) {
			if (client.getVerbose()) {
				client.getOut().println("Topic is referenced by at least question '" + list.get(0).getTitle() + ", with id: " + list.get(0).getId() + ".");
			}
			throw new CliClient.ClientException("Cannot remove a topic that is referenced by a question.");
		}
		restClient.removeTopic(id);
		return "Topic " + idString + " removed.";
	}

	/**
	 * Get a question topic.
	 */
	public RemoteTopic getTopic(String name) throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		RemoteTopic topic = null;
		try {
			// isNumeric accepts the empty string, so the blank check keeps "" from being parsed. A
			// numeric name is tried as an id first, and any failure there is ignored, so "123"
			// finds topic 123 or else falls back to a topic named "123".
			if (StringUtils.isNumeric(name) && !StringUtils.isBlank(name)) {
				Long id = Long.parseLong(name);
				topic = restClient.getTopic(id);
			}
		} catch (Exception ignore) {
		}
		if (topic == null) {
			topic = restClient.getTopic(name);
		}
		return topic;
	}

	/**
	 * Get a question topic.
	 */
	public String getTopic(String name, Long id) throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		RemoteTopic topic;
		// When both are given, the id takes precedence over the name.
		if (id == null) {
			topic = restClient.getTopic(name);
		} else {
			topic = restClient.getTopic(id);
		}
		return topic.getFormattedOutput();
	}

	/**
	 * Add or remove a question topic watch.
	 */
	public String addOrRemoveTopicWatch(String title, Long id, boolean addWatch) throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		if (id == null) {
			// Without an id, the topic is resolved through the name search.
			restClient.addOrRemoveTopicWatch(restClient.getTopic(title).getId(), addWatch);
		} else {
			restClient.addOrRemoveTopicWatch(id, addWatch);
		}
		return "Topic watch " + (addWatch ? "added" : "removed") + ".";
	}

	/**
	 * Get a list of topics.
	 */
	public String getTopicList(String regEx, int maxTopics) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		StringBuilder result = new StringBuilder();
		List<RemoteTopic> list = restClient.getTopicList(regEx, maxTopics);
		// As with questions, the header is left out when appending, and an empty list passes no
		// data.
		if (!client.isExistingFileWithAppend()) {
			result.append(RemoteTopic.getCsvHeader());
			result.append('\n');
		}
		for (RemoteTopic item : list) {
			item.addCsv(result);
		}
		return client.standardFinish(list.size() + " topics in list", (list.size() > 0 ? result.toString() : ""), client.getString("encoding"));
	}


	/**
	 * Use the results of a topic filter report to perform repeatable actions on each item.
	 */
	public String runFromTopicList(String regEx, int maxTopics) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		// Works like runFromQuestionList but sets the topic and topicId keys. It matches the
		// pattern on the name only, so topics that getTopicList kept because their description
		// matched are skipped here.
		String text = "";
		String inputFile = client.getString("file");
		boolean isCommandFile = !inputFile.equals("");
		if (isCommandFile) {
			text = client.getFileAsString(inputFile, client.getString("encoding"));
		}
		String[] commandLines = text.split("\n");

		boolean isQuiet = client.getJsapResult().userSpecified("quiet");
		boolean isSimulate = client.getJsapResult().userSpecified("simulate");
		boolean continuePastErrors = client.getJsapResult().userSpecified("continue");

		int successes = 0;
		int errors = 0;
		Pattern matchPattern = (StringUtils.isBlank(regEx) ? null : Pattern.compile(regEx));
		List<RemoteTopic> list = restClient.getTopicList(regEx, maxTopics);
		for (RemoteTopic item : list) {
			if ((matchPattern != null && !matchPattern.matcher(item.getName()).matches()) || (errors != 0 && !continuePastErrors)) {
				continue;
			}
			client.getReplaceMap().put("topic", item.getName());
			client.getReplaceMap().put("topicId", Long.toString(item.getId()));
			for (String line : commandLines) {
				line = line.trim();
				line = client.findReplace(line);
				if (!client.isActionLine(line, isQuiet, !isCommandFile)) {
					continue;
				}
				line = client.updateLineWithCommon(line);
				if (client.doSingleRunLine(client.findReplace(line), isQuiet, isSimulate)) {
					successes++;
				} else {
					errors++;
				}
			}
		}
		// Builds the same success and failure messages as the question run.
		String successText = (successes == 0 && errors != 0 ? "" : (successes + " actions were successful "));
		if (errors > 0) {
			throw new CliClient.ClientException(errors + " actions failed" + (successes > 0 ? ", " : " ") + successText);
		}

		return (isQuiet ? "" : "\n") + "Run completed successfully. " + successText;
	}
}
