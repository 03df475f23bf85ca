package org.ellaria.confluence.cli.helpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.confluence.cli.ConfluenceClient;
import org.ellaria.confluence.cli.objects.ContentIdentifier;
import org.ellaria.confluence.cli.objects.RemoteAttachment;
import org.ellaria.confluence.cli.objects.RemoteContent;
import org.ellaria.confluence.cli.objects.RemoteLabel;
import org.ellaria.confluence.cli.objects.RemotePage;
import org.ellaria.confluence.cli.objects.RemoteSpace;
import org.ellaria.confluence.cli.requesthelpers.PseudoRequestHelper;
import org.ellaria.confluence.cli.requesthelpers.RequestHelper;

public class LabelHelper extends ConfluenceHelper {

    static final String INVALID_LABEL_CHARACTERS = ":" + ";" + "," + "." + "?" + "&" + "[" + "]" + "(" + ")" + "#" + "^" + "*" + "!" + "@";

    public LabelHelper(ConfluenceClient client) {
        super(client);
    }

    // Copies the labels from the given page to the target page
    public String copyLabels(RemotePage page, RemotePage targetPage) throws ClientException, RemoteRestException {

        // Copy the labels
        int count = copyLabelsInternal(page, targetPage);
        return count + " labels copied from page " + CliUtils.quoteString(page.getTitle()) + " to " + CliUtils.quoteString(targetPage.getTitle())
                + " in space " + targetPage.getSpace().getKey() + client.getTargetMessageFragment() + ".";

    }

    /**
     * Labels are read through this client but written through the target client, so source and
     * target may be different connections. Only global labels are read, and the returned count is
     * the number read, not a confirmed number added.
     */
    public int copyLabelsInternal(RemoteContent page, RemoteContent targetPage) throws ClientException, RemoteRestException {

        // Copy the labels
        List<String> list = getLabelList(page.getIdString(), Integer.MAX_VALUE, null, null);

        //Get label helper for the target connection, in case we are using two different connection to copy the content.
        LabelHelper clientHelper = client.getClientForTarget().getLabelHelper();
        clientHelper.addLabelsToContent(targetPage.getIdString(), list);

        return list.size();

    }

    protected void addLabelsToContent(String id, List<String> list)
            throws ClientException, RemoteRestException {

        // A null or empty list sends no request.
        if (list != null && list.size() > 0) {
            @SuppressWarnings("unchecked") JSONArray array = new JSONArray();
            for (String label : list) {
                @SuppressWarnings("unchecked") JSONObject json = new JSONObject();
                // A "team:" prefix selects the team namespace and is removed from the name. For
                // example "team:dev" is sent as prefix "team" and name "dev"; any other label is
                // sent as global under its full text.
                if (label.startsWith("team:")) {
                    json.put("prefix", "team");
                    json.put("name", label.substring(5));
                } else {
                    json.put("prefix", "global");
                    json.put("name", label);
                }
                array.add(json);
            }

            RequestHelper requestHelper = client.getRequestHelper();
            requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
            requestHelper.setPostData(array.toString());
            requestHelper.makeStandardRequest(RemoteContent.getRequestForLabel(id));
        }
    }

    // Checks the labels in a page against a list
    public boolean isContentLabelIncludedInLabelList(String id, List<String> labelList) throws ClientException, RemoteRestException {
        // Stays false when either list is empty. Matching ignores case.
        boolean includesLabel = false;
        // Get the label list for the page
        List<String> list = getLabelList(id, Integer.MAX_VALUE, null, null);

        // Loop through the list to try to find a match
        for (int i = 0; i < list.size(); i++) {
            // Try to find a match in the list
            for (int j = 0; j < labelList.size(); j++) {
                includesLabel = list.get(i).equalsIgnoreCase(labelList.get(j));
                if (includesLabel) {
                    break;
                }
            }
            // A label matched, so stop looking
            if (includesLabel) {
                // The inner break only leaves the inner loop, so this second break is needed to
                // stop at the first match.
                break;
            }
        }
        return includesLabel;
    }

    // Adds labels to a particular page, blog, attachment or space
    public String addLabels(ContentIdentifier contentIdentifier, List<String> list, String attachmentName) throws ClientException, RemoteRestException {

        // Make sure we don't have any invalid characters
        validateLabels(list, false);

        String output;
        if (contentIdentifier.representsSpace()) {
            // The space is looked up only when the identifier does not already hold it, and the
            // result is stored on the identifier for reuse.
            if (contentIdentifier.getRemoteSpace() == null) {
                RemoteSpace space = client.getSpaceHelper().getRemoteSpace(contentIdentifier.getSpace());
                contentIdentifier.setRemoteSpace(space);
            }
            addLabelsToSpace(contentIdentifier.getRemoteSpace(), list);
            // The count in the message is the number of labels requested, not a number confirmed
            // by the server.
            output = list.size() + " labels added to space " + contentIdentifier.getRemoteSpace().getKey() + ".";

        } else {
            String idString;

            RemoteContent content = client.getContentHelper().getContent(contentIdentifier, true, true);

            // If the content is attachment then use it
            if (content.isAttachment()) {
                idString = content.getIdString();
                output = list.size() + " labels added to attachment with id " + RemoteAttachment.getAttachmentIdNoPrefix(idString) + ".";
            } else if (StringUtils.isNotBlank(attachmentName)) {
                // If we have an attachment name then retrieve that attachment
                RemoteAttachment attachment = client.getAttachmentHelper().getAttachment(content.getId(), attachmentName, true);
                idString = attachment.getIdString();
                output = list.size() + " labels added to attachment " + CliUtils.quoteString(attachmentName) + ".";
            } else {
                idString = content.getIdString();
                output = contentIdentifier.getMessageFragmentNoWith(list.size() + " labels added to") + ".";
            }

            addLabelsToContent(idString, list);
        }
        return output;
    }

    // Makes sure the labels don't include any invalid characters
    protected void validateLabels(List<String> list, boolean allowReferenceAll) throws ClientException {
        // Make sure we don't have any invalid characters
        if (list != null) {
            for (String label : list) {
                // Trimming and stripping "team:" change only the local copy used for the check;
                // the caller's list is posted unchanged.
                label = label.trim();
                if (label.startsWith("team:")) {
                    label = label.replace("team:", "");
                }
                // "@all" passes the check even though it contains '@'.
                if (!allowReferenceAll &&
                        !label.equalsIgnoreCase("@all") &&
                        StringUtils.containsAny(label, INVALID_LABEL_CHARACTERS)) {
                    throw new ClientException("Label " + label + " contains a invalid character. Invalid characters are: " + INVALID_LABEL_CHARACTERS);
                }
            }
        }
    }

    // Adds labels to a particular space
    protected void addLabelsToSpace(RemoteSpace remoteSpace, SortedSet<RemoteLabel> labelSet) throws ClientException, RemoteRestException {

        // The label set is turned into a list of names before posting.
        addLabelsToSpace(remoteSpace, RemoteLabel.getLabelSetAsStringList(labelSet));
    }

    // Adds labels to a particular space
    protected void addLabelsToSpace(RemoteSpace remoteSpace, Collection<String> labelList) throws ClientException, RemoteRestException {

        // Set up the parameters
        Map<String, String> parameterMap = new HashMap<>();
        parameterMap.put("key", remoteSpace.getKey());
        // All space labels go in a single form field, separated by spaces.
        parameterMap.put("newTeamLabel", CliUtils.listToSeparatedString(labelList, " "));
        parameterMap.put("labelType", "team");
        parameterMap.put("Add", "Add");

        PseudoRequestHelper requestHelper = client.getPseudoRequestHelper();
        requestHelper.setPostData(CliUtils.generateParameterString(parameterMap, true).replace("%2B", "+"));
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.POST);
        requestHelper.setContentType(DefaultRequestHelper.RequestContentType.FORM_URL_ENCODED);
        requestHelper.makeRequest("/spaces/addteamlabeltospace.action");
        // This is an HTML form action, so errors come back as AUI messages in the page and are
        // printed rather than thrown as REST errors.
        requestHelper.addAuiErrorMessages(requestHelper.getResponseData());
        requestHelper.printErrorMessages(true);
    }

    // Remove labels from a particular page, blog, attachment or space
    public String removeLabels(ContentIdentifier contentIdentifier, List<String> list, String attachmentName) throws ClientException, RemoteRestException {

        // Make sure we don't have any invalid characters
        validateLabels(list, true);

        // @all means "remove every label" only when it is the single entry, compared
        // case-insensitively.
        boolean removeAll = list != null && list.size() == 1 && list.get(0).equalsIgnoreCase("@all");
        String output = null;
        String idString = null;

        if (contentIdentifier.representsSpace()) {
            RemoteSpace remoteSpace = client.getSpaceHelper().getRemoteSpace(contentIdentifier.getSpace());
            removeLabelsFromSpace(remoteSpace, list);
            output = list.size() + " labels removed from space " + remoteSpace.getKey() + ".";
        } else {
            RemoteContent content = client.getContentHelper().getContent(contentIdentifier, true, true);

            // If the content is attachment then use it
            if (content.isAttachment()) {
                idString = content.getIdString();
                // This fragment starts with a space because the success count is put in front of
                // it further down.
                output = " labels removed from attachment with id " + RemoteAttachment.getAttachmentIdNoPrefix(idString) + ".";
            } else if (StringUtils.isNotBlank(attachmentName)) {
                // If we have an attachment name then retrieve that attachment
                RemoteAttachment attachment = client.getAttachmentHelper().getAttachment(content.getId(), attachmentName, true);
                idString = attachment.getIdString();
                output = " labels removed from attachment " + CliUtils.quoteString(attachmentName) + ".";
            } else {
                idString = content.getIdString();
            }

            // If we should remove all labels, retrieve the labels for this content first.
            if (removeAll) {
                // The literal @all is replaced by the content's current global labels before
                // removal.
                list = getLabelList(idString, Integer.MAX_VALUE, null, null);
            }

            // Remove the labels and get the number of labels successfully removed.
            TrackingCounts trackingCounts = removeLabels(idString, list);

            // Output the message for number of successful labels removed.
            output = output == null ? contentIdentifier.getMessageFragmentNoWith(trackingCounts.getGoodCount() + " labels removed from") + "." :
                    trackingCounts.getGoodCount() + output;

            // Throw exception if any labels failed to be removed. Other labels have been removed.
            if (trackingCounts.getBadCount() > 0) {
                // Labels removed before a failure stay removed; the exception reports both the
                // failed and the successful counts.
                output = trackingCounts.getBadCount() + " labels failed to be removed. " + output;
                throw new ClientException(output);
            }
        }
        return output;

    }

    // Removes labels from a particular space
    protected void removeLabelsFromSpace(RemoteSpace remoteSpace, List<String> list) throws ClientException, RemoteRestException {

        PseudoRequestHelper requestHelper = client.getPseudoRequestHelper();
        for (RemoteLabel label : remoteSpace.getCategorySet()) {
            // Matching against space labels is exact and case-sensitive, and each match is deleted
            // by its label id.
            if (list.contains(label.getName())) {
                requestHelper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
                requestHelper.setContentType(DefaultRequestHelper.RequestContentType.JSON);
                requestHelper.makeRequest("/rest/ui/1.0/space/" + remoteSpace.getKey() + "/label/" + label.getIdString());
            }
        }

    }

    // Removes the labels from a page
    protected TrackingCounts removeLabels(String idString, List<String> list) throws ClientException, RemoteRestException {

        TrackingCounts trackingCounts = new TrackingCounts();
        if (list.size() > 0) {
            for (String label : list) {
                // Each label is deleted by its own request. A RemoteRestException is counted as
                // bad and the remaining labels are still tried, while a ClientException ends the
                // loop.
                try {
                    removeLabel(idString, label);
                    trackingCounts.addGood();
                } catch (RemoteRestException e) {
                    trackingCounts.addBad();
                    client.getOut().println("Error removing label " + label + ". " + e.getMessage());
                }
            }
        }
        return trackingCounts;
    }

    // Removes a label from a page
    protected void removeLabel(String idString, String label) throws ClientException, RemoteRestException {

        // Set up the parameters
        Map<String, String> parameterMap = new HashMap<>();
        // The label to delete is passed as the "name" parameter of a DELETE on the content's label
        // resource.
        parameterMap.put("name", label);

        RequestHelper requestHelper = client.getRequestHelper();
        requestHelper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
        requestHelper.setParameters(parameterMap);
        requestHelper.makeStandardRequest(RemoteContent.getRequestForLabel(idString));
    }

    // Returns the label list for a page or space
    public String getLabelList(String cql, ContentIdentifier parentContentIdentifier, String relatedLabel, boolean recentlyUsed, boolean mostPopular, int outputFormat, int showMax, Pattern pattern) throws ClientException, RemoteRestException {

        // Put together the output
        String output;
        StringBuilder outputBuilder = new StringBuilder();
        // The header is skipped when appending to an existing file so it is not repeated in the
        // middle of the data. Formats above 1 add the content identifier columns before Label.
        if (!client.isExistingFileWithAppend()) {
            if (outputFormat > 1) {
                RemoteContent.appendContentIdentifierCsvHeader(outputBuilder);
                outputBuilder.append(',');
            }
            outputBuilder.append("\"Label\"");
            outputBuilder.append('\n');
        }

        int labelCount = 0;
        if (StringUtils.isBlank(cql)) {
            List<String> list = getLabelListInternal(parentContentIdentifier, relatedLabel, recentlyUsed, mostPopular, showMax, pattern, null);
            appendLabelList(outputBuilder, list, parentContentIdentifier, outputFormat);
            labelCount = list.size();

        } else {
            // Labels are listed for every piece of content matched by the CQL query. showMax
            // applies to each content separately, so the total can exceed it.
            List<RemoteContent> remoteContentList = client.getContentHelper().getContentList(cql, null, 1, Integer.MAX_VALUE, null, null);
            List<String> excludeList = new ArrayList<>();

            for (RemoteContent remoteContent : remoteContentList) {
                ContentIdentifier contentIdentifier = ContentIdentifier.getInstance(remoteContent);
                List<String> list = getLabelListInternal(contentIdentifier, null, false, false, showMax, pattern, excludeList);
                appendLabelList(outputBuilder, list, contentIdentifier, outputFormat);
                labelCount += list.size();

                //If only outputting a single list, add all items to the exclude list, so duplicates can be filtered out.
                if (outputFormat == 1) {
                    excludeList.addAll(list);
                }
            }
        }

        output = labelCount + " labels in list";
        // The result counts as successful only when at least one label was listed.
        return client.standardFinishNew(output, labelCount > 0, outputBuilder);
    }

    public List<String> getLabelListInternal(ContentIdentifier parentContentIdentifier, String relatedLabel, boolean recentlyUsed, boolean mostPopular, int showMax, Pattern pattern, List<String> excludeList) throws ClientException, RemoteRestException {
        List<String> list = new ArrayList<>();
        String qualifiedRelatedLabelName = null;
        if (StringUtils.isNotBlank(relatedLabel)) {
            // Only the first comma-separated entry is used. For example "alpha, beta" becomes
            // "alpha".
            qualifiedRelatedLabelName = relatedLabel.split(",")[0].trim();
        }

        boolean relatedLabels = qualifiedRelatedLabelName != null;
        // A space identifier also counts as content, so spaces are checked inside this branch.
        if (parentContentIdentifier.representsContent()) {
            if (parentContentIdentifier.representsSpace()) {
                RemoteSpace remoteSpace = client.getSpaceHelper().getRemoteSpace(parentContentIdentifier.getSpace());
                parentContentIdentifier.setRemoteSpace(remoteSpace);
                if (client.isCloud()) {
                    throw new ClientException("getLabelList not available for Cloud when using the space parameter.");
                }
                // Precedence within a space is recently used, then related, then most popular. The
                // mostPopular flag is not consulted here.
                if (recentlyUsed) {
                    list = client.getRpcRequestHelper().getLabelList("getRecentlyUsedLabelsInSpace", null, parentContentIdentifier.getSpace(), showMax);
                } else if (relatedLabels) {
                    list = client.getRpcRequestHelper().getLabelList("getRelatedLabelsInSpace", qualifiedRelatedLabelName, parentContentIdentifier.getSpace(), showMax);
                } else {
                    list = client.getRpcRequestHelper().getLabelList("getMostPopularLabelsInSpace", null, parentContentIdentifier.getSpace(), showMax);
                }
            } else {
                // Get the label list for a page
                RemoteContent remoteContent = client.getContentHelper().getContent(parentContentIdentifier, true, true);
                parentContentIdentifier.setRemoteContent(remoteContent);
                list = getLabelList(parentContentIdentifier, showMax, pattern, excludeList);
            }
        } else {
            // A site-wide listing has no space, so the space is cleared for the CSV columns
            // written later.
            parentContentIdentifier.setSpace(null);
            // Get the labels for the site
            if (client.isCloud()) {
                // Cloud doesn't support the recently used or most popular rpc calls, so use the site label set.
                if (recentlyUsed)
                    throw new ClientException("getLabelList not available for Cloud when using the recentlyUsed parameter.");
                if (mostPopular)
                    throw new ClientException("getLabelList not available for Cloud when using the mostPopular parameter.");
                // On Cloud the site list is scraped from the labels page, and relatedLabel is
                // ignored.
                list = new ArrayList<>(getSiteLabelStringSet(showMax, pattern));
            } else if (recentlyUsed) {
                list = client.getRpcRequestHelper().getLabelList("getRecentlyUsedLabels", null, null, showMax);
            } else if (relatedLabels) {
                list = client.getRpcRequestHelper().getLabelList("getRelatedLabels", qualifiedRelatedLabelName, null, showMax);
            } else if (mostPopular) {
                list = client.getRpcRequestHelper().getLabelList("getMostPopularLabels", null, null, showMax);
            } else {
                list = new ArrayList<>(getSiteLabelStringSet(showMax, pattern));
            }
        }
        return list;
    }

    protected SortedSet<String> getSiteLabelStringSet(int showMax, Pattern pattern) throws ClientException, RemoteRestException {
        return RemoteLabel.getLabelSetAsStringList(getSiteLabelSet(showMax, pattern));
    }

    /**
     * The TreeSet keeps labels sorted by RemoteLabel's ordering and drops entries that compare
     * equal.
     */
    protected SortedSet<RemoteLabel> getSiteLabelSet(int showMax, Pattern pattern) throws ClientException, RemoteRestException {

        SortedSet<RemoteLabel> list = new TreeSet<>();

        PseudoRequestHelper requestHelper = client.getPseudoRequestHelper();
        requestHelper.makeRequest("/labels/listlabels-alphaview.action");
        Document document = Jsoup.parse(requestHelper.getResponseData());

        // Retrieves the labels from the page
        Elements labelLinks = document.getElementsByClass("aui-label");
        if (labelLinks != null) {
            for (Element labelLink : labelLinks) {
                String idString = labelLink.attr("data-label-id");
                // Entries without a numeric data-label-id are skipped.
                Long id = CliUtils.getLong(idString, null);
                String labelName = labelLink.text();
                // The pattern must match the whole label name, not just part of it.
                if (id != null && (pattern == null || pattern.matcher(labelName).matches())) {
                    list.add(new RemoteLabel(id, labelName));
                    // showMax counts only labels that passed the id and pattern checks.
                    if (list.size() >= showMax) {
                        break;
                    }
                }
            }
        }

        return list;
    }

    protected void appendLabelList(StringBuilder outputBuilder, List<String> list, ContentIdentifier parentContentIdentifier, int outputFormat) throws ClientException {

        // Loop through the list of labels and add it to the output
        for (String label : list) {
            if (outputFormat > 1) {
                if (parentContentIdentifier != null && parentContentIdentifier.getRemoteContent() != null) {
                    parentContentIdentifier.getRemoteContent().appendContentIdentifierCsv(outputBuilder);
                    outputBuilder.append(',');
                } else if (parentContentIdentifier != null && parentContentIdentifier.getSpace() != null) {
                    // Append a quoted string with the space key
                    CliUtils.appendDoubleQuoteString(outputBuilder, parentContentIdentifier.getSpace()); // key
                    // A space row holds the quoted key, an empty id, the space id as parent id and
                    // the type "space".
                    CliUtils.appendEmptyFields(outputBuilder, 1); // id
                    outputBuilder.append(',');
                    CliUtils.appendDoubleQuoteStringWithComma(outputBuilder, parentContentIdentifier.getRemoteSpace() == null ? "" : parentContentIdentifier.getRemoteSpace().getId()); // parent id
                    CliUtils.appendDoubleQuoteString(outputBuilder, "space"); // type
                    //added an extra comma since the title and status are empty fields.
                    outputBuilder.append(',');
                } else {
                    // If no content identifier then output the empty fields "Space", "Title", "Id",
                    // "Type": the first is the empty start of the row, each empty field adds its comma.
                    CliUtils.appendEmptyFields(outputBuilder, 3);
                    outputBuilder.append(',');
                }
            }
            // "Label" (label)
            CliUtils.appendDoubleQuoteString(outputBuilder, label);
            outputBuilder.append('\n');
        }
    }

    // Returns the label list for content based on the id
    public List<String> getLabelList(String id, int showMax, Pattern pattern, List<String> excludeList) throws ClientException, RemoteRestException {
        return getLabelList(RemoteContent.getRequestForLabel(id), false, showMax, pattern, excludeList);
    }

    // Returns the label list for content based on the content identifier
    public List<String> getLabelList(ContentIdentifier contentIdentifier, int showMax, Pattern pattern, List<String> excludeList) throws ClientException, RemoteRestException {
        return getLabelList(getRequestForLabels(contentIdentifier), contentIdentifier.representsSpace(), showMax, pattern, excludeList);
    }

    // Returns the label list for content based on a request
    public List<String> getLabelList(String request, boolean representsSpace, int showMax, Pattern pattern, List<String> excludeList) throws ClientException, RemoteRestException {

        // Retrieve the parameters
        List<String> list = new ArrayList<>();
        Map<String, String> parameterMap = new HashMap<>();
        if (representsSpace) {
            // The space request returns labels only when metadata.labels is expanded.
            parameterMap.put("expand", "metadata.labels");
        }

        // Set the limit and start
        int maxResults = 50;
        int count = maxResults;
        parameterMap.put("limit", Integer.toString(maxResults));

        // Loop through the results until we get to the end of the list of labels
        for (int start = 0; count == maxResults; start += maxResults) {
            // Call the REST API in order to retrieve the labels
            parameterMap.put("start", Integer.toString(start));
            RequestHelper requestHelper = client.getRequestHelper();
            requestHelper.setParameters(parameterMap);
            requestHelper.makeStandardRequest(request);
            JSONObject jsonResponse = requestHelper.getResponseJsonLegacy();

            // If the request represents a space, navigate to the metadata->labels section of the json.
            if (representsSpace) {
                // Space requests return the labels nested under metadata.labels, which is why the
                // expand parameter is set above.
                jsonResponse = JsonUtils.getJson(JsonUtils.getString(jsonResponse, "metadata", "labels"));
            }

            // Retrieve the labels to go through
            JSONArray labelList = JsonUtils.getJsonArray(JsonUtils.getString(jsonResponse, "results"));
            // The loop test uses the reported "size" field rather than the length of the results
            // array.
            count = JsonUtils.getInteger(jsonResponse, "size");
            if (labelList == null || labelList.isEmpty()) {
                break;
            }

            for (Object obj : labelList) {
                if (obj instanceof JSONObject) {
                    JSONObject json = (JSONObject) obj;

                    // Get the prefix and make sure it is global
                    String prefix = JsonUtils.getString(json, "prefix");
                    // Only labels with the global prefix are returned, so team labels never appear
                    // in any list built here. They are also never copied or selected by @all.
                    if (!prefix.equals("global")) {
                        continue;
                    }

                    // Add the label and check the pattern
                    String labelName = JsonUtils.getString(json, "name");
                    if (pattern != null && !pattern.matcher(labelName).matches()) {
                        continue;
                    }
                    // Excluded labels are skipped but the loop keeps going, so showMax counts only
                    // labels actually added to the list.
                    if (excludeList == null || !excludeList.contains(labelName)) {
                        list.add(labelName);
                    }
                    // If we get the number of labels to show max then quit the loop
                    if (list.size() >= showMax) {
                        break;
                    }
                }
            }
            // Ends paging once the inner loop stopped on showMax; otherwise another page would be
            // requested.
            if (list.size() >= showMax) {
                break;
            }
        }
        return list;
    }

    public String getRequestForLabels(ContentIdentifier contentIdentifier) {
        String request;
        if (contentIdentifier.representsSpace()) {
            // For a space identifier the remote space must already be set, because it is used
            // without a null check.
            request = contentIdentifier.getRemoteSpace().getRequest();
        } else {
            request = RemoteContent.getRequestForLabel(contentIdentifier.getIdString());
        }
        return request;
    }
}
