/*
 * Exports Confluence pages, spaces and whole sites to local files, starts a restore from a
 * server-side export file, and writes a text script of CLI actions that would recreate a space,
 * its permissions, participants, users and groups. Page and space exports call server web actions
 * through a pseudo request helper or an RPC helper. The download URL comes either from the
 * response URL itself or from a long-running task id found in the returned HTML, whose task is
 * awaited through the system helper before an href is pulled from its message. Cloud site export
 * posts a backup request and then polls progress every 15 seconds until a file name appears.
 * exportData has its per-type methods append sections to one shared StringBuilder.
 */
package org.ellaria.confluence.cli.helpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.ParameterClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper.RequestContentType;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper.RequestType;
import org.ellaria.confluence.cli.ConfluenceClient;
import org.ellaria.confluence.cli.objects.ContentIdentifier;
import org.ellaria.confluence.cli.objects.RemoteComment;
import org.ellaria.confluence.cli.objects.RemoteLongTask;
import org.ellaria.confluence.cli.objects.RemotePage;
import org.ellaria.confluence.cli.objects.RemotePageHistory;
import org.ellaria.confluence.cli.objects.RemoteSpace;
import org.ellaria.confluence.cli.objects.RemoteUser;
import org.ellaria.confluence.cli.objects.SpacePermissions;
import org.ellaria.confluence.cli.requesthelpers.PseudoRequestHelper;
import org.ellaria.confluence.cli.requesthelpers.RpcRequestHelper;

/** Helper class for export operations related to Confluence servers. */
public class ExportHelper extends ConfluenceHelper {

    /** Regular expression pattern used to match on an attribute in an HTML page. */
    protected String LONG_RUNNING_TASK_REGEX = "name=\"ajs-taskId\"[^>]*content=\"([^\"]*)\">";

    /**
     * Alternative regular expression pattern used to match on the poll URI attribute in an HTML page.
     */
    protected String LONG_RUNNING_TASK_POLL_URI_REGEX = "name=\"ajs-pollURI\"[^>]* content=\"([^\"]*)\">";

    /**
     * @param client Main client-type from which we get parameters and perform function calls.
     */
    public ExportHelper(ConfluenceClient client) {
        super(client);
    }

    /**
     * Export a page into a PDF file.
     *
     * @param page The page object to export.
     * @param outFile The file or directory into which to save the data.
     * @param doDescendents Also export all descendent pages.
     * @param doChildren Also export the child pages.
     * @return Message describing the operation result.
     */
    public String exportPage(RemotePage page, File outFile, boolean doDescendents, boolean doChildren)
            throws ClientException, RemoteRestException {

        // Stays null for a single-page export, and that null later selects the plain
        // single-message return.
        List<RemotePage> childList = null;

        if (doDescendents || doChildren) {
            // Every exported PDF is named from its own page title, so a multi-page export needs a
            // directory to hold them.
            if (!outFile.isDirectory()) {
                throw new ClientException("File must be a directory when requesting multiple page export.");
            }

            // Starts from an empty list and collects either direct children only or all
            // descendants, depending on doDescendents.
            childList = client.getPageHelper().appendDescendentList(new ArrayList<RemotePage>(), page.getId(), doDescendents, 0);
        }

        // The parent page is exported first, with 403 retry enabled, but its message is held back
        // and printed after all the child messages.
        String pageMessage = exportPage(page, outFile, true);

        if (childList != null) {
            for (RemotePage childPage : childList) {
                client.getOut().println(exportPage(childPage, outFile, true));
            }

            client.getOut().println(pageMessage);

            // The count includes the parent page, so three children give "4 pages exported."
            return Integer.toString(childList.size() + 1) + " pages exported.";
        }

        return pageMessage;
    }

    /**
     * Export a page into a PDF file.
     *
     * @param page The page object to export.
     * @param inFile The file object into which to save the data.
     * @param doRetryOn403 Set to true only on the first call. A download failing with 403 is then retried once; if it
     *        fails again with 403 the whole export is redone once without further retries.
     * @return Message describing the operation result.
     */
    public String exportPage(RemotePage page, File inFile, boolean doRetryOn403) throws ClientException, RemoteRestException {

        // Only the page id is sent; the server action builds the PDF and redirects to its download
        // location.
        Map<String, String> params = new HashMap<String, String>();
        params.put("pageId", Long.toString(page.getId()));

        PseudoRequestHelper pseudoHelper = client.getClientForTarget().getPseudoRequestHelper();
        try {
            pseudoHelper.setParameters(params);
            pseudoHelper.makeRequest("/spaces/flyingpdf/pdfpageexport.action");
        }
        // A 403 response that still ended at a temporary download URL is not fatal.
        catch (RemoteRestException re) {
            // Other errors are rethrown. A 403 whose final URL is still a /download/temp location
            // is let through, because that URL already points at the generated PDF.
            if (pseudoHelper.getResponseCode() != 403
                    || !pseudoHelper.getResponseUrl().toString().contains("/download/temp")) {
                throw re;
            }
        }

        // URL to the exported PDF file.
        String pdfUrl = pseudoHelper.getResponseUrl().toString();

        // Response URL kept for the error message.
        String htmlText = null;

        // No temp download URL means the export ran as a long-running task. The response URL is
        // kept only for the error text, and pdfUrl is reset so that only a link found in the task
        // message can fill it.
        if (!pdfUrl.contains("/download/temp")) {
            htmlText = pdfUrl;
            pdfUrl = null;

            String returnData = pseudoHelper.getResponseData();
            String longTaskId = getLongRunningTaskId(returnData);
            if (StringUtils.isNotBlank(longTaskId)) {
                try {
                    RemoteLongTask longTask = client.getSystemHelper().waitForTask(longTaskId);

                    // The first href in the task message is taken, and every "/wiki" is removed
                    // before it is joined to the server base; "/wiki/download/temp/p.pdf" becomes
                    // server plus "/download/temp/p.pdf".
                    String regExpression = "href=\"([^\"]*)\"";
                    Pattern pattern = Pattern.compile(regExpression);
                    Matcher m = pattern.matcher(longTask.getMessage());
                    if (m.find()) {
                        pdfUrl = CliUtils.concatenateUrlSegments(client.getServer(),
                                m.group(1).replace("/wiki", ""));
                    }
                }
                catch (RemoteRestException re) {
                    // A failed task wait is only reported in debug mode; pdfUrl stays blank and
                    // the check below turns that into a ClientException.
                    if (client.getDebug()) {
                        client.getOut().println("Unexpected exception getting task: " + re.toString());
                    }
                }
            }

            if (StringUtils.isBlank(pdfUrl)) {
                if (client.isCloud()) {
                    throw new ClientException("Trouble finding download link. Use --verbose for detail information.");
                }
                else {
                    throw new ClientException("An unknown error occurred trying to export page."
                            + " Request did not result in a temporary download file as expected. URL: " + htmlText);
                }
            }
        }
        else {
            // Cuts off a ";" parameter or, when there is none, a query string.
            // ".../temp/p.pdf?x=1" becomes ".../temp/p.pdf". A separator at index 0 is not cut.
            int offset = pdfUrl.indexOf(";");
            if (offset < 0) {
                offset = pdfUrl.indexOf("?");
            }
            if (offset > 0) {
                pdfUrl = pdfUrl.substring(0, offset);
            }
        }

        // The saved file is named from the page title plus ".pdf".
        String fileName = page.getTitle();
        // Double quotes are not allowed in Windows file names.
        if (CliUtils.isWindows()) {
            fileName = fileName.replace("\"", "'");
        }

        File outFile;
        try {
            outFile = CliUtils.copyUrlToFile(client, pdfUrl, inFile, fileName + ".pdf", "");
        }
        catch (ClientException ce) {
            // Only a 403 on a call made with doRetryOn403 set is retried; any other failure
            // propagates at once.
            if (!doRetryOn403 || !ce.getMessage().contains("403")) {
                throw ce;
            }

            if (client.getVerbose()) {
                client.getOut().println("Permission exception trying to retrieve url data."
                        + " Attempt a retry. Exception: " + ce.getMessage());
            }

            // Try one more time to see if this will be successful.
            try {
                outFile = CliUtils.copyUrlToFile(client, pdfUrl, inFile, fileName + ".pdf", "");
            }
            catch (ClientException ce2) {
                // The redo passes false, so one export can make at most two export requests and
                // three download attempts before the error propagates.
                if (ce2.getMessage().contains("403")) {
                    // Redo the whole export once, without further retries.
                    return exportPage(page, inFile, false);
                }
                else {
                    throw ce2;
                }
            }
        }

        return "Page exported to " + outFile.getAbsolutePath();
    }

    /**
     * Export the full contents of a space.
     *
     * @param spaceKey The space to export.
     * @param inExportType XML, HTML or PDF; defaults to XML.
     * @param outFile The file to save the data.
     */
    public String exportSpace(String spaceKey, String inExportType, File outFile)
            throws RemoteRestException, ClientException {

        String exportType;
        // A blank type defaults to XML, and upper-casing lets "pdf" or "Pdf" pass the check below.
        if (StringUtils.isBlank(inExportType)) {
            exportType = "XML";
        }
        else {
            exportType = inExportType.toUpperCase();
        }

        if (!exportType.equals("XML")
                && !exportType.equals("HTML")
                && !exportType.equals("PDF")) {
            throw new ClientException("Invalid export type " + CliUtils.quoteString(exportType) + ". Valid types are XML, HTML, PDF.");
        }

        // PDF takes its own server endpoint and is downloaded with no character encoding.
        boolean doPDF = exportType.equalsIgnoreCase("pdf");

        String exportUrl;
        // The cloud test comes first, so on cloud every type, PDF included, goes through
        // exportSpaceCloud.
        if (client.isCloud()) {
            exportUrl = exportSpaceCloud(spaceKey, exportType);
        }
        // Special case where this is a PDF.
        else if (doPDF) {
            exportUrl = client.getRpcRequestHelper().exportSpaceServerPdf(spaceKey);
        }
        else {
            exportUrl = exportSpaceServer(spaceKey, exportType);
        }

        // PDF data is binary, so it gets an empty encoding; XML and HTML use the encoding option.
        String encoding = doPDF ? "" : client.getString("encoding");

        File copyOutFile = CliUtils.copyUrlToFile(client, exportUrl, outFile, null, encoding);
        return "Space exported with url " + exportUrl + " and copied to file " + copyOutFile.getPath() + ".";
    }

    /**
     * Returns the server's download URL for a space export. Non-PDF types are requested with the
     * third argument true first. If the server rejects that because of restricted pages, the
     * request is repeated with false and the user is told that some pages were left out.
     */
    public String exportSpaceServer(String spaceKey, String exportType)
            throws ClientException, RemoteRestException {

        String exportUrl;

        boolean doPDF = exportType.equalsIgnoreCase("pdf");

        // Special case where this is a PDF.
        if (doPDF) {
            exportUrl = client.getRpcRequestHelper().exportSpaceServerPdf(spaceKey);
        }
        else {
            try {
                exportUrl = client.getRpcRequestHelper().exportSpace(spaceKey, "TYPE_" + exportType, true);
            }
            catch (RemoteRestException re) {
                // Only errors whose text mentions "restricted pages" trigger the second attempt;
                // all others propagate.
                if (!re.toString().contains("restricted pages")) {
                    throw re;
                }

                exportUrl = client.getRpcRequestHelper().exportSpace(spaceKey, "TYPE_" + exportType, false);
                client.getOut().println("Some restricted pages were not included in this export because"
                        + " user did not have enough permission.");
            }
        }

        // The URL does not seem to maintain the spaces so replace by hand.
        exportUrl = exportUrl.replace('\\', '/').replace(" ", "%20");
        // An exception class name inside the returned text shows the server sent an error
        // description instead of a URL.
        if (exportUrl.contains("ImportExportException")) {
            throw new ClientException("Server returned incorrect URL data: " + exportUrl);
        }

        return exportUrl;
    }

    /**
     * Posts a form to a space export web action, finds the long-running task id in the returned
     * HTML, waits for that task and builds the download URL from the first href in its message.
     */
    public String exportSpaceCloud(String spaceKey, String exportType)
            throws ClientException, RemoteRestException {

        Map<String, String> params = new HashMap<String, String>();
        String urlString;
        // The PDF action takes only the space key. The other types also send export type, comment
        // and content options.
        if (exportType.equalsIgnoreCase("pdf")) {
            urlString = "/spaces/flyingpdf/doflyingpdf.action?key=" + spaceKey;
        }
        else {
            urlString = "/spaces/doexportspace.action?key=" + spaceKey;
            params.put("exportType", "TYPE_" + exportType);
            params.put("includeComments", "true");
            // exportSpace passes the type upper-cased, so "XML" exports all content and "HTML"
            // only visible content.
            params.put("contentOption", exportType.equals("XML") ? "all" : "visibleOnly");
            params.put("synchronous", "false");
        }
        params.put("confirm", "Export");

        // A new helper is built here, so the POST and form settings below apply to this request
        // alone.
        PseudoRequestHelper pseudoHelper = new PseudoRequestHelper(client);
        pseudoHelper.setRequestType(RequestType.POST);
        pseudoHelper.setContentType(RequestContentType.FORM_URL_ENCODED);
        pseudoHelper.setParameters(params);
        pseudoHelper.makeRequest(urlString);

        String retVal = "";
        String taskMessage = "";

        String returnData = pseudoHelper.getResponseData();
        String longTaskId = getLongRunningTaskId(returnData);
        if (StringUtils.isNotBlank(longTaskId)) {
            try {
                // The task message is kept so it can be quoted in the error text below.
                RemoteLongTask longTask = client.getSystemHelper().waitForTask(longTaskId);
                taskMessage = longTask.getMessage();

                String regExpression = "href=\"([^\"]*)\"";
                Pattern pattern = Pattern.compile(regExpression);
                Matcher m = pattern.matcher(longTask.getMessage());
                if (m.find()) {
                    retVal = CliUtils.concatenateUrlSegments(client.getServer(),
                            m.group(1).replace("/wiki", ""));
                }
            }
            catch (RemoteRestException re) {
                // A failed task wait is reported only in debug mode; retVal stays blank and the
                // check below throws.
                if (client.getDebug()) {
                    client.getOut().println("Unexpected exception getting task: " + re.toString());
                }
            }
        }

        // A blank result covers three cases: no task id, a failed wait, or no href in the task
        // message.
        if (StringUtils.isBlank(retVal)) {
            if (client.isCloud()) {
                throw new ClientException("Trouble finding download link. Use --verbose for detail information.");
            }
            else {
                throw new ClientException("An unknown error occurred trying to export space."
                        + " Request did not result in a temporary download file as expected."
                        + " Task information: " + taskMessage);
            }
        }

        return retVal;
    }

    /**
     * Export the entire Confluence site.
     *
     * @param outfile File to save the export to.
     * @param downloadAllAttachments Include attachment data.
     */
    public String exportSite(String outfile, boolean downloadAllAttachments)
            throws RemoteRestException, ClientException {

        // Cloud and server sites use completely different backup mechanisms, so the choice is made
        // once here.
        return client.isCloud() ? exportSiteCloud(outfile, downloadAllAttachments)
                : exportSiteServer(outfile, downloadAllAttachments);
    }

    public String exportSiteServer(String outfile, boolean downloadAllAttachments)
            throws ClientException, RemoteRestException {

        // The start time is taken before the RPC call, so the reported time includes the
        // server-side export.
        long startTime = System.currentTimeMillis();
        String urlString = client.getRpcRequestHelper().exportSite(downloadAllAttachments);

        if (client.getVerbose()) {
            client.getOut().println("urlString: " + urlString);
        }

        // A message or warning may come back instead of a URL. Such text contains spaces while a real URL does not.
        if (urlString.contains(" ")) {
            // A reply containing spaces is a message, not a URL. Text mentioning "not export" is a
            // failure and is thrown. Any other message is printed with a notice and returned in
            // place of a download.
            if (urlString.contains("not export")) {
                throw new ClientException("Error reported from remote server: " + urlString);
            }
            client.getOut().println("Export could not be downloaded due to https://jira.atlassian.com/browse/CONF-24363");
            return urlString;
        }
        // The server may return \ instead of /, so correct this.
        urlString = urlString.replace('\\', '/');

        // The site export is saved to the given path using the encoding option.
        File outFile = CliUtils.copyUrlToFile(client, urlString, new File(outfile), null, client.getString("encoding"));

        // Whole minutes by integer division: 150,000 ms reports 2 minutes, and anything under a
        // minute reports 0.
        long endTime = System.currentTimeMillis();
        // Report time elapsed in minutes.
        String elapsed = " with elapsed time: " + ((endTime - startTime) / 60000) + " minutes";

        return "Site exported with url: " + urlString + " to file: " + outFile.getPath() + elapsed;
    }

    protected String exportSiteCloud(String inFile, boolean downloadAllAttachments)
            throws ClientException, RemoteRestException {

        // With --exportForServer the backup is requested with exportToCloud set to "false".
        boolean exportForServer = client.hasOption("exportForServer");

        JSONObject postJSON = new JSONObject();
        // Both flags are sent as the strings "true" and "false", not as JSON booleans.
        postJSON.put("cbAttachments", downloadAllAttachments ? "true" : "false");
        postJSON.put("exportToCloud", exportForServer ? "false" : "true");

        // The client's shared helper is used for both the POST and the polling, so its request
        // type and post data are reset before polling starts.
        PseudoRequestHelper pseudoHelper = client.getPseudoRequestHelper();

        try {
            pseudoHelper.setRequestType(RequestType.POST);
            pseudoHelper.setContentType(RequestContentType.JSON);
            pseudoHelper.setPostData(postJSON);

            pseudoHelper.makeRequest("/rest/obm/1.0/runbackup");
        }
        catch (RemoteRestException re) {
            // A response body, when present, replaces the original exception so the server's own
            // explanation reaches the user.
            if (StringUtils.isNotBlank(pseudoHelper.getResponseData())) {
                throw new RemoteRestException(pseudoHelper.getResponseData());
            }

            throw re;
        }

        // Progress polling.
        boolean inProgress = false;
        // Polls every 15 s for up to 24 h: 86,400,000 / 15,000 gives 5760 loops.
        int sleepTime = 1000 * 15;
        int maxWaitTime = 1000 * 60 * 60 * 24;
        int maxLoopCount = maxWaitTime / sleepTime;
        int loopCount = 0;

        String retVal = "Backup failed. Reason unknown. Use --debug to help determine the cause.";

        pseudoHelper.setRequestType(RequestType.GET);
        // Clears the backup POST body so the progress GET requests carry no data.
        pseudoHelper.setPostData((String) null); // casting is here to eliminate an ambiguity error

        // The loop ends only when a response carries a fileName. Until then it continues, stopping
        // early only on an error status or a timeout.
        while (!inProgress) {
            pseudoHelper.makeRequest("/rest/obm/1.0/getprogress");

            // The response may not be available as a JSON object.
            JSONObject responseJSON = pseudoHelper.getResponseJsonOrNull();
            // A response that is not JSON still counts against the same timeout before the next
            // poll.
            if (responseJSON != null) {
                if (client.getVerbose()) {
                    client.getOut().println("response: " + responseJSON);
                }

                String fileName = JsonUtils.getString(responseJSON, "fileName");
                if (StringUtils.isNotBlank(fileName)) {
                    client.getOut().println(getStatusMessage(responseJSON));

                    // Any trailing slash is removed from the server address, so exactly one slash
                    // joins it to "/download/" and the file name.
                    String downloadUrl = StringUtils.removeEnd(client.getServer(), "/") + "/download/"
                            + JsonUtils.getString(responseJSON, "fileName");
                    retVal = "Site export " + (downloadAllAttachments ? "with attachments " : "")
                            + "available for a limited time from the Backup Manager screen"
                            + " or from this url: " + downloadUrl + ".";
                    // With no target path the result is the download URL message. With one, that
                    // message is printed, the file is copied and the result is replaced by the
                    // copy location.
                    if (StringUtils.isNotBlank(inFile)) {
                        client.getOut().println(retVal);

                        File inputFile = new File(inFile);
                        File outputFile = CliUtils.copyUrlToFile(client, downloadUrl, inputFile, fileName, "");
                        retVal = "Site export copied to file " + CliUtils.quoteString(outputFile.getPath()) + ".";
                    }

                    inProgress = true;
                }

                // Not finished yet: fail on a reported error, otherwise wait and poll again.
                if (!inProgress) {
                    String currentStatus = JsonUtils.getString(responseJSON, "currentStatus");
                    // Any status containing "error" or "Error" ends the export with an exception;
                    // with attachments requested, the message suggests trying without them.
                    if (currentStatus != null && (currentStatus.contains("error") || currentStatus.contains("Error"))) {
                        throw new ClientException("Server reported an error: " + currentStatus
                                + ". " + (downloadAllAttachments ? "Try without exporting attachment data." : ""));
                    }

                    String statusDescription = JsonUtils.getString(responseJSON, "status");
                    if (StringUtils.isNotBlank(statusDescription)) {
                        client.getOut().println(statusDescription);
                    }

                    // The counter runs from 0 and the test happens before incrementing, so 5761
                    // sleeps are allowed and the next check throws.
                    if (loopCount++ > maxLoopCount) {
                        throw new ClientException("Timeout waiting for export to complete.");
                    }

                    // The percentage and status are printed on every poll that does not finish the
                    // export.
                    client.getOut().println(getStatusMessage(responseJSON));

                    CliUtils.sleep(sleepTime);
                }
            }
            else {
                if (loopCount++ > maxLoopCount) {
                    throw new ClientException("Timeout waiting for export to complete.");
                }

                CliUtils.sleep(sleepTime);
            }
        }

        return retVal;
    }

    /**
     * Joins two progress fields into one line; a percentage "45" and status "Archiving" give "45.
     * Status: Archiving".
     */
    protected String getStatusMessage(JSONObject responseJSON) {
        String percentage = JsonUtils.getString(responseJSON, "alternativePercentage");
        String statusText = JsonUtils.getString(responseJSON, "currentStatus");
        return percentage + ". Status: " + statusText;
    }

    /**
     * Asks the server to restore from a file name already on the server's file system, in webSudo
     * mode, then waits for the resulting long-running task unless --noWait is set.
     */
    public String restoreExport(String inFileName, boolean doDeferIndexing)
            throws ClientException, RemoteRestException {

        Map<String, String> params = new HashMap<String, String>();
        params.put("localFileName", inFileName);

        // Indexing is requested only when it is not deferred; otherwise the parameter is left out
        // entirely.
        if (!doDeferIndexing) {
            params.put("buildIndex", "true");
        }

        // Enter webSudo mode before calling the admin action.
        client.getAuthenticationHelper().webSudoLogin(true);

        PseudoRequestHelper pseudoHelper = client.getClientForTarget().getPseudoRequestHelper();
        pseudoHelper.setContentType(RequestContentType.URL_ENCODED);
        pseudoHelper.setParameters(params);
        pseudoHelper.makeRequest("/admin/restore-local-file.action");

        String responseData = pseudoHelper.getResponseData();
        // This default is returned when there is no task id, when --noWait is set, or when waiting
        // for the task fails.
        String retVal = "Restore has been started. Check your server logs for error feedback as we were not able to"
                + " get task status.";
        String longRunTaskId = getLongRunningTaskId(responseData);
        // With --noWait the wait is skipped even when a task id is found, and the raw response is
        // printed in debug mode.
        if (StringUtils.isNotBlank(longRunTaskId) && !client.hasOption("noWait")) {
            try {
                client.getSystemHelper().waitForTask(longRunTaskId);
                retVal = "Restore completed.";
            }
            catch (RemoteRestException re) {
                if (client.getDebug()) {
                    client.getOut().println("Unexpected exception getting task progress: " + re.toString());
                }
            }
        }
        else {
            if (client.getDebug()) {
                client.getOut().println("response: " + responseData);
            }
        }

        return retVal;
    }

    /** Export a bundle of information from Confluence. */
    public String exportData()
            throws ClientException, RemoteRestException {

        Set<String> exportTypeSet = new HashSet<String>();
        // Splits on commas and trims each piece; "space, users,," yields "space" and "users" once
        // the empty piece is removed. Entries collapse only when their trimmed text matches
        // exactly.
        String[] sarray = client.getString("exportType").split(",");
        for (String piece : sarray) {
            exportTypeSet.add(piece.trim());
        }
        exportTypeSet.remove("");

        // Default to space data when no export type is given.
        if (exportTypeSet.size() == 0) {
            exportTypeSet.add("SPACE");
        }

        StringBuilder sb = new StringBuilder();
        sb.append("# Produced by Confluence CLI exportData on ")
                .append(client.getDateFormatHelper().getCalendarAsString(Calendar.getInstance()));
        sb.append('\n');

        // A HashSet has no defined order, so sections may not appear in the order the types were
        // given.
        for (String exportType : exportTypeSet) {
            if (exportType.equalsIgnoreCase("SPACE")) {
                exportSpaceData(sb);
            }
            else if (exportType.equalsIgnoreCase("PARTICIPANTS")) {
                exportParticipantData(sb);
            }
            else if (exportType.equalsIgnoreCase("USERS")) {
                exportUserData(sb);
            }
            else if (exportType.equalsIgnoreCase("GROUPS")) {
                exportGroupData(sb);
            }
            else {
                // An unknown type throws, even if sections for earlier types were already
                // appended.
                throw new ParameterClientException(exportType + " is not supported as an export type for export data.");
            }
        }

        return client.standardFinishNew("Data exported", sb);
    }

    /**
     * Appends one addSpace line for the space named by --space, then one addPermissions line for
     * each user or group that holds at least one granted permission.
     */
    public void exportSpaceData(StringBuilder sb)
            throws ClientException, RemoteRestException {

        String spaceKey = client.getRequiredString("space");
        RemoteSpace space = client.getSpaceHelper().getRemoteSpace(spaceKey);

        // Ensure canonical space key.
        spaceKey = space.getKey();

        // This " --space KEY" fragment, built from the canonical key, is reused on every line for
        // this space.
        String spaceName = " --space " + spaceKey;

        sb.append('\n');
        sb.append("# Add space");
        sb.append('\n');
        sb.append("-a addSpace").append(spaceName);
        sb.append(" --name ").append(CliUtils.doubleQuoteString(space.getName()));
        sb.append(" --description ").append(CliUtils.doubleQuoteString(space.getDescription()));
        sb.append('\n');

        List<SpacePermissions> permList = client.getPermissionHelper().getSpacePermissionList(spaceKey);
        // The permissions header is written once, just before the first permissions line, and not
        // at all when no entry grants anything.
        boolean doHeader = true;

        for (SpacePermissions spacePermissions : permList) {

            StringBuilder permissionList = new StringBuilder();
            boolean containsTrue = false;
            String sep = "";
            for (Map.Entry<SpacePermissions.Entry, Boolean> perm : spacePermissions.getPermissions().entrySet()) {
                // Null keys and false values are skipped; entries A=true, B=false, C=true produce
                // "A,C", which is upper-cased when written.
                if (perm.getKey() != null && perm.getValue()) {
                    permissionList.append(sep).append(perm.getKey());
                    sep = ",";

                    containsTrue = true;
                }
            }

            if (containsTrue) {
                if (doHeader) {
                    sb.append('\n');
                    sb.append("# Space permissions");
                    sb.append('\n');

                    doHeader = false;
                }

                sb.append("-a addPermissions").append(spaceName);
                // Group entries get --group and all others get --userId.
                sb.append(" --").append(spacePermissions.getType().equals(SpacePermissions.Type.GROUP) ? "group" : "userId")
                        .append(' ').append(CliUtils.doubleQuoteString(spacePermissions.getId()));
                sb.append(" --permissions ").append(permissionList.toString().toUpperCase());
                if (client.hasOption("includeContinue")) {
                    sb.append(" --continue");
                }
                sb.append('\n');
            }
        }
    }

    /**
     * Gathers every creator and modifier of the space's pages, every page history modifier, and
     * every comment creator and modifier into a set, so each user is written once.
     */
    protected void exportParticipantData(StringBuilder sb)
            throws ClientException, RemoteRestException {

        Set<String> userFoundSet = new HashSet<String>();

        RpcRequestHelper rpcHelper = client.getRpcRequestHelper();

        // Fetches every page of the space named by --space, with no upper limit on count.
        List<RemotePage> pages = client.getPageHelper().getSortedPageList(
                null,
                new ContentIdentifier(client.getRequiredString("space"), null),
                null, 1, Integer.MAX_VALUE, null, null);

        for (RemotePage page : pages) {
            userFoundSet.add(page.getCreatorAsString());
            userFoundSet.add(page.getModifierAsString());

            List<RemotePageHistory> historyList = rpcHelper.getPageHistoryList(page);
            for (RemotePageHistory history : historyList) {
                userFoundSet.add(history.getModifier());
            }

            List<RemoteComment> commentList = client.getCommentHelper().getCommentList(
                    page, Integer.MAX_VALUE, null);
            for (RemoteComment comment : commentList) {
                userFoundSet.add(comment.getCreatorAsString());
                userFoundSet.add(comment.getModifierAsString());
            }
        }

        // A set holding only blank ids still writes the header, because blank ids are dropped
        // later in appendCreateUser.
        if (userFoundSet.size() > 0) {
            sb.append('\n');
            sb.append("# Participants").append('\n');

            for (String userId : userFoundSet) {
                appendCreateUser(userId, sb);
            }
        }
    }

    protected void exportUserData(StringBuilder sb)
            throws ClientException, RemoteRestException {

        String groupName = client.getStringOrNull("group");

        // The --group filter is optional, and without --limit every user is listed.
        List<RemoteUser> userList = client.getUserHelper().getUserListInternal(false,
                groupName, client.getInteger("limit", Integer.MAX_VALUE), client.getRegexPattern(), true);

        sb.append('\n');
        sb.append("# Users").append('\n');

        for (RemoteUser user : userList) {
            appendCreateUser(user, sb);
            sb.append('\n');
        }
    }

    /**
     * Blank ids write nothing. An id that cannot be looked up becomes a comment line, so the
     * script still documents it.
     */
    protected void appendCreateUser(String userId, StringBuilder sb) throws ClientException, RemoteRestException {
        if (StringUtils.isNotBlank(userId)) {
            RemoteUser user = client.getUserHelper().getUserInternal(userId, false, false);
            if (user == null) {
                sb.append("# " + userId + " not defined.").append('\n');
            }
            else {
                appendCreateUser(user, sb);
                sb.append('\n');
            }
        }
    }

    /**
     * Writes one addUser line without a newline, which the caller adds. The email option is
     * present only when the user has an email.
     */
    protected void appendCreateUser(RemoteUser user, StringBuilder sb) throws ClientException, RemoteRestException {

        sb.append("-a addUser");
        sb.append(" --userId ").append(CliUtils.doubleQuoteString(user.getName()));
        sb.append(" --userFullName ").append(CliUtils.doubleQuoteString(user.getDisplayName()));
        String email = user.getEmail();
        if (StringUtils.isNotBlank(email)) {
            sb.append(" --userEmail ").append(CliUtils.doubleQuoteString(email));
        }

        // With --includeGroups, the user's groups go into one quoted, separated --group value
        // together with --autoGroup.
        if (client.hasOption("includeGroups")) {
            List<String> groupList = client.getUserHelper().getGroupListInternal(user, Integer.MAX_VALUE, null);
            if (groupList.size() > 0) {
                sb.append(" --group ").append(CliUtils.doubleQuoteString(CliUtils.listToSeparatedString(groupList)));
                sb.append(" --autoGroup");
            }
        }

        if (client.hasOption("includeContinue")) {
            sb.append(" --continue");
        }
    }

    protected void exportGroupData(StringBuilder sb)
            throws ClientException, RemoteRestException {

        // Checks whether the user explicitly gave --preserveCase, and then carries that flag on
        // every addGroup line.
        boolean preserveCase = client.getJsapResult().userSpecified("preserveCase");

        List<String> groupList = client.getUserHelper().getGroupListInternal(null, Integer.MAX_VALUE, null);

        sb.append('\n');
        sb.append("# Groups").append('\n');

        for (String group : groupList) {
            appendCreateGroup(group, preserveCase, sb);
            sb.append('\n');
        }
    }

    protected void appendCreateGroup(String group, boolean preserveCase, StringBuilder sb)
            throws ClientException, RemoteRestException {

        // A blank group writes nothing, but exportGroupData still appends a newline, which leaves
        // an empty line.
        if (StringUtils.isNotBlank(group)) {
            sb.append("-a addGroup");
            sb.append(" --group ").append(CliUtils.doubleQuoteString(group));
            if (preserveCase) {
                sb.append(" --preserveCase");
            }

            if (client.hasOption("includeContinue")) {
                sb.append(" --continue");
            }
        }
    }

    /**
     * Parse out the task id from the requested data. May return null.
     */
    protected String getLongRunningTaskId(String data) {

        // Tries the taskId attribute first and falls back to the pollURI attribute, returning the
        // first capture group. Input containing name="ajs-taskId" content="123"> yields "123". The
        // result is null when neither pattern matches.
        String retVal = null;

        Pattern pattern = Pattern.compile(LONG_RUNNING_TASK_REGEX);
        Matcher m = pattern.matcher(data);
        if (m.find()) {
            retVal = m.group(1);
        }
        else {
            pattern = Pattern.compile(LONG_RUNNING_TASK_POLL_URI_REGEX);
            m = pattern.matcher(data);
            if (m.find()) {
                retVal = m.group(1);
            }
        }

        if (client.getVerbose()) {
            client.getOut().println("Long running task: " + retVal);
        }

        return retVal;
    }
}
