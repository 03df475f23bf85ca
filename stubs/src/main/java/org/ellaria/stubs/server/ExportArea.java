// Stands in for the wiki server's exports and restore for the command-line client: page PDF
// export (an action URL and a long task), space export as XML, HTML (JSON-RPC exportSpace) or PDF
// (the pdfexport service), site export (exportSite), the temporary downloads they offer, and the
// restore of an XML export from a file on the server's machine. The files are plain: the XML
// holds each space with its permissions and its pages and blog posts (title, parent, body), the
// HTML shows the pages one after another, and the PDF (written with PDFBox) their titles and text.
// Attachments and comments are left out of the exports.
package org.ellaria.stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExportArea implements StandInWikiServer.Area {

    private static final int LINES_PER_PAGE = 45;

    private final WikiStore store;
    private final LongTaskArea tasks;
    /** The temporary downloads by id: content type and data. */
    private final Map<String, Object[]> downloads = new HashMap<>();

    public ExportArea(StandInWikiServer server) {
        this.store = server.getStore();
        this.tasks = server.getLongTasks();
        server.getRpc().register("confluenceservice-v2/exportSpace", (request, args) -> {
            WikiStore.Space space = space(RpcArea.arg(args, 0));
            String type = RpcArea.arg(args, 1);
            if (type.equals("TYPE_XML")) {
                return offer(request, space.key + "-xml-export.xml", "application/xml", xml(List.of(space)));
            } else if (type.equals("TYPE_HTML")) {
                return offer(request, space.key + "-html-export.html", "text/html", html(space));
            }
            throw new RpcArea.RpcException("Export type not supported: " + type);
        });
        // The arguments are ignored, so the real method's flag asking for attachments changes
        // nothing here.
        server.getRpc().register("confluenceservice-v2/exportSite", (request, args) -> offer(request, "site-export.xml",
                "application/xml", xml(store.getSpaces())));
        server.getRpc().register("pdfexport/exportSpace", (request, args) -> {
            WikiStore.Space space = space(RpcArea.arg(args, 0));
            return offer(request, space.key + ".pdf", "application/pdf", pdf(pages(space)));
        });
    }

    private WikiStore.Space space(String key) throws RpcArea.RpcException {
        WikiStore.Space space = store.getSpace(key);
        if (space == null) {
            throw new RpcArea.RpcException("No space with key " + key);
        }
        return space;
    }

    /** The pages and blog posts of a space, parents before their children. */
    private List<WikiStore.Content> pages(WikiStore.Space space) {
        List<WikiStore.Content> list = new ArrayList<>();
        for (WikiStore.Content content : store.getContents()) {
            if (content.space == space && content.containerId == null && "current".equals(content.status)) {
                list.add(content);
            }
        }
        list.sort((a, b) -> Integer.compare(store.getAncestors(a).size(), store.getAncestors(b).size()));
        return list;
    }

    /** Keeps the data as a temporary download and returns its URL. */
    private synchronized String offer(Request request, String name, String contentType, byte[] data) {
        String id = Long.toString(store.nextId());
        downloads.put(id, new Object[] { contentType, data });
        return request.getBaseUrl() + "/download/temp/" + id + "/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
    }

    @Override
    public boolean handle(Request request) throws IOException {
        if (request.is("GET", "/download/temp/[^/]+/[^/]+")) {
            Object[] download;
            synchronized (this) {
                download = downloads.get(request.segment(2));
            }
            if (download == null) {
                request.error(404, "No download at " + request.getPath());
            } else {
                request.bytes((String) download[0], (byte[]) download[1]);
            }
        } else if (request.getPath().equals("/spaces/flyingpdf/pdfpageexport.action")) {
            WikiStore.Content page = store.getContent(Long.parseLong(request.parameter("pageId", "0")));
            if (page == null) {
                request.respond(404, "text/html", "<html><body>Page not found</body></html>");
                return true;
            }
            String url = offer(request, page.getTitle() + ".pdf", "application/pdf", pdf(List.of(page)));
            String taskId = tasks.add("com.atlassian.confluence.extra.flyingpdf.exporttaskname.singlepage",
                    "Export complete. <a class=\"space-export-download-path\" href=\"" + url.substring(request.getBaseUrl().length())
                            + "\">Download here</a>", true);
            request.html("<html><head><meta name=\"ajs-taskId\" content=\"" + taskId + "\"></head><body>Exporting</body></html>");
        } else if (request.getPath().equals("/admin/restore-local-file.action")) {
            String fileName = request.parameter("localFileName", "");
            try {
                String message = restore(new File(fileName), request.getUser());
                String taskId = tasks.add("com.atlassian.confluence.importexport.restore", message, true);
                request.html("<html><head><meta name=\"ajs-taskId\" content=\"" + taskId + "\"><title>Importing Data - In Progress</title>"
                        + "</head><body>Importing Data - In Progress</body></html>");
            } catch (Exception e) {
                request.html("<html><body><div class=\"errorMessage\">Could not restore " + fileName + ": " + e.getMessage()
                        + "</div></body></html>");
            }
        } else {
            return false;
        }
        return true;
    }

    private byte[] xml(List<WikiStore.Space> spaces) throws RpcArea.RpcException {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = (Element) document.appendChild(document.createElement("export"));
            for (WikiStore.Space space : spaces) {
                Element spaceElement = (Element) root.appendChild(document.createElement("space"));
                spaceElement.setAttribute("key", space.key);
                spaceElement.setAttribute("name", space.name);
                spaceElement.setAttribute("description", space.description);
                space.permissions.forEach((entity, names) -> {
                    Element element = (Element) spaceElement.appendChild(document.createElement("permission"));
                    element.setAttribute("entity", entity);
                    element.setTextContent(String.join(",", names));
                });
                for (WikiStore.Content content : pages(space)) {
                    Element element = (Element) spaceElement.appendChild(document.createElement("content"));
                    element.setAttribute("type", content.type);
                    element.setAttribute("title", content.getTitle());
                    WikiStore.Content parent = content.parentId == null ? null : store.getContent(content.parentId);
                    if (parent != null) {
                        element.setAttribute("parent", parent.getTitle());
                    }
                    if (space.homePageId != null && space.homePageId == content.id) {
                        element.setAttribute("home", "true");
                    }
                    element.setTextContent(content.current().body);
                }
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            transformer.transform(new DOMSource(document), new StreamResult(out));
            return out.toByteArray();
        } catch (Exception e) {
            throw new RpcArea.RpcException("Export failed: " + e);
        }
    }

    private byte[] html(WikiStore.Space space) {
        StringBuilder html = new StringBuilder("<html><head><title>").append(space.name).append("</title></head><body>\n");
        for (WikiStore.Content content : pages(space)) {
            html.append("<h1>").append(content.getTitle()).append("</h1>\n").append(content.current().body).append('\n');
        }
        return html.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Each title, then its text without markup, in lines of at most 90 characters. */
    private static byte[] pdf(List<WikiStore.Content> contents) {
        List<String> lines = new ArrayList<>();
        for (WikiStore.Content content : contents) {
            lines.add(content.getTitle());
            String text = content.current().body.replaceAll("<[^>]*>", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
                    .replaceAll("[^\\x20-\\x7E\\xA0-\\xFF]", "?").replaceAll("\\s+", " ").trim();
            for (int pos = 0; pos < text.length(); pos += 90) {
                lines.add(text.substring(pos, Math.min(text.length(), pos + 90)));
            }
            lines.add("");
        }
        try (PDDocument document = new PDDocument()) {
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            for (int first = 0; first < lines.size(); first += LINES_PER_PAGE) {
                PDPage page = new PDPage();
                document.addPage(page);
                try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
                    stream.beginText();
                    stream.setFont(font, 11);
                    stream.setLeading(15);
                    stream.newLineAtOffset(50, 740);
                    for (String line : lines.subList(first, Math.min(lines.size(), first + LINES_PER_PAGE))) {
                        stream.showText(line);
                        stream.newLine();
                    }
                    stream.endText();
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new java.io.UncheckedIOException("PDF export failed", e);
        }
    }

    /** Makes the spaces of an XML export anew, replacing those of the same keys. */
    private String restore(File file, WikiStore.User user) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        NodeList spaces = document.getElementsByTagName("space");
        int count = 0;
        synchronized (store) {
            for (int i = 0; i < spaces.getLength(); i++) {
                Element spaceElement = (Element) spaces.item(i);
                if (store.getSpace(spaceElement.getAttribute("key")) != null) {
                    store.removeSpace(spaceElement.getAttribute("key"));
                }
                WikiStore.Space space = store.addSpace(spaceElement.getAttribute("key"), spaceElement.getAttribute("name"));
                space.description = spaceElement.getAttribute("description");
                NodeList permissions = spaceElement.getElementsByTagName("permission");
                for (int j = 0; j < permissions.getLength(); j++) {
                    Element element = (Element) permissions.item(j);
                    space.permissions.put(element.getAttribute("entity"), new TreeSet<>(List.of(element.getTextContent().split(","))));
                }
                Map<String, WikiStore.Content> byTitle = new HashMap<>();
                NodeList contents = spaceElement.getElementsByTagName("content");
                for (int j = 0; j < contents.getLength(); j++) {
                    Element element = (Element) contents.item(j);
                    WikiStore.Content content = store.addContent(element.getAttribute("type"), space, element.getAttribute("title"),
                            element.getTextContent(), user);
                    WikiStore.Content parent = byTitle.get(element.getAttribute("parent"));
                    content.parentId = parent == null ? null : parent.id;
                    byTitle.put(content.getTitle(), content);
                    if (element.hasAttribute("home")) {
                        space.homePageId = content.id;
                    }
                    count++;
                }
            }
        }
        return "Import complete: " + spaces.getLength() + " spaces and " + count + " pages restored.";
    }
}
