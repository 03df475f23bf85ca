package org.ellaria.confluence.cli;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.AbstractRestClient;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;

public class ContentHelper extends ConfluenceHelper {

    public ContentHelper(ConfluenceClient client) {
        super(client);
    }

    /**
     * Run content as list query return in CSV format - for example: 
     * <br> --action content --method filter --filter "type = page" --filter-title ".*" --select-format csv 
     * 
     * @param cql the CQL query string
     * @param max the maximum count of items to retrieve
     * @param pattern a selection filter for titles 
     * @param dateFormat the date output format
     * @param format the output format
     * @return the list of content as CSV
     * @throws ClientException client has encountered a problem
     * @throws RemoteRestException presumably busness logic exception with provided data
     */
    public String getContentList(String cql, int max, Pattern pattern, String dateFormat, int format) throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        StringBuilder builder = new StringBuilder();
        List<RemoteContent> list = getContentList(cql, max, pattern);
        // The header is left out when appending to an existing file, so the output holds only one
        // header.
        if (!client.isExistingFileWithAppend()) {
            builder.append(RemoteContent.getCsvHeader());
            builder.append('\n');
        }
        for (RemoteContent entry : list) {
            entry.addCsv(builder, dateFormat);
        }
        // An empty list still reports "0 items in list" but writes no data, not even a header.
        return client.standardFinish(list.size() + " items in list", list.size() > 0 ? builder.toString() : "", client.getString("encoding"));
    }

    /**
     * Processes a list of content objects as the context for a set of actions. Therefore the command executes
     * a number of actions for each selected object. Example:<br>
     * <code>
     *    <br />content --method execute --cql-filter "id in (123522, 123592, 123639, 123440)" --file actions-quick-loop.mac --continue
     * </code>
     * @param cql to select the set of objects
     * @param max the max count of selected objects
     * @param filterPattern to select only certain objects from filter
     * @return the selection and execution summary
     */
    public String runFromContentList(String cql, int max, Pattern filterPattern) throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException, RemoteException {
        List<RemoteContent> list = getContentList(cql, max, filterPattern);
        String all = "";
        String fileName = client.getString("file");
        // With no file, actionLines holds one empty string. Whether that runs is left to
        // isActionLine, which is told the actions did not come from a file.
        boolean actionsFromFile = !fileName.equals("");
        if (actionsFromFile) {
            all = client.getFileAsString(fileName, client.getString("encoding"));
        } 
        String[] actionLines = all.split("\n");
        boolean quiet = client.getJsapResult().userSpecified("quiet");
        boolean simulate = client.getJsapResult().userSpecified("simulate");
        boolean continueOnError = client.getJsapResult().userSpecified("continue");
        int successCount = 0;
        int failCount = 0;
        for (RemoteContent entry : list) {
            // After a failure the remaining entries are skipped unless continuing on error
            if ((failCount != 0) && !continueOnError) continue;
            // Placeholders are rebound for each entry, so every run of the actions sees the
            // current content.
            client.getReplaceMap().put("space", entry.getSpace());
            client.getReplaceMap().put("title", entry.getTitle());
            client.getReplaceMap().put("id", entry.getId());
            // pageId is set only for entries of type page.
            if (entry.getType().equals("page")) {
                client.getReplaceMap().put("pageId", entry.getId());
            }
            // A failure does not stop the remaining lines for the current entry; only later
            // entries are skipped.
            for (String line :  actionLines) {
                line = client.findReplace(line.trim());
                if (client.isActionLine(line, quiet, !actionsFromFile)) {
                    line = client.updateLineWithCommon(line);
                    // Replacing again after updateLineWithCommon also resolves placeholders
                    // introduced by the common update.
                    if (client.doSingleRunLine(client.findReplace(line), quiet, simulate)) {
                        successCount++;
                    } else {
                        failCount++;
                    }
                }
            }
        }
        // For example, 3 successes and 1 failure give "1 actions failed, 3 actions were successful
        // ". With 0 successes and 2 failures the result is just "2 actions failed ".
        String success$ = (successCount == 0) && (failCount != 0) ? "" : successCount + " actions were successful ";
        if (failCount > 0) {
            throw new CliClient.ClientException(failCount + " actions failed" + ((successCount > 0) ? ", " : " ") + success$);
        }
        return (quiet ? "" : "\n") + "Run completed successfully. " + success$;
    }

    /**
     * Returns a list of Confluence content based on a CQL query.
     *
     * @param cql the CQL query to select content
     * @param max the maximum number of entries returned in the list
     * @param titleFilterPattern a title pattern that entries must match to be kept in the list 
     * @return a list of remote content
     * @throws ClientException client has encountered a problem
     * @throws RemoteRestException presumably busness logic exception with provided data
     */
    protected List<RemoteContent> getContentList(String cql, int max, Pattern titleFilterPattern) throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        List<RemoteContent> list = new ArrayList<>();
        String request = client.getRestClient().getStandardRequest(RemoteContent.getRequestForSearch());
        // Pages are at most 25 entries. A max below that is used directly as the limit, e.g. max
        // 10 requests 10 per call.
        int chunkSize = max < 25 ? max : 25;
        int chunk = chunkSize;
        Map<String, String> parameters = new HashMap<>();
        parameters.put("cql", cql);
        parameters.put("limit", Integer.toString(chunkSize));
        parameters.put("expand", "space,history,version");
        int start = 0;
        // Request further chunks as long as the last one was full
        while (chunk == chunkSize) {
            parameters.put("start", Integer.toString(start));
            client.getRestClient().restRequest(AbstractRestClient.RequestType.GET, AbstractRestClient.RequestContentType.JSON, request, parameters, "");
            JSONObject json = client.getRestClient().getResponseJson();
            List<JSONObject> array = CliUtils.getJsonArray(CliUtils.getString(json, "results"));
            // The server's reported size decides whether another chunk is fetched; a short chunk
            // ends the loop.
            chunk = CliUtils.getInteger(json, "size");
            if ((array == null) || array.isEmpty()) {
                break;
            }
            for (Object obj : array) {
                JSONObject jsonContent = (JSONObject) obj;
                if (jsonContent != null) {
                    RemoteContent content = new RemoteContent(jsonContent);
                    // Entries filtered out by title do not count toward max, so more chunks may be
                    // fetched to fill the list.
                    if ((titleFilterPattern == null) || titleFilterPattern.matcher(content.getTitle()).matches()) {
                        list.add(content);
                        // This break only leaves the for loop; the check below ends the while
                        // loop.
                        if (list.size() >= max) {
                            break;
                        }
                    }
                }
            }
            if (list.size() >= max) {
                break;
            }                        
            // start advances by the full chunk size regardless of how many entries were kept, e.g.
            // max 60 requests starts 0, 25 and 50.
            start = start + chunkSize;
        }
        return list;
    }


}
