/*
 * Manages attachments on content for a command-line client: uploading a file, standard input, a
 * string or hex data as a new attachment or a new version, downloading data, copying attachments
 * between content, listing attachments and their versions, removing attachments or old versions,
 * and running action lines for each listed item. Most single-attachment operations first resolve
 * the attachment through getAttachment, which builds on the paged getAttachmentList query. Uploads
 * pass through addRemoteAttachment to the low-level addAttachment POST. State is shared through
 * client: its replace map, which these methods overwrite for later find-replace, and request
 * helpers whose parameters and flags are set just before each request.
 */
package org.ellaria.confluence.cli.helpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.ParameterClientException;
import org.ellaria.common.cli.CliClient.RemoteResourceNotFoundException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DateFormatHelper;
import org.ellaria.common.cli.FileUtilities;
import org.ellaria.common.cli.HttpUtilities;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.confluence.cli.ConfluenceClient;
import org.ellaria.confluence.cli.objects.RemoteAttachment;
import org.ellaria.confluence.cli.objects.RemoteAttachmentVersion;
import org.ellaria.confluence.cli.objects.RemoteContent;
import org.ellaria.confluence.cli.objects.RemotePage;
import org.ellaria.confluence.cli.objects.RemoteSpace;
import org.ellaria.confluence.cli.objects.SelectionCriteria;
import org.ellaria.confluence.cli.requesthelpers.PseudoRequestHelper;
import org.ellaria.confluence.cli.requesthelpers.RequestHelper;

import static org.ellaria.common.cli.CliUtils.generateParameterString;
import static org.ellaria.common.cli.CliUtils.hidePassword;
import static org.ellaria.common.cli.CliUtils.quoteString;

/**
 * The client field used throughout is not declared in this class, so it comes from
 * ConfluenceHelper through the constructor's super call.
 */
public class AttachmentHelper extends ConfluenceHelper {

    // number of results requested per query; longer lists are retrieved with multiple queries
    final int MAX_RESULTS = 50;

    public AttachmentHelper(ConfluenceClient client) {
        super(client);
    }

    /**
     * Adds one attachment and returns a one-line summary. With encoding hex_string and non-blank
     * contentData, the hex text is decoded here so bytes reach addRemoteAttachment; otherwise
     * contentData goes through as a string. Find-replace is allowed, subject to the user option
     * checked downstream.
     */
    public String addAttachment(RemoteContent remoteContent, String name, String mimeType, String comment, boolean minorEdit,
                                String file, String contentData, List<String> labels, String encoding)
            throws ClientException, RemoteRestException {

        // Only BLOGPOST yields "blog"; every other content type is reported as "page" in the
        // message.
        String contentName = remoteContent.getType().equals(RemoteContent.ContentType.BLOGPOST) ? "blog" : "page";
        byte[] dataBytes = null;
        // either a file or a string of data could be set
        // with encoding hex_string, the content data is a string of hex digits, optionally prefixed with \x
        if (StringUtils.isNotBlank(contentData) && encoding.equalsIgnoreCase("hex_string")) {
            // The optional two-character prefix \x is stripped before decoding, so "\x0a1b" and
            // "0a1b" give the same bytes.
            dataBytes = CliUtils.hexStringToByteArray(contentData.startsWith("\\x") ? contentData.substring(2) : contentData);
        }
        RemoteAttachment attachment = addRemoteAttachment(remoteContent, name, mimeType, comment, minorEdit,
                file, contentData, dataBytes, labels, true, encoding);

        // These replace-map entries let later commands reference the new attachment; each call
        // overwrites them, so after addAttachments they hold the last file added.
        client.getReplaceMap().put("attachment", attachment.getTitle());
        client.getReplaceMap().put("attachmentId", attachment.getIdString());
        client.getReplaceMap().put("attachmentUrl", attachment.getVersion().getUrl());

        String message = "Attachment " + quoteString(attachment.getTitle())
                + " of type " + quoteString(attachment.getVersion().getContentType())
                + " added to " + contentName + " "
                + quoteString(remoteContent.getTitle())
                + " in space " + remoteContent.getSpace().getKey()
                + client.getContentHelper().getLabelsMessage()
                + ", id: " + attachment.getId()
                + ", url: " + attachment.getVersion().getUrl();

        return message;
    }

    /**
     * Core upload path. It picks the data source (a real file, a blank or "-" path, contentData,
     * or caller-supplied dataBytes as used by copying), resolves mime type and name, and looks up
     * an existing attachment with that name. If one exists, the POST adds a new version of it
     * instead of a second attachment. The multipart entity is then built and sent, and labels are
     * added last.
     */
    public RemoteAttachment addRemoteAttachment(RemoteContent remoteContent, String name, String mimeType, String comment, boolean minorEdit,
                                                String filePath, String contentData, byte[] dataBytes, List<String> labels, boolean doFindReplace,
                                                String encoding)
            throws ClientException, RemoteRestException {

        // contentAsFile is true when there is no real file path: a blank path or "-". In that case
        // file stays null and the data comes from a string.
        boolean contentAsFile = StringUtils.isBlank(filePath) || filePath.equals("-");
        File file = (contentAsFile ? null : new File(filePath));
        // Existence is checked before any remote call, so a bad path fails without touching the
        // server.
        if (file != null) {
            FileUtilities.verifyFileExist(file);
        }

        // Without an explicit mime type, a real file's type is derived from the file; string or
        // standard-input content defaults to text/plain.
        if (StringUtils.isBlank(mimeType)) {
            if (file != null) {
                mimeType = HttpUtilities.getMimeType(file, mimeType);
            } else {
                mimeType = "text/plain";
            }
        }

        // A file supplies its own name, but string or standard-input content has none, so a blank
        // name is rejected there.
        if (StringUtils.isBlank(name)) {
            if (contentAsFile) {
                throw new ClientException("A non-blank value for the name parameter is required when using standard input for the file.");
            } else {
                name = file.getName();
            }
        }

        // The lookup is made with throwException false: null means a brand new attachment, and a
        // found attachment makes addAttachment post to its data endpoint to create a new version.
        RemoteAttachment remoteAttachment = getAttachment(remoteContent.getId(), name, false);

        String stringData = null;

        // Replacement needs both the caller's permission and the user's findReplace option.
        doFindReplace = doFindReplace && client.getJsapResult().userSpecified("findReplace");
        // Find-replace only works on text, so for a non-text mime type it is turned off with a
        // verbose notice instead of failing.
        if (doFindReplace && !mimeType.startsWith("text/")) {
            if (client.getVerbose())
                client.getOut().println("File must have a mime type of text for find replace to be used.");
            doFindReplace = false;
        }

        // For find-replace the file object is dropped and contentAsFile forced on, so the file is
        // read as a string below, where replacements can be applied. When the upload name differs
        // from the file name, the bytes are read instead so the entity carries the requested name.
        if (doFindReplace) {
            contentAsFile = true;
            file = null;
        } else if (file != null && !name.equals(file.getName())) {
            // name is different so we have to pass the data as a bytes not as a file
            dataBytes = client.getFileAsBytes(file);
        }

        // hex_string: data is a string of hex digits, optionally prefixed with \x
        boolean hexString = encoding != null && encoding.equalsIgnoreCase("hex_string");

        if (contentAsFile || hexString) {  // true also when the file is "-" or blank, meaning the content is read as a string
            // A non-blank path here, including "-", is read through client.getFileAsString. A
            // blank path falls back to contentData.
            if (StringUtils.isNotBlank(filePath)) {
                // Hex data is read without a character encoding, since it is only hex digits to be
                // decoded.
                String data = client.getFileAsString(filePath, (hexString ? null : encoding));
                // Empty input is an error rather than an empty attachment.
                if (StringUtils.isBlank(data)) {
                    throw new ParameterClientException("There is no content. You might have forgotten to provide the correct content or file parameters.");
                } else if (hexString) {
                    dataBytes = CliUtils.hexStringToByteArray(data.startsWith("\\x") ? data.substring(2) : data);
                } else {
                    // String.getBytes() without an argument encodes with the platform default
                    // charset.
                    dataBytes = client.findReplace(data).getBytes();
                }
            } else {
                // contentData is passed through client.findReplace here whether or not
                // doFindReplace is set.
                stringData = client.findReplace(contentData);
            }
        }


        // ContentType.create rejects a mime type containing characters not allowed in it, such as
        // ';' or '"', with an IllegalArgumentException.
        ContentType contentType = ContentType.create(mimeType);
        // Extra multipart form fields; a blank comment and a false minorEdit are omitted entirely.
        Map<String, String> parameters = new HashMap<String, String>();
        if (StringUtils.isNotBlank(comment))
            parameters.put("comment", comment);
        // Leave out minorEdit if not set.
        if (minorEdit)
            parameters.put("minorEdit", "true");

        HttpEntity entity;
        // With no bytes, the entity is built from stringData or the file (a plain file upload
        // whose name matches). With bytes, from those bytes (renamed files, hex data, find-replace
        // output, copies).
        if (dataBytes == null) {
            entity = HttpUtilities.getPostDataEntity(
                "file", stringData, file, contentType, name, parameters, client);

        } else {
            entity = HttpUtilities.getPostDataEntity(
                    "file", dataBytes, contentType, name, parameters, client);
        }

        // Passing the looked-up attachment, possibly null, decides between the create URL and the
        // new-version URL.
        remoteAttachment = addAttachment(remoteContent.getId(), entity, remoteAttachment);

        // addAttachment returns its existingAttachment argument unchanged on an error status. For
        // a new attachment that is null, which this check reports if handleBadResponseCode
        // returned without throwing.
        if (remoteAttachment == null)
            throw new ClientException("Attachment not added. An unexpected error occurred.");

        // A label failure only prints a warning; the uploaded attachment is still returned.
        try {
            client.getLabelHelper().addLabelsToContent(remoteAttachment.getIdString(), labels);
        } catch (Exception e) {
            client.getOut().println("Warning: labels could not be added to attachment. Exception was: " + e.getMessage());
        }

        return remoteAttachment;
    }

    /**
     * Sends the multipart entity in its own HTTP POST with Basic authentication. With no existing
     * attachment it creates one at .../child/attachment and reads the first element of the
     * response's results array. With an existing one it posts to .../child/attachment/{id}/data,
     * which adds a version and answers with a single JSON object.
     */
    public RemoteAttachment addAttachment(long contentId, HttpEntity entity, RemoteAttachment existingAttachment)
            throws ClientException, RemoteRestException {

        // Example: existing attachment id 123 gives "/123/data"; no existing attachment gives an
        // empty suffix.
        String extension = (existingAttachment == null ? "" : "/" + existingAttachment.getId() + "/data");

        RequestHelper helper = client.getRequestHelper();
        String url = helper.getServerWithService()
                + helper.getStandardRequest("/content/" + contentId + "/child/attachment")
                + extension;

        // Basic authentication value: "user:password" Base64-encoded, with the bytes taken in the
        // platform default charset.
        String userPassword = client.getUser() + ":" + client.getPasswordNoException();
        String encoding = new String(Base64.encodeBase64(userPassword.getBytes()));

        // A fresh HTTP client is created for each call and closed in the finally block below.
        CloseableHttpClient httpclient = HttpClients.createDefault();
        HttpPost httppost = new HttpPost(url);
        // A value of no-check on this header tells the server to skip its cross-site request token
        // check for this multipart POST.
        httppost.setHeader("X-Atlassian-Token", "no-check");
        httppost.setHeader("Authorization", "Basic " + encoding);
        httppost.setEntity(entity);

        if (client.getVerbose())
            client.getOut().println("request: " + httppost.getRequestLine());

        CloseableHttpResponse response = null;
        try {
            // Execute the request
            response = httpclient.execute(httppost);
            // Status 400 or above goes to the request helper's handling. In that branch nothing is
            // parsed, and the method returns existingAttachment as it was passed in.
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode >= 400) {
                helper.handleBadResponseCode(statusCode, DefaultRequestHelper.RequestType.POST, url, false);
            } else {
                // The body is buffered through a PrintStream so it can be both printed verbosely
                // and parsed; ByteArrayOutputStream.toString() decodes with the platform default
                // charset.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                PrintStream ps = new PrintStream(baos);
                response.getEntity().writeTo(ps);
                String responseString = baos.toString();

                if (client.getVerbose()) {
                    client.getOut().println("response: " +responseString);
                    client.getOut().println("existing attachment: " + existingAttachment);
                }

                // The two endpoints answer differently: creation wraps the attachment in a results
                // array, and a new version returns the bare object.
                if (existingAttachment == null) { // adding a new version does not include a results header
                    String resultsString = JsonUtils.getString(JsonUtils.getJson(responseString), "results");
                    if (resultsString == null)
                        throw new ClientException("Unexpected response data from server: " + responseString);

                    JSONArray jsonArray = JsonUtils.getJsonArray(resultsString);
                    // An empty results array is treated as failure, since there is no attachment
                    // to return.
                    if (jsonArray.size() <= 0)
                        throw new ClientException("Empty result returned for attachment information from server: " + responseString);

                    // Only the first result is used; one file is sent per request.
                    existingAttachment = new RemoteAttachment(contentId, (JSONObject) jsonArray.get(0), client.getServer());
                } else {
                    JSONObject jsonObj = JsonUtils.getJson(responseString);
                    // A version response without an id is treated as unexpected data.
                    if (JsonUtils.getString(jsonObj, "id") == null)
                        throw new ClientException("Unexpected data returned for attachment information from server: " + responseString);

                    existingAttachment = new RemoteAttachment(contentId, jsonObj, client.getServer());
                }
            }
        } catch (IOException e) {
            if (client.getDebug()) {
                e.printStackTrace();
            }
            // I/O errors become ClientException, with hidePassword applied to the message text.
            throw new ClientException("Invalid request: " + hidePassword(e.toString()));
        } finally {
            // Response and client are closed separately, and close errors are swallowed so they
            // cannot replace the result or the exception being thrown.
            try {
                if (response != null)
                    response.close();
            } catch (IOException e) {}
            try {
                if (httpclient != null)
                    httpclient.close();
            } catch (IOException e) {}
        }
        return existingAttachment;
    }

    /**
     * Bulk upload from a directory, optionally recursive. Only regular files are sent, and only
     * those whose whole name matches the pattern when one is given. Each file goes through
     * addAttachment under its own name, so an existing attachment of that name gets a new version.
     * One failure does not stop the loop; failures are printed and counted, and any failure makes
     * the method throw with the totals.
     */
    public String addAttachments(RemoteContent remoteContent, String mimeType, String comment, boolean minorEdit,
                                 String directoryPath, String path, List<String> labels, String encoding, boolean recurse,
                                 Pattern matchingPattern)
            throws ClientException {

        File directory = new File(directoryPath);
        boolean quiet = client.getJsapResult().userSpecified("quiet");
        List<File> files = FileUtilities.getFileList(directory, recurse);

        int failures = 0;
        int added = 0;

        if (client.getVerbose())
            client.getOut().println("Add attachments from: " + directory.getAbsolutePath());

        for (File file : files) {
            if (client.getDebug())
                client.getOut().println("file from list: " + file.getAbsolutePath());

            // matches() needs the whole name to match: with pattern ".*\.png", "a.png" is added
            // but "a.png.bak" is skipped.
            if (file.isFile() && (matchingPattern == null || matchingPattern.matcher(file.getName()).matches())) {
                try {
                    // An empty contentData string is passed, so the data comes from the absolute
                    // file path.
                    String message = addAttachment(remoteContent, file.getName(), mimeType, comment, minorEdit,
                            file.getAbsolutePath(), "", labels, encoding);

                    added++;
                    if (!quiet)
                        client.getOut().println(message);
                } catch (Exception e) {
                    failures++;
                    client.getOut().println("Failed to add attachment " + quoteString(file.getName()) + ". Error: " + e.getMessage());
                    if (client.getDebug())
                        e.printStackTrace();
                }
            }
        }

        // Example: 3 files added and 1 failing produces "3 attachments added. 1 failures." thrown
        // as a ClientException rather than returned.
        String message = added + " attachments added.";
        if (failures > 0) {
            message += " " + failures + " failures.";
            throw new ClientException(message);
        }

        return message;
    }

    /**
     * Resolves the attachment by name or id, throwing if absent, then writes its data to the
     * requested destination.
     */
    public String getAttachmentData(RemoteContent remoteContent, String name, int version, String path, String encoding)
            throws ClientException, RemoteRestException {
        RemoteAttachment remoteAttachment = getAttachment(remoteContent.getId(), name, true);

        return getAttachmentData(remoteAttachment, version, path, encoding);
    }

    /**
     * Downloads an attachment version's raw bytes from its URL. The shared pseudo request helper
     * is set for a byte response of the expected size with authorization before the request.
     * Math.toIntExact throws ArithmeticException when the file size is larger than
     * Integer.MAX_VALUE bytes.
     */
    public byte[] getAttachmentDataBytes(RemoteAttachment remoteAttachment)
            throws ClientException, RemoteRestException {
        PseudoRequestHelper helper = client.getPseudoRequestHelper();
        helper.byteSize = Math.toIntExact(remoteAttachment.getVersion().getFileSize());
        helper.needBytes = true;
        helper.setUseAuthorization(true);
        // The version URL is used as is, so a URL already rewritten for an older version downloads
        // that version.
        helper.makeUrlRequest(remoteAttachment.getVersion().getUrl());

        return helper.getResponseBytes();
    }

    /**
     * Writes attachment data to a file, into a directory under the attachment's title, or, for
     * path "-", returns it as text for standard output. A positive version selects that version by
     * rewriting the version=N parameter of the URL; 0 or less keeps the current one.
     */
    public String getAttachmentData(RemoteAttachment remoteAttachment, int version, String path, String encoding)
            throws ClientException, RemoteRestException {

        if (!path.equals("-")) {
            File file = new File(path);
            // For a directory, the attachment title becomes the file name, checked by
            // getFileInDirectory to stay inside it.
            if (file.isDirectory()) {
                file = getFileInDirectory(file, remoteAttachment.getTitle());
            }
            String url = remoteAttachment.getVersion().getUrl();
            // Example: URL "...?version=4&..." with version 2 becomes "...?version=2&...".
            if (version > 0) {
                // update version on url
                url = url.replaceAll("version=\\d+", "version=" + version);
            }
            try {
                CliUtils.copyUrlToFile(true, client, url, file, path, encoding);
            } catch (ClientException e) {
                // A 404 while a specific version was requested is reported as that version
                // missing; any other error is rethrown unchanged.
                if (version > 0 && e.getMessage().contains("404")) {
                    throw new ClientException("Attachment version " + version + " not found. The error message was: " + e.getMessage());
                }
                throw e;
            }

            return "Attachment data written to file " + file.getAbsolutePath();
        } else {
            //standard out, at the version asked for as well
            if (version > 0)
                remoteAttachment.getVersion().setUrl(remoteAttachment.getVersion().getUrl().replaceAll("version=\\d+", "version=" + version));
            // The version URL is rewritten on the attachment's own version object, so the caller's
            // object still points at the requested version after this call.
            byte[] bytes = getAttachmentDataBytes(remoteAttachment);

            // Validation happens before conversion, so the UnsupportedEncodingException branch
            // below only guards the checked exception. A blank encoding decodes with the platform
            // default charset.
            CliUtils.validateEncoding(encoding);
            String output = null;
            try {
                // With the quiet option the heading is left out and only the data is returned.
                output = (client.getJsapResult().userSpecified("quiet") ? "" : "Attachment data: \n") + (StringUtils.isBlank(encoding) ? new String(bytes) : new String(bytes, encoding));
            } catch (UnsupportedEncodingException e) {
                // This should never happen since encoding has been validated
                output = "Unexpected error with encoding: " + encoding + ".";
            }
            return output;
        }
    }

    /**
     * Resolves an attachment name inside a directory and rejects names whose canonical path leaves
     * it. Example: directory /tmp/out and name "../x" resolve to /tmp/x, which lacks the prefix
     * "/tmp/out/" and throws. The appended separator stops a sibling like /tmp/outer/x from
     * passing the prefix test.
     */
    private File getFileInDirectory(File directory, String name) throws ClientException {
        File file = new File(directory, name);
        try {
            String base = directory.getCanonicalPath();
            // A canonical path that already ends with the separator, such as a filesystem root, is
            // used as is so the prefix is not doubled.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            if (!file.getCanonicalPath().startsWith(prefix)) {
                throw new ClientException("Attachment name " + quoteString(name) + " does not resolve to a file in directory "
                        + directory.getAbsolutePath() + ".");
            }
        } catch (IOException e) {
            throw new ClientException("Unable to resolve file for attachment " + quoteString(name) + ": " + e.getMessage());
        }
        return file;
    }

    /**
     * Finds an attachment on a content item by file name. Failing that, it treats the name as an
     * id when it is all digits, optionally after an "att" prefix. Returns null when nothing is
     * found, or throws if throwException is set.
     */
    public RemoteAttachment getAttachment(long contentId, String name, boolean throwException)
            throws RemoteRestException, ClientException {
        RemoteAttachment remoteAttachment = null;
        int version = 0;

        if (StringUtils.isBlank(name)) {
            throw new ClientException("Attachment file name is blank.");
        }

        // The history option is passed on, and getAttachmentList refuses it unless the client is
        // on cloud.
        boolean allHistory = client.hasOption("history");

        // A limit of 1 returns just the first match. With history, the current version is added
        // before older ones, so it is the one returned.
        List<RemoteAttachment> attachmentList = getAttachmentList(contentId, name, allHistory, 1, null);
        if (attachmentList.size() == 0) {
            // A name that is all digits, optionally starting with att, is assumed to be an attachment id.
            // So an attachment can be referenced by its id instead of by name.
            String strId = name;
            if (strId.startsWith("att")) {
                // Example: "att12345" becomes "12345" and is then looked up as id 12345.
                strId = strId.substring("att".length());
            }
            if (NumberUtils.isDigits(strId)) {
                // getLong falls back to -1, and the id > 0 test also excludes 0, as in "att0".
                long id = CliUtils.getLong(strId, -1);
                if (id > 0) {
                    // An id lookup has no server-side filter, so every attachment of the content
                    // is fetched page by page and scanned for a matching id.
                    attachmentList = getAttachmentList(contentId, null, allHistory, Integer.MAX_VALUE, null);
                    for (RemoteAttachment entry : attachmentList) {
                        if (entry.getId() == id) {
                            remoteAttachment = entry;
                            break;
                        }
                    }
                }
            }
        } else if (attachmentList.size() > 0) {
            remoteAttachment = attachmentList.get(0);
        }

        if (throwException && remoteAttachment == null) {
            throw new ClientException("No attachment with name " + quoteString(name) + " found"
                    + (version > 0 ? " with version number " + version : "")
                    + ".");
        }

        return remoteAttachment;
    }

    /**
     * Removes a whole attachment, every version, by deleting it as content by id. The server-side
     * title replaces name for the message, since name may have been an id.
     */
    public String removeAttachment(RemoteContent remoteContent, String name)
            throws ClientException, RemoteRestException {

        RemoteAttachment remoteAttachment = getAttachment(remoteContent.getId(), name, true);

        name = remoteAttachment.getTitle();
        try {
            client.getContentHelper().removeContent(remoteAttachment.getId());
            String message = "Attachment " + quoteString(name) + " with id " + remoteAttachment.getId() + " removed from";

            return remoteContent.getMessageFragmentForPageOrBlog(message, client.getDateFormatHelper()) + ".";
        } catch (RemoteRestException e) {
            throw new ClientException("Error trying to access attachment: " + name + ". It may not exist or you may not be authorized to it. Server error: " + e.getMessage());
        }
    }

    /**
     * This overload and the next differ only in message wording ("page" or "blog"). Java picks
     * between them from the argument's declared type when compiling, not its runtime type.
     */
    public String copyAttachments(RemotePage remotePage, RemoteContent targetPage, boolean copyLabels, boolean minorEdit, Pattern matchingNamePattern)
            throws ClientException, RemoteRestException {
        int added = copyAttachmentsInternal(remotePage, targetPage, copyLabels, minorEdit, matchingNamePattern);
        return added + " attachments copied from page "
                + quoteString(remotePage.getTitle())
                + " to " + quoteString(targetPage.getTitle())
                + " in space " + targetPage.getSpace().getKey() + ".";
    }

    public String copyAttachments(RemoteContent remoteContent, RemoteContent targetPage, boolean copyLabels, boolean minorEdit, Pattern matchingNamePattern)
            throws ClientException, RemoteRestException {
        int added = copyAttachmentsInternal(remoteContent, targetPage, copyLabels, minorEdit, matchingNamePattern);
        return added + " attachments copied from blog "
                + quoteString(remoteContent.getTitle())
                + " to " + quoteString(targetPage.getTitle())
                + " in space " + targetPage.getSpace().getKey() + ".";
    }

    /**
     * Copies every attachment of a source content item, filtered on title or comment, to a target
     * content item. Each is downloaded fully into memory and uploaded through the target client's
     * helper under its original title, content type and comment, with no labels and no
     * find-replace. An attachment of the same name on the target gets a new version.
     * Per-attachment errors are printed and counted; any failure makes the method throw with both
     * totals.
     */
    public int copyAttachmentsInternal(RemoteContent remotePage, RemoteContent targetPage, boolean copyLabels, boolean minorEdit, Pattern matchingNamePattern)
            throws ClientException, RemoteRestException {
        boolean allHistory = client.hasOption("history");

        List<RemoteAttachment> attachmentList = getAttachmentList(remotePage.getId(), null, allHistory, Integer.MAX_VALUE, matchingNamePattern);
        int success = 0;
        int failures = 0;
        byte[] attachmentBytes = null;
        for (RemoteAttachment remoteAttachment : attachmentList) {
            try {
                try {
                    // Retry a limited number of times, with a pause in between, when fewer bytes
                    // than the attachment file size are received.
                    final int retryCount = 5;
                    // Up to 5 downloads are tried, with a pause of one second after each short
                    // read. Example: file size 2048 and 1500 bytes received triggers another
                    // attempt; 2048 or more ends the loop.
                    for (int iRetry = 0; iRetry < retryCount; iRetry++) {
                        attachmentBytes = getAttachmentDataBytes(remoteAttachment);
                        if (attachmentBytes.length >= remoteAttachment.getVersion().getFileSize()) {
                            break;
                        } else if (client.getDebug()) {
                            client.getOut().println( "Retry getting attachment data for attachment: "
                                    + remoteAttachment.getTitle()
                                    + ", space: " + remotePage.getSpace().getKey()
                                    + ", title: " + remotePage.getTitle());
                        }
                        try {
                            // pause before retrying
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                    }
                    // Still short after all attempts: the attachment counts as failed with the
                    // byte counts in the message.
                    if (attachmentBytes.length < remoteAttachment.getVersion().getFileSize()) {
                        throw new ClientException("Error getting attachment data: " + remoteAttachment.getTitle()
                                + " for page " + quoteString(remotePage.getTitle())
                                + " in space " + remotePage.getSpace().getKey()
                                + ". Wrong number of bytes found. " + attachmentBytes.length + " bytes received"
                                + " and " + remoteAttachment.getVersion().getFileSize() + " were expected.");
                    }
                } catch (RemoteRestException e) {
                    throw new ClientException("Error trying to access attachment: " + remoteAttachment.getTitle()
                            + " for page " + quoteString(remotePage.getTitle())
                            + ". It may not exist or you may not be authorized to it."
                            + " Specific exception was: " + e.toString());
                }
                success++;

                List<String> labels = null;
                // getClientForTarget is used, so the target may be reached through a different
                // client than the source. The bytes go in as dataBytes with no file path and an
                // empty encoding, so addRemoteAttachment builds a byte entity.
                client.getClientForTarget().getAttachmentHelper().addRemoteAttachment(targetPage, remoteAttachment.getTitle(),
                        remoteAttachment.getVersion().getContentType(), remoteAttachment.getVersion().getComment(), minorEdit,
                        null, null, attachmentBytes, labels, false, "");

                if (!client.getJsapResult().userSpecified("quiet"))
                    client.getOut().println("Attachment " + quoteString(remoteAttachment.getTitle()) + " copied to "
                        + quoteString(targetPage.getTitle()) + " in space " + targetPage.getSpace().getKey() + '.');
            } catch (ClientException | RemoteRestException e) {
                client.getOut().println(e.getMessage());
                failures++;
            }
        }

        if (failures > 0) {
            throw new ClientException(success + " attachments successfully copied. " + failures + " attachments failed to copy.");
        }

        return success;
    }

    /**
     * Checks that the version exists through getAttachmentVersionJson, which throws a "not found"
     * ClientException on 404, before asking the server to remove it. The message shows name as the
     * caller gave it.
     */
    public String removeAttachmentVersion(RemoteContent remotePage, String name, int version)
            throws ClientException, RemoteRestException {

        RemoteAttachment remoteAttachment = getAttachment(remotePage.getId(), name, true);

        // check for valid version
        getAttachmentVersionJson(remoteAttachment, version, null);

        removeAttachmentVersionInternal(remotePage, remoteAttachment.getTitle(), version);

        return "Version " + version + " removed from history for attachment " + quoteString(name) + " on " + quoteString(remotePage.getTitle())
                + " from space " + remotePage.getSpace().getKey() + ".";
    }

    /**
     * Removes one attachment version through the web action /json/removeattachmentversion.action
     * rather than the REST API, passing pageId, fileName and version as query parameters in a
     * POST. A JSON reply is treated as failure; success is taken from getResponseJsonOrNull
     * returning null. The error text is cut at its first period: errorMessage "Bad version. Retry"
     * becomes "Bad version".
     */
    protected String removeAttachmentVersionInternal(RemoteContent page, String name, int version)
            throws ClientException, RemoteRestException {
        Map<String, String> parameters = new HashMap<String, String>();

        parameters.put("pageId", Long.toString(page.getId()));
        parameters.put("fileName", name);
        parameters.put("version", Integer.toString(version));

        String request = "/json/removeattachmentversion.action?" + generateParameterString(parameters, "");

        PseudoRequestHelper helper = client.getPseudoRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.makeRequest(request);
        JSONObject resultJson = helper.getResponseJsonOrNull();
        if (resultJson != null) {
            if (client.getVerbose())
                client.getOut().println("json: " + resultJson);
            String message = StringUtils.substringBefore(JsonUtils.getString(resultJson, "errorMessage"), ".");
            if (StringUtils.isBlank(message))
                message = "Unknown error occurred. Use -v for more information.";
            throw new RemoteRestException(message);
        }

        return "Version " + version + " removed from history for attachment " + quoteString(name) + " on page " + quoteString(page.getTitle())
                + " from space " + page.getSpace().getKey() + ".";
    }

    /**
     * Same steps as the RemoteContent overload; this one is chosen when the caller's argument is
     * declared as RemotePage.
     */
    public String removeAttachmentVersion(RemotePage remotePage, String name, int version)
            throws ClientException, RemoteRestException {

        RemoteAttachment remoteAttachment = getAttachment(remotePage.getId(), name, true);
        // check for valid version
        getAttachmentVersionJson(remoteAttachment, version, null);

        removeAttachmentVersionInternal(remotePage, remoteAttachment.getTitle(), version);

        return "Version " + version + " removed from history for attachment " + quoteString(name) + " on " + quoteString(remotePage.getTitle())
                + " from space " + remotePage.getSpace().getKey() + ".";
    }

    public String removeAttachmentVersions(RemoteContent remotePage, String name, String dateString, DateFormatHelper dateFormatHelper, int limit,
                                           Pattern commentPattern, SelectionCriteria.TYPE just1Type)
            throws ClientException, RemoteRestException {
        String message;
        if (name.equalsIgnoreCase("@all")) {
            // This four-argument overload takes the content-id branch, so the history option
            // applies and the list comes back sorted.
            List<RemoteAttachment> attachmentList = client.getAttachmentHelper().getAttachmentList(remotePage.getId(), null , Integer.MAX_VALUE, null);
            for (RemoteAttachment remoteAttachment : attachmentList) {
                message = removeAttachmentVersionsInternal(remotePage, remoteAttachment.getTitle(), dateString, dateFormatHelper, limit, commentPattern, just1Type);
                client.getOut().println(message);
            }
            message = "Attachment versions removed from " + attachmentList.size()
                    + " attachments on " + quoteString(remotePage.getTitle())
                    + " in space " + remotePage.getSpace().getKey() + ".";
        } else {
            message = removeAttachmentVersionsInternal(remotePage, name, dateString, dateFormatHelper, limit, commentPattern, just1Type);
        }
        return message;
    }

    /**
     * Removes selected older versions of one attachment, or only reports them with the simulate
     * option. Versions are numbered 1, 2, 3 in the order the version query returns them. For each,
     * SelectionCriteria gets the created-before-date, beyond-limit and comment-match flags plus
     * the created date for its just1 setting. Versions it selects are removed. Unless quiet, a CSV
     * row of the criteria and the version is built for each.
     */
    public String removeAttachmentVersionsInternal(RemoteContent remotePage, String name, String dateString, DateFormatHelper dateFormatHelper, int limit,
                                                   Pattern commentPattern, SelectionCriteria.TYPE just1Type)
            throws ClientException, RemoteRestException {
        boolean simulate = client.getJsapResult().userSpecified("simulate");
        // A limit below 1 is rejected; removing everything is left to removeAttachment.
        if (limit < 1) {
            throw new ClientException("Limit parameter must be 1 or greater. Use removeAttachment to remove all versions.");
        }
        Calendar date = null;
        if (StringUtils.isNotBlank(dateString)) date = dateFormatHelper.getCalendar(dateString);

        boolean quiet = client.getJsapResult().userSpecified("quiet");
        RemoteAttachment remoteAttachment = getAttachment(remotePage.getId(), name, true);

        List<RemoteAttachmentVersion> versionList = getAttachmentVersionList(remoteAttachment, Integer.MAX_VALUE, null);
        if (client.getVerbose())
            client.getOut().println(versionList.size() + " versions for attachment " + remoteAttachment.getTitle());
        int versionCount = 0;
        int attachmentVersionsLeft = 0;
        int attachmentVersionsRemoved = 0;

        StringBuilder stringBuilder = (quiet ? null : new StringBuilder());
        // The CSV header is skipped when appending to an existing output file, so it appears only
        // once.
        if (stringBuilder != null && ! client.isExistingFileWithAppend()) {
            SelectionCriteria.appendCsvHeader(stringBuilder);
            stringBuilder.append(',');
            RemoteAttachmentVersion.appendCsvHeaderWithContainer(stringBuilder);
            stringBuilder.append('\n');
        }
        SelectionCriteria selectionCriteria = new SelectionCriteria();
        selectionCriteria.setJust1Type(just1Type);
        for (RemoteAttachmentVersion remoteAttachmentVersion : versionList) {
            versionCount++;
            Calendar createdDate = remoteAttachmentVersion.getCreatedAsCalendar();
            // No date means the date test passes; otherwise only versions created strictly before
            // it pass.
            selectionCriteria.setDate(date == null || createdDate.before(date));
            // Example: with limit 2 and 5 versions, the first two get false here and versions 3 to
            // 5 get true, so the first limit versions are never removed.
            selectionCriteria.setLimit(versionCount > limit);
            // A comment pattern must match the whole version comment.
            selectionCriteria.setComment(commentPattern == null || commentPattern.matcher(remoteAttachmentVersion.getComment()).matches());
            selectionCriteria.setJust1(remoteAttachmentVersion.getCreatedAsCalendar());
            if (selectionCriteria.selected()) {
                if (! simulate) {
                    // Removal goes through the target client's helper, and its message is printed
                    // per version unless quiet.
                    String message = client.getClientForTarget().getAttachmentHelper()
                            .removeAttachmentVersionInternal(remotePage, remoteAttachment.getTitle(), (remoteAttachmentVersion).getNumber());
                    if (!quiet)
                        client.getOut().println(message);
                }

                attachmentVersionsRemoved++;
            } else {
                attachmentVersionsLeft++;
            }
            if (stringBuilder != null) {
                selectionCriteria.appendCsv(stringBuilder);
                stringBuilder.append(',');
                remoteAttachmentVersion.appendCsvWithContainer(stringBuilder, client.getDateFormatHelper());
                stringBuilder.append('\n');
            }
        }
        // Quiet output drops the total and, with stringBuilder null, the CSV as well.
        String totalMessage = (quiet ? "" : versionList.size() + " versions in list");
        String leftMessage = attachmentVersionsLeft + " versions remain. ";
        String message = (simulate ? "Simulate: " : "") + attachmentVersionsRemoved + " versions removed for attachment " + quoteString(remoteAttachment.getTitle()) + " on page";
        message = remotePage.getMessageFragmentForPageOrBlog(message, client.getDateFormatHelper()) + ". " + leftMessage + totalMessage;
        // standardFinishNew gets the CSV only when it was built, that is, when not quiet.
        return client.standardFinishNew(message, stringBuilder != null, stringBuilder);
    }

    /**
     * Pulls the version number out of a URL query. Example: "...?version=7&modificationDate=1"
     * gives 7; a URL with no version parameter gives null.
     */
    protected Integer getVersionFromUrl(String url) {

        // create a pattern to capture just the digits
        Pattern p = Pattern.compile("[?&]version=(\\d+).*");
        Matcher m = p.matcher(url);
        if (m.find()) {
            return Integer.parseInt(m.group(1));
        } else {
            return null;
        }
    }

    /**
     * A non-blank CQL query selects the content to scan; otherwise a content id or space key does.
     * The result is rendered as CSV text.
     */
    public String getAttachmentList(String cql, Long contentId, String spaceKey, int outputFormat, int limit, Pattern matchingPattern)
            throws ClientException, RemoteRestException {
        List<RemoteAttachment> attachmentList = (StringUtils.isBlank(cql) ? getAttachmentList(contentId, spaceKey, limit, matchingPattern) : getAttachmentListCql(cql, limit, matchingPattern));
        return getAttachmentList(attachmentList, outputFormat, limit, matchingPattern);
    }

    /**
     * Renders attachments as CSV with a header line unless appending to an existing file.
     * standardFinishNew is told whether there is any data to output.
     */
    protected String getAttachmentList(List<RemoteAttachment> attachmentList, int outputFormat, int limit, Pattern matchingPattern)
            throws ClientException, RemoteRestException {
        StringBuilder stringBuilder = new StringBuilder();
        if (! client.isExistingFileWithAppend()) {
            stringBuilder.append(RemoteAttachment.getCsvHeader(outputFormat));
            stringBuilder.append("\n");
        }
        for (RemoteAttachment remoteAttachment : attachmentList) {
            remoteAttachment.addCsv(stringBuilder, outputFormat, client.getDateFormatHelper());
            stringBuilder.append("\n");
        }
        String message = attachmentList.size() + " attachments in list";

        return client.standardFinishNew(message, attachmentList.size() > 0, stringBuilder);
    }

    /**
     * Runs the CQL query for pages and blog posts, then collects their attachments. Each content
     * item only asks for the remaining room: with limit 10 and 4 found on the first, the second
     * asks for 6. Once the limit is reached, later calls get a limit of 0 or less and return empty
     * lists without a request.
     */
    public List<RemoteAttachment> getAttachmentListCql(String cql, int limit, Pattern matchingNamePattern)
            throws ClientException, RemoteRestException {
        boolean allHistory = client.hasOption("history");

        List<RemoteAttachment> attachmentList = null;
        attachmentList = new ArrayList<RemoteAttachment>();
        // get the pages/blogs
        List<RemoteContent> remoteContentList = client.getContentHelper().getContentList(cql, null, 1, Integer.MAX_VALUE, null, null);
        for (RemoteContent page : remoteContentList) {
            attachmentList.addAll(getAttachmentList(page.getId(), null, allHistory, limit - attachmentList.size(), matchingNamePattern));
        }
        return attachmentList;
    }

    public List<RemoteAttachment> getAttachmentList(Long contentId, String spaceKey, int limit, Pattern matchingPattern)
            throws ClientException, RemoteRestException {
        List<RemoteAttachment> attachmentList = null;
        if (contentId == null) {
            if (spaceKey.equalsIgnoreCase("@all")) {
                List<RemoteSpace> spaceList = client.getSpaceHelper().getSpaceListInternal(client.getJsapResult().userSpecified("personal"), Integer.MAX_VALUE, null, null);
                attachmentList = new ArrayList<RemoteAttachment>();
                for (RemoteSpace remoteSpace : spaceList) {
                    attachmentList.addAll(getAttachmentList(remoteSpace.getKey(), limit - attachmentList.size(), matchingPattern));
                    if (attachmentList.size() >= limit)
                        break;
                }

            } else {
                client.getSpaceHelper().getRemoteSpace(spaceKey, true);
                attachmentList = getAttachmentList(spaceKey, limit, matchingPattern);
            }
        } else {
            boolean allHistory = client.hasOption("history");
            attachmentList = getAttachmentList(contentId, null, allHistory, limit, matchingPattern);
        }
        Collections.sort(attachmentList, RemoteAttachment.comparator);
        return attachmentList;
    }

    /**
     * Builds a CQL query for all pages and blog posts in the space and delegates to the CQL
     * listing.
     */
    public List<RemoteAttachment> getAttachmentList(String spaceKey, int limit, Pattern matchingPattern)
            throws ClientException, RemoteRestException {

        String cql = "space=" + quoteString(spaceKey) + " and " +
                "(type=" + RemoteContent.ContentType.PAGE
                + " or type=" + RemoteContent.ContentType.BLOGPOST + ")";
        return getAttachmentListCql(cql, limit, matchingPattern);
    }

    /**
     * Pages through a content item's attachments, optionally filtered by file name on the server
     * and by includeAttachment locally. With history, older versions of each attachment are added
     * after its current one, up to limit entries in total. Version chains come nested in the
     * response, CHUNK_COUNT levels at a time. When a chain runs past the expanded depth, a version
     * query on the oldest version reached fetches the next chunk.
     */
    public List<RemoteAttachment> getAttachmentList(Long contentId, String name, boolean allHistory, int limit, Pattern matchingPattern)
            throws RemoteRestException, ClientException {
        // With history, previous versions are expanded in chunks of CHUNK_COUNT versions.
        // When a chunk is used up, a separate version query expands the next chunk.
        final int CHUNK_COUNT = 5;

        List<RemoteAttachment> attachmentList = new ArrayList<RemoteAttachment>();
        // A limit of 0 or less returns an empty list without any request.
        if (limit > 0) {
            Map<String, String> parameters = new HashMap<String, String>();
            Map<String, String> parametersForVersion = null;
            if (StringUtils.isNotBlank(name)) parameters.put("filename", name);
            parameters.put("limit", Integer.toString(MAX_RESULTS));
            String expansions = "container,space,version";
            if (allHistory) {
                if (! client.isCloud())
                    throw new ClientException("Attachment version history is not currently available for Server. Remove the options parameter setting for history.");
                // Five NUL characters are each replaced, repeating
                // "content.history.previousVersion." 5 times. Appended after
                // "history.previousVersion.", this expands 1 + 5 previous versions nested in one
                // response.
                String previousVersionSeries = new String(new char[CHUNK_COUNT]).replace("\0", "content.history.previousVersion.");
                expansions += ",history.previousVersion." + previousVersionSeries;
                parametersForVersion = new HashMap<String, String>();
                // Version queries expand the same chain from a version object, giving CHUNK_COUNT
                // more previous versions.
                parametersForVersion.put("expand", previousVersionSeries);
            }
            parameters.put("expand", expansions);
            RequestHelper helper = client.getRequestHelper();
            Iterator iter = null;
            JSONArray jsonArray = null;
            // count starts at MAX_RESULTS so the loop runs once. It keeps going while each page is
            // full and the limit is not reached.
            int count = MAX_RESULTS;
            int start = 0;
            while (count == MAX_RESULTS && attachmentList.size() < limit) {
                parameters.put("start", Integer.toString(start));
                helper.setParameters(parameters);
                JSONObject json;
                helper.makeStandardRequest("/content/" + contentId + "/child/attachment");
                // "size" is the number of results in this page, so fewer than 50 means the last
                // page.
                count = JsonUtils.getInteger(helper.getResponseJsonLegacy(), "size");

                JSONObject nextJson;
                if (count > 0) {
                    String jsonResults = JsonUtils.getString(helper.getResponseJsonLegacy(), "results");
                    if (jsonResults == null) {
                        throw new ClientException("Unexpected response data from server: " + helper.getResponseData());
                    }
                    jsonArray = JsonUtils.getJsonArray(jsonResults);
                    iter = (jsonArray == null || jsonArray.size() <= 0 ? null : jsonArray.iterator());
                    boolean done = false;
                    Object obj;
                    if (iter != null) while (iter.hasNext()) {
                        obj = iter.next();
                        if (obj instanceof JSONObject) {
                            json = (JSONObject) obj;
                            RemoteAttachment remoteAttachment = new RemoteAttachment(contentId, json, true, client.getServer());
                            int version = remoteAttachment.getVersion().getNumber();

                            // lastObj is the newest previous version of this attachment, read only
                            // with history; null ends the chain walk.
                            JSONObject lastObj = (allHistory ? JsonUtils.getJsonOrNull(JsonUtils.getStringOrNull(json, "history", "previousVersion")) : null);

                            if (includeAttachment(remoteAttachment, matchingPattern)) {
                                attachmentList.add(remoteAttachment);
                                if (attachmentList.size() >= limit) {
                                    done = true;
                                }
                            }

                            // The first response holds 1 + CHUNK_COUNT previous versions, so the
                            // first walk may take 6 steps before a follow-up query is needed.
                            int chunkLimit = CHUNK_COUNT + 1;
                            while (!done && allHistory && lastObj != null) {
                                RemoteAttachment lastAttachment = null;
                                // get all previous values available from this query
                                int iteration = 0;
                                while (!done && lastObj != null) {
                                    iteration++;
                                    // Each older version starts as a copy of the attachment built
                                    // from the current JSON. Its version part is then overwritten
                                    // from the previous-version object, so title and container
                                    // stay the same.
                                    lastAttachment = new RemoteAttachment(contentId, json, false, client.getServer());
                                    RemoteAttachmentVersion lastVersion = lastAttachment.getVersion();
                                    lastVersion.updateWithVersionInfo(lastObj, client.getServer());
                                    version = lastVersion.getNumber();
                                    // point the url at this version
                                    lastVersion.setUrl(lastVersion.getUrl().replaceFirst("version=\\d+", "version=" + version));
                                    nextJson = JsonUtils.getJsonOrNull(JsonUtils.getStringOrNull(lastObj, "content"));
                                    // Step one level down: this version's content, then that
                                    // content's previous version.
                                    lastObj = JsonUtils.getJsonOrNull(JsonUtils.getStringOrNull(nextJson, "history", "previousVersion"));
                                    if (includeAttachment(lastAttachment, matchingPattern)) {
                                        attachmentList.add(lastAttachment);
                                        if (attachmentList.size() >= limit) {
                                            done = true;
                                        }
                                    }
                                    // The first reply expands 1 + CHUNK_COUNT versions and a version
                                    // query CHUNK_COUNT; reaching chunkLimit means the expanded chain
                                    // is used up and the next chunk must be fetched.
                                    if (iteration >= chunkLimit) break;
                                }
                                // Fewer than chunkLimit iterations means the chain ended inside
                                // this response, so no further version query is needed.
                                done = done || iteration < chunkLimit;
                                // need to do individual query for previous versions
                                if (!done) {
                                    // Later chunks come from a version query that expands exactly
                                    // CHUNK_COUNT levels, so the limit drops to 5. The query
                                    // starts from version, the oldest number reached, on the
                                    // current attachment's id.
                                    iteration = 0;
                                    chunkLimit = CHUNK_COUNT;
                                    JSONObject versionJson = getAttachmentVersionJson(remoteAttachment, version, parametersForVersion);
                                    nextJson = JsonUtils.getJsonOrNull(JsonUtils.getStringOrNull(versionJson, "content"));
                                    lastObj = (nextJson == null ? null
                                            : JsonUtils.getJsonOrNull(JsonUtils.getStringOrNull(nextJson, "history", "previousVersion")));
                                }
                            }
                        }
                        // Once the limit is reached, the remaining results of this page are
                        // skipped, and the outer loop's size test ends paging.
                        if (done)
                            break;
                    }
                }

                // Offsets advance 0, 50, 100 and so on.
                start += MAX_RESULTS;
            }
        }
        return attachmentList;
    }

    /**
     * A missing version becomes a ClientException naming the attachment title and version.
     */
    public JSONObject getAttachmentVersionJson(RemoteAttachment remoteAttachment, int version, Map<String, String> parameters)
            throws ClientException, RemoteRestException {
        try {
            return getAttachmentVersionJson(remoteAttachment.getIdString(), version, parameters);
        } catch (RemoteResourceNotFoundException e) {
            throw new ClientException("Attachment version " + version + " not found for attachment "
                    + quoteString(remoteAttachment.getTitle()) + ".");
        }
    }

    /**
     * Cloud uses the standard REST helper. Other servers use the pseudo helper with a JSON content
     * type on the same path under "/rest/experimental".
     */
    public JSONObject getAttachmentVersionJson(String attachmentId, int version, Map<String, String> parameters)
            throws ClientException, RemoteRestException {
        DefaultRequestHelper helper;
        String url = "/content/" + attachmentId + "/version/" + version;
        if (client.isCloud())
            helper = client.getRequestHelper();
        else {
            helper = client.getPseudoRequestHelper();
            helper.setContentType(DefaultRequestHelper.RequestContentType.JSON);
            url = "/rest/experimental" + url;
        }
        helper.setParameters(parameters);
        helper.makeRequest(url);
        return helper.getResponseJsonLegacy();
    }

    /**
     * With no pattern everything is included; otherwise a full match on the title or on the
     * version comment is enough. Example: "report.*" includes title "report-1.pdf" whatever its
     * comment.
     */
    protected boolean includeAttachment(RemoteAttachment remoteAttachment, Pattern matchingNamePattern) {
        boolean include = (matchingNamePattern == null
                || matchingNamePattern.matcher(remoteAttachment.getTitle()).matches()
                || matchingNamePattern.matcher(remoteAttachment.getVersion().getComment()).matches());
        return include;
    }

    /**
     * For each listed attachment, the replace map is loaded with its space, container, attachment
     * and URL values, then every run line is replaced, checked and executed. After a failed line,
     * later attachments are skipped unless the continue option is set; the current attachment's
     * remaining lines still run.
     */
    public String runFromAttachmentList(String cql, Long contentId, String spaceKey, int outputFormat, int limit, Pattern matchingPattern)
            throws ClientException, RemoteRestException {
        TrackingCounts trackingCounts = new TrackingCounts();
        List<RemoteAttachment> attachmentList = (StringUtils.isBlank(cql) ? getAttachmentList(contentId, spaceKey, limit, matchingPattern) : getAttachmentListCql(cql, limit, matchingPattern));
        List<String> lines = client.getRunFromLineList();
        boolean quiet = client.getJsapResult().userSpecified("quiet");
        boolean simulate = client.getJsapResult().userSpecified("simulate");
        boolean continueOnError = client.getJsapResult().userSpecified("continue");

        for (RemoteAttachment remoteAttachment : attachmentList) {
            if (trackingCounts.noBad() || continueOnError) {
                Map<String, String> replaceMap = client.getReplaceMap();
                replaceMap.put("space", remoteAttachment.getSpace().getKey());
                replaceMap.put("title", remoteAttachment.getContainer() == null ? "" : remoteAttachment.getContainer().getTitle());
                replaceMap.put("contentId", remoteAttachment.getContainer() == null ? "" : remoteAttachment.getContainer().getIdString());
                replaceMap.put("attachment", remoteAttachment.getTitle());
                replaceMap.put("attachmentId", remoteAttachment.getIdString());
                replaceMap.put("attachmentUrl", remoteAttachment.getVersion().getUrl());
                RemoteContent.ContentType containerType = RemoteContent.ContentType.toType(remoteAttachment.getContainer().getType());
                String containerId = remoteAttachment.getContainer().getIdString();
                // The contentId key is overwritten here with the container id, replacing the value
                // set a few lines above.
                replaceMap.put("contentId", containerId);
                // pageId or blogId is set according to the container type.
                if (RemoteContent.ContentType.PAGE.equals(containerType))
                    replaceMap.put("pageId", containerId);
                else if (RemoteContent.ContentType.BLOGPOST.equals(containerType))
                    replaceMap.put("blogId", containerId);

                // Lines are replaced again after updateLineWithCommon, so any text it adds also
                // goes through replacement.
                for (String line : lines) {
                    // need active replacement of current values
                    line = client.findReplace(line);
                    if (client.isActionLine(line, quiet)) {
                        line = client.updateLineWithCommon(line);
                        if (client.doSingleRunLine(client.findReplace(line), quiet, simulate))
                            trackingCounts.addGood();
                        else
                            trackingCounts.addBad();
                    }
                }
            }
        }

        return client.getRunActionCompletionMessage(trackingCounts, quiet);
    }

    /**
     * Renders the version list of one named attachment as CSV, with a header unless appending to
     * an existing file.
     */
    public String getAttachmentVersionList(RemoteContent remoteContent, String name, int limit, Pattern matchingPattern)
            throws ClientException, RemoteRestException {
        RemoteAttachment remoteAttachment = getAttachment(remoteContent.getId(), name, true);
        List<RemoteAttachmentVersion> attachmentList = getAttachmentVersionList(remoteAttachment, limit, matchingPattern);

        StringBuilder stringBuilder = new StringBuilder();
        if (! client.isExistingFileWithAppend()) {
            RemoteAttachmentVersion.appendCsvHeaderWithContainer(stringBuilder);
            stringBuilder.append("\n");
        }
        for (RemoteAttachmentVersion remoteAttachmentVersion : attachmentList) {
            remoteAttachmentVersion.appendCsvWithContainer(stringBuilder, client.getDateFormatHelper());
            stringBuilder.append("\n");
        }

        String message = attachmentList.size() + " attachment versions in list";
        return client.standardFinishNew(message, attachmentList.size() > 0, stringBuilder);
    }

    /**
     * Pages through an attachment's version endpoint, 50 per request with content expanded. A
     * version is kept when there is no pattern or its comment fully matches, and it gets a
     * back-reference to the attachment. Cloud uses the standard REST path; other servers use the
     * "/rest/experimental" prefix. A limit of 0 or less returns an empty list without a request.
     */
    public List<RemoteAttachmentVersion> getAttachmentVersionList(RemoteAttachment remoteAttachment, int limit, Pattern matchingNamePattern)
            throws ClientException, RemoteRestException {
        List<RemoteAttachmentVersion> attachmentVersionList = new ArrayList<RemoteAttachmentVersion>();
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("limit", Integer.toString(MAX_RESULTS));
        parameters.put("expand", "content");
        String url = "/content/" + remoteAttachment.getIdString() + "/version";
        DefaultRequestHelper helper;
        if (client.isCloud())
            helper = client.getRequestHelper();
        else {
            helper = client.getPseudoRequestHelper();
            url = "/rest/experimental" + url;
        }
        if (limit > 0) {
            int start = 0;

            while (true) {
                parameters.put("start", Integer.toString(start));
                helper.setParameters(parameters);
                helper.setContentType(DefaultRequestHelper.RequestContentType.JSON);
                helper.makeRequest(url);
                JSONObject jsonObject = helper.getResponseJson();

                JSONArray jsonArray = JsonUtils.getJsonArray(JsonUtils.getString(jsonObject, "results"));

                for (Object obj : jsonArray) {
                    if (obj instanceof JSONObject) {
                        RemoteAttachmentVersion remoteAttachmentVersion = new RemoteAttachmentVersion((JSONObject) obj, true, client.getServer());
                        if (matchingNamePattern == null || matchingNamePattern.matcher(remoteAttachmentVersion.getComment()).matches()) {
                            remoteAttachmentVersion.setAttachment(remoteAttachment);
                            attachmentVersionList.add(remoteAttachmentVersion);
                        }
                        // This break leaves only the loop over this page's results; the check
                        // below ends paging.
                        if (attachmentVersionList.size() >= limit) {
                            break;
                        }
                    }
                }
                // Example: 120 versions and a large limit take requests at start 0, 50 and 100;
                // the third returns 20, which is below 50, so paging stops.
                if (attachmentVersionList.size() >= limit || JsonUtils.getInteger(jsonObject, "size") < MAX_RESULTS) {
                    break;
                }
                start += MAX_RESULTS;
            }
        }
        return attachmentVersionList;
    }

    /**
     * Runs the action lines once per version of the named attachment, first setting attachment and
     * container values plus attachmentVersion and attachmentVersionUrl in the replace map. After a
     * failed line, later versions are skipped unless the continue option is set.
     */
    public String runFromAttachmentVersionList(RemoteContent remoteContent, String name, int limit, Pattern matchingPattern)
            throws ClientException, RemoteRestException {
        TrackingCounts trackingCounts = new TrackingCounts();
        RemoteAttachment remoteAttachment = getAttachment(remoteContent.getId(), name, true);
        List<RemoteAttachmentVersion> attachmentVersionList = getAttachmentVersionList(remoteAttachment, limit, matchingPattern);
        List<String> lines = client.getRunFromLineList();
        boolean quiet = client.getJsapResult().userSpecified("quiet");
        boolean simulate = client.getJsapResult().userSpecified("simulate");
        boolean continueOnError = client.getJsapResult().userSpecified("continue");

        for (RemoteAttachmentVersion remoteAttachmentVersion : attachmentVersionList) {
            if (trackingCounts.noBad() || continueOnError) {
                Map<String, String> replaceMap = client.getReplaceMap();
                replaceMap.put("space", remoteAttachmentVersion.getAttachment().getSpace().getKey());
                replaceMap.put("title", remoteAttachmentVersion.getAttachment().getContainer() == null ? "" : remoteAttachmentVersion.getAttachment().getContainer().getTitle());
                replaceMap.put("contentId", remoteAttachmentVersion.getAttachment().getContainer() == null ? "" : remoteAttachmentVersion.getAttachment().getContainer().getIdString());
                replaceMap.put("attachment", remoteAttachmentVersion.getAttachment().getTitle());
                replaceMap.put("attachmentId", remoteAttachmentVersion.getAttachment().getIdString());
                replaceMap.put("attachmentVersion", Integer.toString(remoteAttachmentVersion.getNumber()));
                replaceMap.put("attachmentVersionUrl", remoteAttachmentVersion.getUrl());
                for (String line : lines) {
                    // need active replacement of current values
                    line = client.findReplace(line);
                    if (client.isActionLine(line, quiet)) {
                        line = client.updateLineWithCommon(line);
                        // Replacement runs again after updateLineWithCommon, so any text it adds
                        // is also replaced before the line is run.
                        if (client.doSingleRunLine(client.findReplace(line), quiet, simulate))
                            trackingCounts.addGood();
                        else
                            trackingCounts.addBad();
                    }
                }
            }
        }

        return client.getRunActionCompletionMessage(trackingCounts, quiet);
    }
}
