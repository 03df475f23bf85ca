/*
 * Issues HTML page requests against Confluence screens, triggers a web sudo login before admin
 * pages, optionally captures raw response bytes and scrapes error text out of returned HTML. A
 * caller sets needBytes and byteSize before a request to get the body through getResponseBytes
 * instead of responseData. renderRequest builds the request from client options and an optional
 * page identity. requestExitPoint checks restore-local-file responses and throws a
 * RemoteRestException when the import did not start.
 */
package org.ellaria.confluence.cli.requesthelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.confluence.cli.ConfluenceClient;
import org.ellaria.confluence.cli.objects.ContentIdentifier;

public class PseudoRequestHelper extends DefaultRequestHelper {

    protected final ConfluenceClient client;
    protected byte[] responseBytes;
    /**
     * Passed to streamToByteArray when bytes are read, and only used while needBytes is set.
     */
    public int byteSize = 0;
    /**
     * One-shot switch: when true, the next response is read as bytes, and setResponseData resets
     * it to false whether or not the read succeeds.
     */
    public boolean needBytes = false;

    public PseudoRequestHelper(ConfluenceClient client) {
        super(client, "");
        this.client = client;
        setContentType(RequestContentType.HTML);
    }

    public String getErrorKey() {
        return "errMsg";
    }

    @Override
    public void makeUrlRequest(String request) throws CliClient.ClientException, CliClient.RemoteRestException {
        // Web sudo is skipped for cloud addresses, when there is no authentication helper, or once
        // it is already done.
        if (!client.isCloudAddress()) {
            if (client.getAuthenticationHelper() != null && !client.getAuthenticationHelper().isWebSudoDone()) {
                // The web sudo request itself is excluded, so the login's own request is not
                // intercepted again.
                if (!request.contains(client.getAuthenticationHelper().getWebSudoRequest())) {
                    // Admin paths match on "/admin/", "/admin?" or a trailing "/admin". For
                    // example, "/admin/viewgeneralconfig.action" triggers the login but
                    // "/administration" does not, unless the websudo option forces it for every
                    // request.
                    if (request.contains("/admin/") || request.contains("/admin?") ||
                            request.endsWith("/admin") ||
                            client.hasOption("websudo")) {
                        client.getAuthenticationHelper().webSudoLogin(true);
                    }
                }
            }
        }
        super.makeUrlRequest(request);
    }

    @Override
    protected void setResponseData(InputStream inputStream) throws CliClient.ClientException {
        if (needBytes) {
            // responseData is set to empty so that code reading text does not see an earlier
            // response.
            responseData = "";
            try {
                responseBytes = streamToByteArray(inputStream, byteSize);
            } catch (IOException e) {
                throw new CliClient.ClientException("Unexpected error getting data. Error: " + e.toString());
            } finally {
                needBytes = false;
            }
        } else {
            responseData = streamToString(inputStream);
        }
    }

    public byte[] getResponseBytes() {
        return responseBytes;
    }

    public String renderRequest(ContentIdentifier cid) throws CliClient.ClientException, CliClient.RemoteRestException {

        // The request, its parameters and the method all come from client options after
        // find-and-replace is applied.
        String request = client.findReplace(client.getString("request"));
        String requestParameters = client.findReplace(client.getString("requestParameters"));
        setRequestType(CliUtils.getRequestType(client.getString("requestType")));

        // The page id is looked up only when both space and title are given. An empty request then
        // defaults to viewing that page; otherwise every @contentId@ is replaced, so id 123 turns
        // "/pages/editpage.action?pageId=@contentId@" into "...pageId=123".
        if (StringUtils.isNotBlank(cid.getSpace()) && StringUtils.isNotBlank(cid.getTitle())) {
            long contentId = client.getPageHelper().getContentId(cid);
            if (request.equals("")) {
                request = "/pages/viewpage.action?pageId=" + contentId;
            } else {
                String contentIdString = Long.valueOf(contentId).toString();
                request = StringUtils.replace(request, "@contentId@", contentIdString);
                requestParameters = StringUtils.replace(requestParameters, "@contentId@", contentIdString);
            }
        }
        // Post data and query parameters are both derived from the same parameter string,
        // according to the request type.
        setPostData(CliUtils.getPostData(requestType, requestParameters));
        setParameters(CliUtils.getRequestParameters(requestType, requestParameters));
        return super.renderRequest(request);
    }

    @Override
    protected void requestExitPoint(HttpURLConnection connection) throws CliClient.ClientException, CliClient.RemoteRestException {

        String errorString = null;

        // Only restore-local-file responses are checked; any other URL leaves errorString null,
        // and nothing is thrown.
        if (requestUrl.contains("/admin/restore-local-file")) {
            String response = getResponseData();

            final Matcher matcher5 = Pattern.compile("(?s)(?:Importing Data - In Progress)|(?:Daten importieren - wird ausgef\u00fchrt)",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(response);
            // The in-progress text, in English or German, means the import started, and the method
            // returns. Otherwise a generic error is set, which the most specific message found
            // below then overwrites.
            if (!matcher5.find()) {
                errorString = "Could not find indication of a successful start of import processing. Use --debug to get response data.";
            } else {
                return;
            }

            // These are tried in order: an errorBox list item before the backup text, an
            // errorMessage element, an English or German error list, and then the raw aui error
            // div.
            final Matcher matcher = Pattern.compile("(?s)<div class=\"errorBox\">.*<li>(.*)</li>.*Backup Confluence", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(response);
            if (matcher.find()) {
                errorString = matcher.group(1);
            } else {
                final Matcher matcher2 = Pattern.compile(" class=\"errorMessage\">([^<]*)<", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(response);
                if (matcher2.find()) {
                    errorString = matcher2.group(1);
                } else {

                    final Matcher matcher3 = Pattern.compile("(?s)(?:(?:The following error\\(s\\) occurred)|(?:Folgende Fehler sind aufgetreten)):.{1,100}<li>([^<]*)</li>",
                            Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(response);
                    if (matcher3.find()) {
                        errorString = matcher3.group(1);
                        System.out.println("\nerror: " + errorString);
                    } else {
                        int pos = response.indexOf("class=\"aui-message error\"");
                        // The error text runs from the class attribute up to the first closing div
                        // after it. If either is missing, the generic message stays.
                        if (pos > 0) {
                            response = response.substring(pos);
                            pos = response.indexOf("</div>");
                            if (pos > 0) {
                                response = response.substring(0, pos);
                                errorString = "Restore failed with error text: " + response;
                            }
                        }
                    }
                }
            }
        }

        // A blank message is replaced by generic text, and &#39; is turned back into an apostrophe
        // before throwing.
        if (errorString != null) {
            if (errorString.trim().equals("")) {
                errorString = "Error occurred. Could not determine the error. Use --debug to get the reponse data.";
            }
            throw new CliClient.RemoteRestException(errorString.replaceAll("&#39;", "'"));
        }
    }

    public void addAuiErrorMessages(String data) {
        Document document = Jsoup.parse(data);
        // Only the first aui-message-error element is read. Each of its list items adds one error
        // message, and no match adds nothing.
        Elements divs = document.getElementsByClass("aui-message-error");
        if (divs != null && !divs.isEmpty()) {
            Element div = divs.get(0);
            Elements errors = div.getElementsByTag("li");
            for (Element error : errors) {
                getErrorMessages().add(error.text());
            }
        }
    }

}
