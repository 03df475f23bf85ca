package org.ellaria.confluence.cli.helpers;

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
import org.ellaria.common.cli.helpers.DefaultRequestHelper;
import org.ellaria.confluence.cli.ConfluenceClient;
import org.ellaria.confluence.cli.objects.ContentIdentifier;

/**
 * Servlet request helper class with handling of non-XML/JSON responses.
 */
public class PseudoRequestHelper extends DefaultRequestHelper
{

    /** CLI support. */
    protected final ConfluenceClient client;

    /** Cached logins. */
    protected String restLogin = null;

    /** Cached token. */
    protected String restToken = null;

    /** Response data bytes. */
    protected byte[] responseBytes;

    /** The byte size of response data to be received. */
    public int byteSize = 0;

    /** True, if the response data shall be stored as bytes. */
    public boolean needBytes = false;

    /**
     * Create a new servlet request helper object.
     *
     * @param client CLI support
     */
    public PseudoRequestHelper(ConfluenceClient client)
    {
        super(client, ""); // Servlet calls do not use root context service

        this.client = client;
        setContentType(DefaultRequestHelper.RequestContentType.HTML);
   }

    /**
     * Return the JSON error key.
     *
     * @return JSON error key
     */
    @Override
    public String getErrorKey()
    {
        return "errMsg"; // JSON error message key in JSP
    }

    /**
     * Set the response data from an input stream.
     *
     * @param inputStream input stream
     * @throws CliClient.ClientException if an unspecified error occurred
     */
    @Override
    protected void setResponseData(InputStream inputStream)
    throws CliClient.ClientException
    {
        // In byte mode the text response is set to empty, and the flag is cleared in finally, so
        // only one request is read as bytes, even when reading fails.
        if (needBytes)
        {
            responseData = "";
            try
            {
                responseBytes = streamToByteArray(inputStream, byteSize);
            }
            catch (IOException exception)
            {
                throw new CliClient.ClientException("Unexpected error getting data. Error: " + exception.toString());
            }
            finally
            {
                needBytes = false;
            }
        }
        else
            responseData = streamToString(inputStream);
    }

    /**
     * Return the response data bytes.
     *
     * @return response data bytes
     */
    public byte[] getResponseBytes()
    {
        return responseBytes;
    }

    /**
     * Render and return the request.
     *
     * @param cid content ID
     * @return rendered request with added query parameters
     * @throws CliClient.ClientException if an unspecified error occurred
     * @throws org.ellaria.common.cli.CliClient.RemoteRestException if an error occurred processing a REST request
     */
    public String renderRequest(ContentIdentifier cid)
        throws CliClient.ClientException, CliClient.RemoteRestException
    {
        String request = client.findReplace(client.getString("request"));
        String requestParameters = client.findReplace(client.getString("requestParameters"));
        setRequestType(CliUtils.getRequestType(client.getString("requestType")));
        // A content ID is looked up only when both space and title are given; otherwise any
        // @contentId@ placeholder is left in place.
        if (StringUtils.isNotBlank(cid.getSpace()) && StringUtils.isNotBlank(cid.getTitle()))
        {
            long contentId = client.getPageHelper().getContentId(cid);

            // With no request given, the page view for the content ID is the default. For example,
            // content ID 123 gives "/pages/viewpage.action?pageId=123".
            if (request.equals(""))
            {
                request = "/pages/viewpage.action?pageId=" + contentId;
            }
            else
            {
                String contentIdString = new Long(contentId).toString();
                request = StringUtils.replace(request, "@contentId@", contentIdString);
                requestParameters = StringUtils.replace(requestParameters, "@contentId@", contentIdString);
            }
        }
        // Admin paths, or the websudo option, need a WebSudo login first; passing true makes a
        // failed WebSudo abort instead of sending a request that would be rejected.
        if (request.contains("admin/") || request.contains("/admin/") || request.contains("/admin?") || request.endsWith("/admin")|| client.hasOption("websudo"))
            client.getAuthenticationHelper().webSudoLogin(true);

        // Post data and parameters are derived from the request type set above, so that call must
        // stay first.
        setPostData(CliUtils.getPostData(requestType, requestParameters));
        setParameters(CliUtils.getRequestParameters(requestType, requestParameters));
        return super.renderRequest(request);
    }

    /**
     * Service method to be executed before the connection exit point.
     *
     * @param connection connection used for this request
     * @throws org.ellaria.common.cli.CliClient.ClientException if an unspecified error occurred
     * @throws org.ellaria.common.cli.CliClient.RemoteRestException if an error occurred processing a REST request
     */
    protected void requestExitPoint(HttpURLConnection connection)
    throws CliClient.ClientException, CliClient.RemoteRestException
    {
        String error = null;
        // A restore answers with an HTML page rather than an error status, so its body is checked
        // for the in-progress text in English or German.
        if (requestUrl.contains("/admin/restore-local-file"))
        {
            String response = getResponseData();
            Matcher matcher = Pattern.compile("(?s)(?:Importing Data - In Progress)|(?:Daten importieren - wird ausgeführt)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(response);
            if (!matcher.find())
            {
                // This generic text remains the error unless one of the patterns below finds a
                // more specific message.
                error = "Could not find indication of a successful start of import processing. Use --debug to get response data.";

                matcher = Pattern.compile("(?s)<div class=\"errorBox\">.*<li>(.*)</li>.*Backup Confluence", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(response);
                if (matcher.find())
                    error = matcher.group(1);
                else
                {
                    matcher = Pattern.compile(" class=\"errorMessage\">([^<]*)<", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(response);

                    if (matcher.find())
                        error = matcher.group(1);
                    else
                    {
                        matcher = Pattern.compile("(?s)(?:(?:The following error\\(s\\) occurred)|(?:Folgende Fehler sind aufgetreten)):.{1,100}<li>([^<]*)</li>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(response);

                        if (matcher.find())
                        {
                            error = matcher.group(1);
                            System.out.println("\nerror: " + error);
                        }
                        else
                        {
                            // index > 0 instead of >= 0 is enough here, since a class attribute
                            // cannot be at the very start of the page.
                            int index = response.indexOf("class=\"aui-message error\"");
                            if (index > 0)
                            {
                                String data = response.substring(index);
                                index = data.indexOf("</div>");

                                if (index > 0)
                                {
                                    data = data.substring(0, index);
                                    error = "Restore failed with error text: " + data;
                                }
                            }
                        }
                    }
                }
            }
        }

        if (error != null)
        {
            // A match that captured only blank text is replaced by a generic message, so the
            // exception never carries an empty text.
            if (error.trim().equals(""))
                error = "Error occurred. Could not determine the error. Use --debug to get the reponse data.";
            // HTML-escaped apostrophes are turned back into plain quotes for display.
            throw new CliClient.RemoteRestException(error.replaceAll("&#39;", "'"));
        }
    }

    /**
     * Add error messages retrieved from HTML AUI data.
     *
     * @param data HTML data to be searched
     */
    public void addAuiErrorMessages(String data)
    {
        Document document = Jsoup.parse(data);
        Elements elements = document.getElementsByClass("aui-message-error");
        if (elements != null && !elements.isEmpty())
        {
            // Only list items in the first AUI error box are collected; any further boxes are
            // ignored.
            Element error = elements.get(0);
            Elements list = error.getElementsByTag("li");
            for (Element entry : list)
            {
                getErrorMessages().add(entry.text());
            }
        }
    }

}
