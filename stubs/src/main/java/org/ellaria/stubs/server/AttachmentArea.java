// Stands in for the wiki server's attachments that the command-line client uploads, lists,
// downloads and prunes: an attachment is content of type attachment on a page or blog post (its
// container), titled by its file name, whose versions each keep their bytes and media type.
// Multipart uploads are read with commons-fileupload. Removing one by id and its labels are the
// content resources'.
package org.ellaria.stubs.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.fileupload.MultipartStream;
import org.json.simple.JSONObject;

/**
 * Routes on the path after rewriting the experimental prefix to the api one: downloads, the
 * version-removal action, and content routes for attachment lists, uploads and versions, answering
 * false for anything else so another area can take it. Bytes live in a map keyed by attachment id
 * and version number beside the store's own content, and upload checks names and adds under the
 * store's lock.
 */
@SuppressWarnings("unchecked")
public class AttachmentArea implements StandInWikiServer.Area {

    private static final Pattern DISPOSITION = Pattern.compile("(?i)content-disposition:.*?\\bname=\"([^\"]*)\"(?:;\\s*filename=\"([^\"]*)\")?");
    private static final Pattern TYPE = Pattern.compile("(?i)content-type:\\s*([^;\\r\\n]+)");

    /** The bytes and media type of one version of an attachment. */
    private static class Data {
        final byte[] bytes;
        final String mediaType;

        Data(byte[] bytes, String mediaType) {
            this.bytes = bytes;
            this.mediaType = mediaType;
        }
    }

    private final WikiStore store;
    /** By attachment id and version number. */
    private final Map<String, Data> data = new HashMap<>();

    public AttachmentArea(WikiStore store) {
        this.store = store;
    }

    @Override
    public boolean handle(Request request) throws IOException {
        String path = request.getPath().replaceFirst("^/rest/experimental/", "/rest/api/");
        Matcher matcher = Pattern.compile("/rest/api/content/(\\d+)/(child/attachment(?:/(\\d+)/data)?|version(?:/(\\d+))?)").matcher(path);
        if (path.startsWith("/download/attachments/")) {
            download(request);
        } else if (path.equals("/json/removeattachmentversion.action")) {
            removeVersion(request);
        } else if (!matcher.matches()) {
            return false;
        } else {
            WikiStore.Content content = store.getContent(Long.parseLong(matcher.group(1)));
            boolean onAttachment = content != null && "attachment".equals(content.type);
            if (matcher.group(2).startsWith("version") && !onAttachment) {
                return false;
            } else if (content == null || !"current".equals(content.status)) {
                request.error(404, "No content found with id: " + matcher.group(1));
            } else if (matcher.group(2).startsWith("version")) {
                versions(request, content, matcher.group(4));
            } else if (request.getMethod().equals("GET") && matcher.group(3) == null) {
                list(request, content);
            } else if (request.getMethod().equals("POST")) {
                // Only POST uploads; a PUT, which the wiki server's REST API takes as
                // add-or-update by file name, falls to the false below.
                upload(request, content, matcher.group(3));
            } else {
                return false;
            }
        }
        return true;
    }

    private Data data(WikiStore.Content attachment, WikiStore.Version version) {
        return data.get(attachment.id + "/" + version.number);
    }

    /** An attachment's JSON at one of its versions. */
    private JSONObject json(WikiStore.Content attachment, WikiStore.Version version, String baseUrl) {
        JSONObject json = store.contentJson(attachment, baseUrl, false);
        Data versionData = data(attachment, version);
        json.put("id", "att" + attachment.id);
        json.put("title", version.title);
        json.put("version", store.versionJson(attachment, version));
        JSONObject metadata = new JSONObject();
        metadata.put("mediaType", versionData.mediaType);
        metadata.put("comment", version.message);
        metadata.put("labels", WikiStore.labelsJson(attachment.labels));
        json.put("metadata", metadata);
        JSONObject extensions = new JSONObject();
        extensions.put("mediaType", versionData.mediaType);
        extensions.put("fileSize", versionData.bytes.length);
        extensions.put("comment", version.message);
        json.put("extensions", extensions);
        JSONObject links = WikiStore.links(baseUrl, "/pages/viewpageattachments.action?pageId=" + attachment.containerId,
                "/rest/api/content/att" + attachment.id);
        links.put("download", "/download/attachments/" + attachment.containerId + "/"
                + URLEncoder.encode(version.title, StandardCharsets.UTF_8).replace("+", "%20") + "?version=" + version.number + "&api=v2");
        json.put("_links", links);
        return json;
    }

    /** The current attachments of a content, or the one with the file name given. */
    private List<WikiStore.Content> attachments(WikiStore.Content container, String fileName) {
        List<WikiStore.Content> list = new ArrayList<>();
        for (WikiStore.Content content : store.getContents()) {
            if ("attachment".equals(content.type) && "current".equals(content.status) && Long.valueOf(container.id).equals(content.containerId)
                    && (fileName == null || fileName.equals(content.getTitle()))) {
                list.add(content);
            }
        }
        return list;
    }

    private void list(Request request, WikiStore.Content container) throws IOException {
        List<JSONObject> results = new ArrayList<>();
        for (WikiStore.Content attachment : attachments(container, request.parameter("filename"))) {
            results.add(json(attachment, attachment.current(), request.getBaseUrl()));
        }
        int start = Math.min(request.intParameter("start", 0), results.size());
        request.json(200, WikiStore.list(results.subList(start, Math.min(results.size(), start + request.intParameter("limit", 25)))));
    }

    /** A new attachment, or with the attachment's id a new version of it, from a multipart body. */
    private void upload(Request request, WikiStore.Content container, String attachmentId) throws IOException {
        // No X-Atlassian-Token header is checked, where the wiki server turns away a multipart
        // upload without it.
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        String mediaType = "application/octet-stream";
        byte[] bytes = null;
        String type = request.getHeader("Content-Type");
        int pos = type == null ? -1 : type.indexOf("boundary=");
        if (pos < 0) {
            request.error(400, "A multipart body is required.");
            return;
        }
        MultipartStream stream = new MultipartStream(new ByteArrayInputStream(request.getBodyBytes()),
                type.substring(pos + 9).replace("\"", "").getBytes(StandardCharsets.ISO_8859_1), 4096, null);
        for (boolean next = stream.skipPreamble(); next; next = stream.readBoundary()) {
            String headers = stream.readHeaders();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            stream.readBodyData(out);
            Matcher disposition = DISPOSITION.matcher(headers);
            Matcher partType = TYPE.matcher(headers);
            if (!disposition.find()) {
                continue;
            } else if (disposition.group(2) != null) {
                fileName = disposition.group(2);
                mediaType = partType.find() ? partType.group(1).trim() : mediaType;
                bytes = out.toByteArray();
            } else {
                fields.put(disposition.group(1), out.toString(StandardCharsets.UTF_8));
            }
        }
        if (bytes == null) {
            request.error(400, "No file in the upload.");
            return;
        }
        synchronized (store) {
            WikiStore.Content attachment = attachmentId == null ? null : store.getContent(Long.parseLong(attachmentId));
            if (attachmentId != null && (attachment == null || !Long.valueOf(container.id).equals(attachment.containerId))) {
                request.error(404, "No attachment " + attachmentId + " on content " + container.id);
                return;
            } else if (attachmentId == null && !attachments(container, fileName).isEmpty()) {
                request.error(400, "Cannot add a new attachment with same file name as an existing attachment: " + fileName);
                return;
            }
            WikiStore.Version version;
            if (attachment == null) {
                attachment = store.addContent("attachment", container.space, fileName, "", request.getUser());
                attachment.containerId = container.id;
                version = attachment.current();
                version.message = fields.getOrDefault("comment", "");
                version.minorEdit = Boolean.parseBoolean(fields.get("minorEdit"));
            } else {
                version = store.addVersion(attachment, fileName, "", request.getUser(), fields.get("comment"),
                        Boolean.parseBoolean(fields.get("minorEdit")));
            }
            data.put(attachment.id + "/" + version.number, new Data(bytes, mediaType));
            JSONObject json = json(attachment, version, request.getBaseUrl());
            request.json(200, attachmentId == null ? WikiStore.list(List.of(json)) : json);
        }
    }

    /** Copies the current version of a content's attachments to another content. */
    void copy(WikiStore.Content from, WikiStore.Content to, WikiStore.User user) {
        for (WikiStore.Content attachment : attachments(from, null)) {
            WikiStore.Content copy = store.addContent("attachment", to.space, attachment.getTitle(), "", user);
            copy.containerId = to.id;
            data.put(copy.id + "/1", data(attachment, attachment.current()));
        }
    }

    /** The versions of an attachment, newest first, or the one numbered. */
    private void versions(Request request, WikiStore.Content attachment, String number) throws IOException {
        List<JSONObject> results = new ArrayList<>();
        for (int i = attachment.versions.size() - 1; i >= 0; i--) {
            WikiStore.Version version = attachment.versions.get(i);
            JSONObject json = store.versionJson(attachment, version);
            json.put("content", json(attachment, version, request.getBaseUrl()));
            if (number != null && Integer.toString(version.number).equals(number)) {
                request.json(200, json);
                return;
            }
            results.add(json);
        }
        if (number != null) {
            request.error(404, "No version " + number + " of attachment " + attachment.id);
            return;
        }
        int start = Math.min(request.intParameter("start", 0), results.size());
        request.json(200, WikiStore.list(results.subList(start, Math.min(results.size(), start + request.intParameter("limit", 25)))));
    }

    /** /download/attachments/{container id}/{file name}?version=N (by default the current one). */
    private void download(Request request) throws IOException {
        String[] segments = request.getPath().split("/", 5);
        WikiStore.Content container = segments.length < 5 || ContentArea.parseId(segments[3]) == null ? null
                : store.getContent(ContentArea.parseId(segments[3]));
        List<WikiStore.Content> found = container == null ? List.of() : attachments(container, segments[4]);
        for (WikiStore.Content attachment : found) {
            for (WikiStore.Version version : attachment.versions) {
                if (Integer.toString(version.number).equals(request.parameter("version", Integer.toString(attachment.current().number)))) {
                    request.bytes(data(attachment, version).mediaType, data(attachment, version).bytes);
                    return;
                }
            }
        }
        request.respond(404, "text/html", "<html><body>Attachment not found</body></html>");
    }

    /** Removes one version of a content's attachment; the last version left stays. A failure answers {errorMessage}. */
    private void removeVersion(Request request) throws IOException {
        WikiStore.Content container = ContentArea.parseId(request.parameter("pageId", "")) == null ? null
                : store.getContent(ContentArea.parseId(request.parameter("pageId")));
        List<WikiStore.Content> found = container == null ? List.of() : attachments(container, request.parameter("fileName", ""));
        String problem = found.isEmpty() ? "No attachment " + request.parameter("fileName") + " on page " + request.parameter("pageId") + "."
                : found.get(0).versions.size() < 2 ? "The only version of an attachment cannot be removed. Remove the attachment." : null;
        synchronized (store) {
            if (problem == null && !found.get(0).versions.removeIf(version -> request.parameter("version", "").equals(Integer.toString(version.number)))) {
                problem = "No version " + request.parameter("version") + " of attachment " + request.parameter("fileName") + ".";
            }
        }
        if (problem != null) {
            JSONObject json = new JSONObject();
            json.put("errorMessage", problem);
            request.json(200, json);
        } else {
            request.html("<html><body>Version removed.</body></html>");
        }
    }
}
