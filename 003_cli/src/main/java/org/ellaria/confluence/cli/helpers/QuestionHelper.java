/*
 * Wraps the remote question operations behind a command-line client: adding, removing, fetching,
 * listing, watching, and running action lines for each question in a list. Every request goes
 * through the client's question request helper, which each method configures with a request type,
 * parameters or post data before making the call. Lookups by title page through recent questions,
 * then fetch the single match again by id. Listing pages through results, filtering by date range
 * and title pattern until a limit is reached. Names found along the way are put into the client's
 * replace map so later action lines can refer to them.
 */
package org.ellaria.confluence.cli.helpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CsvUtilities;
import org.ellaria.common.cli.DateFormatHelper;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.objects.DateSelection;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.confluence.cli.ConfluenceClient;
import org.ellaria.confluence.cli.objects.RemoteQuestion;
import org.ellaria.confluence.cli.requesthelpers.QuestionRequestHelper;

public class QuestionHelper extends ConfluenceHelper {

	/**
	 * Filter names sent as the filter request parameter; toString returns the constant name, so
	 * the parameter value is the upper-case name.
	 */
	public static enum QuestionsFilter {
		POPULAR, RECENT, UNANSWERED;

		public String toString() {
			return name().toString();
		}

		public static String getListOfValues() {
			return "POPULAR, RECENT, UNANSWERED";
		}

		/**
		 * Blank input yields null, meaning no filter. Other input is upper-cased first, so
		 * "recent" resolves to RECENT. An unknown name becomes a parameter error that lists the
		 * accepted values.
		 */
		public static QuestionsFilter getQuestionFilter(String filter) throws CliClient.ClientException {
			try {
				return StringUtils.isBlank(filter) ? null : QuestionsFilter.valueOf(filter.toUpperCase());
			} catch (IllegalArgumentException ex) {
				throw new CliClient.ParameterClientException(filter + " is not a valid filter. "
						+ "Valid request types are: " + getListOfValues());
			}
		}

	}

	public QuestionHelper(ConfluenceClient client) {
		super(client);
	}

	public String addQuestion(String title, String content, String topics)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		// The title and id are stored under "question" and "questionId" after the add, so later
		// action lines can substitute them.
		RemoteQuestion question = addQuestionInternal(title, content, topics);
		client.getReplaceMap().put("question", question.getTitle());
		client.getReplaceMap().put("questionId", Long.toString(question.getId()));
		return "Question '" + title + "' added with id: " + question.getId() + ".";
	}

	@SuppressWarnings("unchecked")
	public RemoteQuestion addQuestionInternal(String title, String content, String topics)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		// Only the arguments that are not null are added to the body, so omitted fields are left
		// out of the request entirely.
		JSONObject json = new JSONObject();
		if (title != null) {
			json.put("title", title);
		}
		if (content != null) {
			json.put("body", content);
		}
		if (topics != null) {
			// Topics come in as CSV text and are sent as an array of objects with a name each; for
			// example, "a,b" becomes [{"name":"a"},{"name":"b"}].
			List<String> topicList = CsvUtilities.csvDataAsListWithSingleQuote(topics);
			JSONArray jsonArray = new JSONArray();
			for (String topic : topicList) {
				JSONObject entry = new JSONObject();
				entry.put("name", topic);
				jsonArray.add(entry);
			}
			json.put("topics", jsonArray);
		}
		QuestionRequestHelper helper = client.getQuestionRequestHelper();
		helper.setRequestType(DefaultRequestHelper.RequestType.POST);
		helper.setPostData(json);
		helper.makeStandardRequest(RemoteQuestion.getRequestBase());
		return new RemoteQuestion(helper.getResponseJsonLegacy());
	}

	public String removeQuestion(String title, Long id)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		String message = "";
		// A given id takes precedence; the title is used only when id is null, and it costs extra
		// lookups to resolve the id.
		if (id == null) {
			removeQuestion(getQuestion(title).getId());
			message = " '" + title + "'";
		}
		else {
			removeQuestion(id);
			message = " with id: " + id;
		}
		return "Question " + message + " removed.";
	}

	public void removeQuestion(long id)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		try {
			QuestionRequestHelper helper = client.getQuestionRequestHelper();
			helper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
			helper.makeStandardRequest(RemoteQuestion.getRequest(id));
		} catch (CliClient.RemoteInvalidRequestException e) {
			throw new CliClient.RemoteRestException("Question with id " + id + " not found.");
		}
	}

	public String getQuestion(String title, Long id, DateFormatHelper dateFormatHelper)
		throws CliClient.ClientException, CliClient.RemoteRestException {
		// As when removing, a non-null id wins over the title.
		RemoteQuestion question = id == null ? getQuestion(title) : getQuestion(id);
		return question.getFormattedOutput(dateFormatHelper);
	}

	public RemoteQuestion getQuestion(Long id)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		QuestionRequestHelper helper = client.getQuestionRequestHelper();
		try {
			helper.makeStandardRequest(RemoteQuestion.getRequest(id));
		} catch (CliClient.RemoteResourceNotFoundException ex) {
			throw new CliClient.RemoteRestException("Question with id " + id + " not found.");
		}
		return new RemoteQuestion(helper.getResponseJsonLegacy());
	}

	/*
	 * Find the question by its exact title, then fetch its full details by id.
	 */
	public RemoteQuestion getQuestion(String title)
			throws CliClient.RemoteRestException, CliClient.ClientException {
		// Passing a null date format helper is accepted here because the list lookup applies no
		// date range.
		return getQuestion(getQuestion(title, null).getId());
	}

	/*
	 * Searches recent questions for a title matching literally; exactly one match is required.
	 */
	public RemoteQuestion getQuestion(String title, DateFormatHelper dateFormatHelper)
			throws CliClient.RemoteRestException, CliClient.ClientException {
		// Title metacharacters are taken literally, and matches() needs the whole title, so
		// matching is exact and case-sensitive. A limit of 2 is enough to tell one match from
		// several without paging further.
		List<RemoteQuestion> list = getQuestionList(QuestionsFilter.RECENT,
				null, null, dateFormatHelper, Pattern.compile(title, Pattern.LITERAL), 2, "", "");
		if (list.size() == 0) {
			throw new CliClient.RemoteRestException("Question with title '" + title + "' not found.");
		} else if (list.size() > 1) {
			throw new CliClient.RemoteRestException("More than one question found with title '" + title + "', Unable to complete the request.");
		} else {
			return list.get(0);
		}
	}

	public String addOrRemoveQuestionWatch(String title, Long id, boolean watch)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		String message = "Question watch " + (watch ? "added" : "removed") + ".";
		if (id == null) {
			// The special title "@all", in any letter case, switches to watching or unwatching all
			// questions instead of one.
			if (title.equalsIgnoreCase("@all")) {
				addOrRemoveAllQuestionWatch(watch);
				message = message.replace("Question", "All questions");
			} else {
				addOrRemoveQuestionWatch(getQuestion(title).getId(), watch);
			}
		} else {
			addOrRemoveQuestionWatch(id, watch);
		}
		return message;
	}

	public String getQuestionList(QuestionsFilter filter, String topic, String userId,
			DateFormatHelper dateFormatHelper, String regex, int limit,
			String start, String end, int outputFormat)
					throws CliClient.ClientException, CliClient.RemoteRestException {
		StringBuilder result = new StringBuilder();
		// An empty topic means no topic filter; otherwise the topic name is resolved to its id
		// first.
		List<RemoteQuestion> list = getQuestionList(filter,
				topic.equals("") ? null : client.getTopicHelper().getTopic(topic).getId(),
				userId, dateFormatHelper, regex, limit, start, end);
		// The CSV header is skipped when output is appended to an existing file, so the header is
		// not repeated.
		if (!client.isExistingFileWithAppend()) {
			result.append(RemoteQuestion.getCsvHeader(outputFormat));
			result.append('\n');
		}
		for (RemoteQuestion question : list) {
			// Output formats above 1 cost one extra request per listed question.
			if (outputFormat > 1) {
				// fetch the full question for the more detailed output formats
				question = getQuestion(question.getId());
			}
			question.addCsv(result, dateFormatHelper, outputFormat);
		}
		// The summary counts listed questions, for example "3 questions in list".
		return client.standardFinishNew(list.size() + " questions in list", result);
	}

	public List<RemoteQuestion> getQuestionList(QuestionsFilter filter,
			Long topicId, String userId, DateFormatHelper dateFormatHelper,
			Pattern pattern, int limit, String startDate, String endDate)
					throws CliClient.RemoteRestException, CliClient.ClientException {
		List<RemoteQuestion> list = new ArrayList<RemoteQuestion>();
		// Debug output from the date selection goes to the client's output stream only when debug
		// is on.
		DateSelection dateSelection = new DateSelection(startDate, endDate,
				dateFormatHelper, client.getDebug() ? client.getOut() : null);
		dateSelection.initialize();
		// The page size is also the step for startIndex, so pages start at offsets 0, 20, 40 and
		// so on.
		int itemsPerPage = 20;
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("pageSize", Integer.toString(itemsPerPage));
		if (filter != null) {
			parameters.put("filter", filter.toString());
		}
		if (topicId != null) {
			parameters.put("topicId", topicId.toString());
		}
		if (!StringUtils.isBlank(userId)) {
			parameters.put("username", userId);
		}
		String startCompareDate = dateSelection.getStartCompareDate();
		String endCompareDate = dateSelection.getEndCompareDate();
		Set<Long> idSet = new HashSet<Long>();
		boolean done = false;
		QuestionRequestHelper helper = client.getQuestionRequestHelper();
		// Get each page, filter along the way
		int page = 0;
		while (!done) {
			// startIndex carries the item offset, not a page number, because page grows by
			// itemsPerPage after each pass.
			parameters.put("startIndex", Integer.toString(page));
			try {
				helper.setParameters(parameters);
				helper.makeStandardRequest(RemoteQuestion.getRequestBase());
			} catch (CliClient.RemoteResourceNotFoundException ex) {
				throw new CliClient.RemoteRestException("Error accessing topics.");
			}
			// An empty or absent page ends paging normally.
			List<JSONObject> jsonList = JsonUtils.getJsonArray(helper.getResponseData());
			if (jsonList == null || jsonList.isEmpty()) {
				break; // no more
			}
			for (JSONObject jsonQuestion : jsonList) {
				if (jsonQuestion != null) {
					RemoteQuestion question = new RemoteQuestion(jsonQuestion);
					// Seeing an id that was already collected stops paging, so a server that
					// repeats results cannot cause an endless loop.
					done = idSet.contains(question.getId());
					if (done) {
						break;
					}
					idSet.add(question.getId());
					// A question is kept only if comparing the start date to its ask date gives
					// zero or less, comparing the end date gives zero or more, and the whole title
					// matches the pattern; a null bound or pattern skips that test.
					if (((startCompareDate == null) || compareDateToQuestionDate(startCompareDate, question, dateSelection) <= 0)
							&& ((endCompareDate == null) || compareDateToQuestionDate(endCompareDate, question, dateSelection) >= 0)
							&& ((pattern == null) || pattern.matcher(question.getTitle()).matches())
						) {
						list.add(question);
						// The limit is checked only after a question is added, so a limit of zero
						// or less still returns the first match. With limit 2 and matches at items
						// 5 and 9 of the first page, paging stops at item 9.
						done = list.size() >= limit;
					}
				}
				// This inner break leaves the loop over the page; since done is then true, the
				// outer while loop ends as well.
				if (done) {
					break;
				}
			}
			page += itemsPerPage;
		}
		return (list);
	}

	public int compareDateToQuestionDate(String compareDate, RemoteQuestion question, DateSelection dateSelection)
		throws CliClient.ClientException {
		// The compare date is parsed with the JSON date format from the client's date helper, not
		// with the helper passed to the list call.
		Date compareDateAsDate = client.getDateFormatHelper().getDateFromValue(compareDate, client.getDateFormatHelper().getJsonDateFormat(), true);
		Date questionCompareDate = question.getAskDateAsDate();
		int compareResult = client.getDateFormatHelper().compare(compareDateAsDate, questionCompareDate);
		return (compareResult);
	}

	/**
	 * Builds questions from an already fetched JSON list without paging; a null list gives an
	 * empty result and null entries are skipped.
	 */
	protected List<RemoteQuestion> getQuestionList(List<JSONObject> jsonList, Pattern pattern)
			throws CliClient.RemoteRestException {
		List<RemoteQuestion> list = new ArrayList<RemoteQuestion>();
		if (jsonList != null) {
			for (JSONObject jsonQuestion : jsonList) {
				if (jsonQuestion != null) {
					RemoteQuestion question = new RemoteQuestion(jsonQuestion);
					if ((pattern == null) || pattern.matcher(question.getTitle()).matches()) {
						list.add(question);
					}
				}
			}
		}
		return (list);
	}

	
	/*
	 * Only returns questions that match the regex provided
	 */
	public List<RemoteQuestion> getQuestionList(QuestionsFilter filter, Long topicId, String userId,
			DateFormatHelper dateFormatHelper, String regex, int limit,
			String start, String end)
					throws CliClient.RemoteRestException, CliClient.ClientException {
		// A blank regex becomes a null pattern, which disables title filtering.
		return (getQuestionList(filter,
				topicId, userId, dateFormatHelper, (StringUtils.isBlank(regex) ? null : Pattern.compile(regex)), limit, start, end));
	}

	@SuppressWarnings("unchecked")
	public String runFromQuestionList(QuestionsFilter filter, String topic, String userId,
			DateFormatHelper dateFormatHelper, String regex, int limit,
			String start, String end)
					throws CliClient.ClientException, CliClient.RemoteRestException {
		TrackingCounts counts = new TrackingCounts();
		List<String> runLines = client.getRunFromLineList();
		// Quiet, simulate and continue are read from whether the user gave each option, not from
		// option values.
		boolean quiet = client.getJsapResult().userSpecified("quiet");
		boolean simulate = client.getJsapResult().userSpecified("simulate");
		boolean continueFlag = client.getJsapResult().userSpecified("continue");
		// The regex is compiled here too so each listed question is checked again before its lines
		// are run.
		Pattern realRegex = StringUtils.isBlank(regex) ? null : Pattern.compile(regex);
		List<RemoteQuestion> list = getQuestionList(filter,
				topic.equals("") ? null : client.getTopicHelper().getTopic(topic).getId(),
				userId, dateFormatHelper, regex, limit, start, end);
		for (RemoteQuestion question : list) {
			if ((realRegex == null) || realRegex.matcher(question.getTitle()).matches()) {
				// Once any line has failed, later questions are skipped unless continue was given.
				if (counts.noBad() || continueFlag) {
					// The title and id are put into the replace map before the run lines are
					// expanded, so each line can refer to the current question.
					client.getReplaceMap().put("title", question.getTitle());
					client.getReplaceMap().put("questionId", Long.toString(question.getId()));
                	for (String runLine : runLines) {
                		// Replacement runs before the action-line check and again after common
                		// options are added, so values brought in by those options are also
                		// substituted.
                		runLine = client.findReplace(runLine);
	        			if (client.isActionLine(runLine, quiet)) {
	        				runLine = client.updateLineWithCommon(runLine);
		        			if (client.doSingleRunLine(client.findReplace(runLine), quiet, simulate)) {
		            			counts.addGood();
		            		} else {
		            			counts.addBad();
		            		}
	        			}
                	}
				}
			}
		}
		return (client.getRunActionCompletionMessage(counts, quiet));
	}

	/*
	 * Add or remove a question watch
	 */
	public void addOrRemoveQuestionWatch(long questionId, boolean addWatch)
			throws CliClient.RemoteRestException, CliClient.ClientException {
		QuestionRequestHelper helper = client.getQuestionRequestHelper();
		// Adding a watch uses POST and removing one uses DELETE against the same watch path.
		helper.setRequestType(addWatch ? DefaultRequestHelper.RequestType.POST : DefaultRequestHelper.RequestType.DELETE);
		helper.makeStandardRequest(RemoteQuestion.getRequestForWatch(questionId));
	}

	/*
	 * Add or remove a watch on all questions
	 */
	public void addOrRemoveAllQuestionWatch(boolean addWatch)
			throws CliClient.RemoteRestException, CliClient.ClientException {
		QuestionRequestHelper helper = client.getQuestionRequestHelper();
		// Same POST or DELETE choice as for one question, but against the path that covers all
		// questions.
		helper.setRequestType(addWatch ? DefaultRequestHelper.RequestType.POST : DefaultRequestHelper.RequestType.DELETE);
		helper.makeStandardRequest(RemoteQuestion.getRequestForWatchAll());
	}

}
