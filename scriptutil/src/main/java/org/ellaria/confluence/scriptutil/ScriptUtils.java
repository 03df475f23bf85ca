package org.ellaria.confluence.scriptutil;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.datacentercompatibility.HostLicenseInformation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.apache.commons.lang.time.StopWatch;
import org.ellaria.confluence.macroutil.MacroInfo;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers shared by the macros, by area: macro parameters, tables and CSV, text and HTML,
 * streams and files, URLs and application links, rendering, analytics. New helpers go to the end
 * of their area.
 */
public class ScriptUtils {

	private static final Logger log = LoggerFactory.getLogger(ScriptUtils.class);

	/**
	 * Seeded with the start time, so ids stay unique across restarts as well.
	 */
	private static final AtomicLong uniqueId = new AtomicLong(System.currentTimeMillis());

	/**
	 * Milliseconds to wait for a server to connect and to answer.
	 */
	private static final int URL_TIMEOUT = 60000;

	/**
	 * A table start or end tag; group 1 is the "/" of an end tag.
	 */
	private static final Pattern TABLE_TAG = Pattern.compile("(?i)<(/)?table(?=[\\s>/])[^>]*>?");

	// ----- macro parameters

	/**
	 * A parameter as a boolean: "true" in any case is true, any other value false; an absent or
	 * blank value gives the default.
	 */
	public static boolean getBoolean(String name, boolean defaultValue, Map<String, String> params) {
		// Unlike the MacroInfo overload, reads a plain map; a null map gives the default.
		String value = (params == null) ? null : params.get(name);
		if (value == null || value.trim().isEmpty()) {
			return defaultValue;
		}
		// "yes" or "1" give false, not the default.
		return Boolean.parseBoolean(value.trim());
	}

	/**
	 * The macro's parameter as a boolean (MacroParameterStorage.getBoolean).
	 */
	public static boolean getBoolean(String name, boolean defaultValue, MacroInfo info) {
		return info.getMacroParams().getBoolean(name, defaultValue);
	}

	/**
	 * A parameter as a number; an absent or blank value gives the default.
	 *
	 * @throws MacroExecutionException when the value is not a whole number
	 */
	public static int getInteger(String name, int defaultValue, MacroInfo info) throws MacroExecutionException {
		String value = info.getMacroParamsMap().get(name);
		if (value == null || value.trim().isEmpty()) {
			return defaultValue;
		}
		try {
			// Spaces around are allowed: " 12 " gives 12; "1.5" or a number beyond int's range
			// throws.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new MacroExecutionException("Parameter " + name + " must be a whole number: " + value);
		}
	}

	/**
	 * Logs the macro's parameters at debug level.
	 */
	public static void logParams(MacroInfo info) {
		for (Map.Entry<String, String> param : info.getMacroParamsMap().entrySet()) {
			log.debug("parameter {}: {}", param.getKey(), param.getValue());
		}
	}

	/**
	 * Parses "key=value|key=value|" into a map, keys and values trimmed; empty for null.
	 */
	public static Map<String, String> getMap(String text) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (text != null) {
			for (String entry : text.split("\\|")) {
				int equals = entry.indexOf('=');
				// An entry with no "=" or an empty key is skipped, a later equal key replaces the
				// value, and only the first "=" splits: "a=1|b|=2|a=3|" gives {a=3}, and "a=b=c"
				// gives a as "b=c".
				if (equals > 0) {
					map.put(entry.substring(0, equals).trim(), entry.substring(equals + 1).trim());
				}
			}
		}
		return map;
	}

	/**
	 * The text as a number; null for null, blank or what is no number.
	 */
	public static Integer getIntegerOrNull(String text) {
		try {
			// Integer.valueOf rejects "", so blank text also gives null through the exception.
			return (text == null) ? null : Integer.valueOf(text.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * The request parameters that a rendering on behalf of a request carries in its conversion
	 * context (property org.ellaria.confluence.cache.request_parameters, "&amp;a=1&amp;b=2"); null
	 * when it carries none.
	 */
	public static String getCachePsuedoRequestParameters(MacroInfo info) {
		ConversionContext context = info.getConversionContext();
		return (context == null) ? null : (String) context.getProperty("org.ellaria.confluence.cache.request_parameters");
	}

	// ----- tables and CSV

	/**
	 * A number unique within this process.
	 */
	public static long getUniqueId() {
		// incrementAndGet gives concurrent callers distinct numbers without a lock.
		return uniqueId.incrementAndGet();
	}

	/**
	 * Column types as the quoted list the table sorter's script takes: "S,I,M(YYYY-MM-DD)" gives
	 * "'S','I','M(YYYY-MM-DD)'". Commas within parentheses belong to the type.
	 */
	public static String generateColumnTypesString(String types) {
		List<String> list = new ArrayList<String>();
		if (types != null) {
			int depth = 0;
			StringBuilder type = new StringBuilder();
			for (char c : types.toCharArray()) {
				if (c == ',' && depth == 0) {
					list.add(type.toString());
					type.setLength(0);
					continue;
				}
				// A stray ")" leaves depth at 0 instead of taking it below zero, which would keep
				// every later comma inside a type.
				depth += (c == '(') ? 1 : (c == ')' && depth > 0) ? -1 : 0;
				type.append(c);
			}
			// The last type has no comma after it; "" gives one empty type, which the list
			// overload turns into "".
			list.add(type.toString());
		}
		return generateColumnTypesString(list);
	}

	public static String generateColumnTypesString(List<String> types) {
		StringBuilder result = new StringBuilder();
		// A single blank type means none: "" gives "", not "''".
		if (types != null && !(types.size() == 1 && types.get(0).trim().isEmpty())) {
			for (String type : types) {
				if (result.length() > 0) {
					result.append(',');
				}
				// Quotes are removed so that none ends the script's string: "a'b" gives "'ab'".
				result.append('\'').append((type == null) ? "" : type.trim().replace("'", "")).append('\'');
			}
		}
		return result.toString();
	}

	/**
	 * The opening tag of a table that the table sorter works on: its id (none for a blank one), the
	 * host's table class and the other attributes as given (" data-x=\"1\"").
	 */
	public static String getStandardTableHtml(MacroInfo info, String tableId, String otherAttributes) throws MacroExecutionException {
		String id = (tableId == null || tableId.trim().isEmpty()) ? "" : " id=\"" + tableId + "\"";
		// otherAttributes follow the class directly, so they must start with a space.
		return "<table" + id + " class=\"confluenceTable\"" + ((otherAttributes == null) ? "" : otherAttributes) + ">";
	}

	/**
	 * Parses CSV data into one flat list of fields. Each row end in the data adds an element that
	 * holds the end-of-line character, so that the rows can be told apart; a last row without a
	 * line end adds none. A field that starts with the quote character runs to the closing quote,
	 * and a doubled quote within it stands for one quote. When the end-of-line character is a line
	 * feed, a carriage return before it is dropped. The delimiter "pipe" stands for "|".
	 */
	public static List<String> csvDataAsList(String data, String delimiter, char quote, char eol) throws MacroExecutionException {
		List<String> values = new ArrayList<String>();
		if (data == null) {
			return values;
		}
		delimiter = "pipe".equals(delimiter) ? "|" : delimiter;
		String eolString = String.valueOf(eol);
		StringBuilder field = new StringBuilder();
		boolean fieldStarted = false;
		int i = 0;
		while (i < data.length()) {
			char c = data.charAt(i);
			// A quote opens a quoted value only at a field's start; within an unquoted field it is
			// kept as text, so a"b stays a"b.
			if (!fieldStarted && c == quote) {
				int end = i + 1;
				while (true) {
					int close = data.indexOf(quote, end);
					if (close < 0) {
						throw new MacroExecutionException("CSV data has a quoted value without its closing quote: " + data.substring(i));
					}
					field.append(data, end, close);
					// A doubled quote adds one quote and the search goes on after it: "a""b" gives
					// a"b.
					if (close + 1 < data.length() && data.charAt(close + 1) == quote) {
						field.append(quote);
						end = close + 2;
					} else {
						i = close + 1;
						break;
					}
				}
				// Text after the closing quote joins the same field: "ab"c, gives abc.
				fieldStarted = true;
			} else if (!delimiter.isEmpty() && data.startsWith(delimiter, i)) {
				values.add(field.toString());
				field.setLength(0);
				fieldStarted = false;
				i += delimiter.length();
			} else if (c == eol || (eol == '\n' && c == '\r' && i + 1 < data.length() && data.charAt(i + 1) == '\n')) {
				values.add(field.toString());
				values.add(eolString);
				field.setLength(0);
				fieldStarted = false;
				i += (c == eol) ? 1 : 2;
			} else {
				field.append(c);
				fieldStarted = true;
				i++;
			}
		}
		// Adds the last field unless the data ended just after a row end: "a,b" gives [a, b],
		// "a,b\n" gives [a, b, \n], "a," gives [a, ""] and "" gives [].
		if (fieldStarted || field.length() > 0 || (!values.isEmpty() && !eolString.equals(values.get(values.size() - 1)))) {
			values.add(field.toString());
		}
		log.debug("csv values: {}", values.size());
		return values;
	}

	/**
	 * A unique suffix for names of one rendering, such as the name of an image map: the key's
	 * count of calls within the rendering's context, or a number unique within this process
	 * outside of one.
	 */
	public static String getUniqueId(String key, MacroInfo info) {
		ConversionContext context = info.getConversionContext();
		if (context == null) {
			return Long.toString(getUniqueId());
		}
		String property = "org.ellaria.confluence.scriptutil.uniqueId." + key;
		// The property defaults to 0, so the first call of a rendering gives "1"; each key counts
		// on its own.
		Integer count = (Integer) context.getProperty(property, 0) + 1;
		context.setProperty(property, count);
		return count.toString();
	}

	/**
	 * The index of the next table start tag at or after from; the length of the HTML when there is
	 * none.
	 */
	public static int findTableIndex(String html, int from) {
		Matcher matcher = TABLE_TAG.matcher(html);
		// A negative from searches from the start; end tags are stepped over until a start tag is
		// found.
		while (from < html.length() && matcher.find(Math.max(from, 0))) {
			if (matcher.group(1) == null) {
				return matcher.start();
			}
			from = matcher.end();
		}
		return html.length();
	}

	/**
	 * The index just after the end tag of the table whose start tag is at (or began before) from,
	 * tables within it skipped; the length of the HTML when it is not closed.
	 */
	public static int findMatchedEndTableIndex(String html, int from) {
		int start = Math.max(from, 0);
		// Skipping the "<table" at from keeps the table's own start tag from counting as nested.
		// For "<table><table></table></table>x" and from 0, the nested pair brings depth to 1 and
		// back, and the last end tag gives 30.
		if (html.regionMatches(true, start, "<table", 0, 6)) {
			start += 6;
		}
		Matcher matcher = TABLE_TAG.matcher(html);
		int depth = 0;
		while (start < html.length() && matcher.find(start)) {
			if (matcher.group(1) == null) {
				depth++;
			} else if (depth-- == 0) {
				return matcher.end();
			}
			start = matcher.end();
		}
		return html.length();
	}

	/**
	 * The start tag of a table: its id (none when blank), the host's table class (unless the other
	 * attributes name a class), and the other attributes; with applyParameters, also the style,
	 * width and border parameters of the macro.
	 */
	public static String getStandardTableHtml(MacroInfo info, String tableId, String otherAttributes, boolean applyParameters) throws MacroExecutionException {
		String others = (otherAttributes == null) ? "" : otherAttributes.trim();
		StringBuilder html = new StringBuilder("<table");
		if (tableId != null && !tableId.trim().isEmpty()) {
			html.append(" id=\"").append(tableId.trim()).append('"');
		}
		// A class at the start of the other attributes, or after a space, keeps the host's class
		// out, so the tag gets one class attribute.
		if (!others.matches("(?is).*(^|\\s)class\\s*=.*")) {
			html.append(" class=\"confluenceTable\"");
		}
		if (applyParameters) {
			for (String name : new String[] {"style", "width", "border"}) {
				String value = info.getMacroParamsMap().get(name);
				if (value != null && !value.trim().isEmpty()) {
					// Parameter values are HTML-encoded so that a quote can't end the attribute;
					// the other attributes go in as given.
					html.append(' ').append(name).append("=\"").append(HtmlUtil.htmlEncode(value.trim())).append('"');
				}
			}
		}
		// The other attributes come last and are trimmed, so unlike the three-argument overload
		// they need no leading space.
		if (!others.isEmpty()) {
			html.append(' ').append(others);
		}
		return html.append('>').toString();
	}

	/**
	 * The styles of a parameter such as columnStyles or rowStyles: a comma-separated list, one
	 * style for each column or row; a style with commas is quoted. Empty when not given.
	 */
	public static List<String> getStyles(MacroInfo info, String paramName) throws MacroExecutionException {
		List<String> styles = new ArrayList<String>();
		String value = info.getMacroParamsMap().get(paramName);
		if (value != null && !value.trim().isEmpty()) {
			// Parsed as CSV with '"' quotes: a:1,"b:2,c:3" gives [a:1, b:2,c:3]. Row-end markers
			// are dropped, so a line end separates styles too; an unclosed quote throws.
			for (String style : csvDataAsList(value.trim(), ",", '"', '\n')) {
				if (!"\n".equals(style)) {
					styles.add(style.trim());
				}
			}
		}
		return styles;
	}

	// ----- text and HTML

	/**
	 * The text with the editor's non-breaking spaces (the character and its entity) as plain
	 * spaces; null stays null.
	 */
	public static String replaceEditorBlank(String text) {
		return (text == null) ? null : text.replace("&nbsp;", " ").replace('\u00A0', ' ');
	}

	/**
	 * Whether the message holds a link (an a element), such as the one that asks a user to
	 * authorise an application link.
	 */
	public static boolean checkForhyperlinkTag(String message) {
		// (?s) lets a link span lines; "<a>" with no attributes does not count.
		return message != null && Pattern.compile("(?is)<a([^>]+)>(.+?)</a>").matcher(message).find();
	}

	/**
	 * Trims white space, blank lines included; null stays null.
	 */
	public static String trim(String text) {
		return (text == null) ? null : text.trim();
	}

	/**
	 * The items joined by the separator; "" for null, a null item as "".
	 */
	public static String toSeparatedString(List<String> items, String separator) {
		List<String> values = new ArrayList<String>();
		if (items != null) {
			for (String item : items) {
				values.add((item == null) ? "" : item);
			}
		}
		// An empty or null list gives ""; a null item still adds its separator: [a, null] with ","
		// gives "a,".
		return String.join(separator, values);
	}

	/**
	 * The text with its arguments ({0}, {1}, ...) in the translations given.
	 */
	public static String getText(I18NBean i18nBean, String key, Object... arguments) {
		return i18nBean.getText(key, arguments);
	}

	/**
	 * A value for an HTML page: encoded in anti-XSS mode, else as it is (it may hold markup).
	 */
	public static String handleHtmlValue(String value, boolean antiXssMode) throws MacroExecutionException {
		return antiXssMode ? HtmlUtil.htmlEncode(value) : value;
	}

	/**
	 * A value for a cell of a wiki-markup table: the characters that wiki markup reads as
	 * formatting, links, macros or cell borders are escaped with a backslash; null gives "".
	 */
	public static String ensureWikiValue(String value) throws MacroExecutionException {
		// Each matched character gets one backslash before it: "a|b" gives "a\|b", and a backslash
		// becomes two.
		return (value == null) ? "" : value.replaceAll("([\\\\|\\[\\]{}*_^~+?!-])", "\\\\$1");
	}

	/**
	 * Removes the tags that make a whole document (doctype, xml declaration, html, body), so that
	 * the rest fits into a page. The head goes with its content, unless head is true: then only
	 * its tags go and its content (styles, scripts) stays.
	 */
	public static String removeSpecificHtmlTags(String html, boolean head) {
		if (html == null) {
			return null;
		}
		String result = html.replaceAll("(?is)<!DOCTYPE[^>]*>|<\\?xml[^>]*\\?>|</?html(\\s[^>]*)?>|</?body(\\s[^>]*)?>", "");
		// The lazy .*? ends at the first "</head>" and (?s) lets it cross lines. The name must be
		// followed by a space or ">", so "<header>" stays in both branches, as "<bodyx>" does
		// above.
		result = head ? result.replaceAll("(?is)</?head(\\s[^>]*)?>", "") : result.replaceAll("(?is)<head(\\s[^>]*)?>.*?</head>", "");
		return result;
	}

	/**
	 * True when the HTML holds what runs script (removeScripts); false for null or blank.
	 */
	public static boolean hasXssContent(String html) {
		return html != null && !html.trim().isEmpty() && removeScripts(Jsoup.parseBodyFragment(html));
	}

	/**
	 * The HTML with what runs script removed (removeScripts); every other element and attribute
	 * stays.
	 */
	public static String cleanXssInHtml(String html) {
		if (html == null) {
			return null;
		}
		Document document = Jsoup.parseBodyFragment(html);
		removeScripts(document);
		// Without pretty printing, the HTML that stays keeps its own white space and line breaks.
		document.outputSettings().prettyPrint(false);
		return document.body().html();
	}

	/**
	 * Removes script elements, event handler attributes ("on..."), and attributes holding a
	 * javascript: URL; true when there was any.
	 */
	private static boolean removeScripts(Document document) {
		boolean found = false;
		for (Element element : document.getAllElements()) {
			if (element.normalName().equals("script")) {
				element.remove();
				found = true;
				continue;
			}
			for (Attribute attribute : element.attributes().asList()) {
				if (attribute.getKey().toLowerCase().startsWith("on")
						|| attribute.getValue().replaceAll("[\\s\\x00-\\x1f]", "").toLowerCase().startsWith("javascript:")) {
					element.removeAttr(attribute.getKey());
					found = true;
				}
			}
		}
		return found;
	}

	/**
	 * Removes the paragraph tags the editor wraps around a body: the opening tag at its start and
	 * the first closing tag after it.
	 */
	public static String stripFirstParagraphTags(String body) {
		if (body == null || !body.trim().startsWith("<p>")) {
			return body;
		}
		// substring(3) drops "<p>" and only the first "</p>" goes: "<p>a</p><p>b</p>" gives
		// "a<p>b</p>". A body that starts with "<p class=...>" is returned as it is, untrimmed.
		String rest = body.trim().substring(3);
		int end = rest.indexOf("</p>");
		return (end < 0) ? rest : rest.substring(0, end) + rest.substring(end + 4);
	}

	/**
	 * HTML entities (named and numeric) turned back into their characters.
	 */
	public static String htmlDecode(String html) {
		// false: entities are read as in text, not as in an attribute value.
		return (html == null) ? null : Parser.unescapeEntities(html, false);
	}

	/**
	 * The id of an anchor as the page shows it: the page title and the anchor name, without their
	 * white space, joined by "-".
	 */
	public static String generateAnchor(PageContext pageContext, String anchor) {
		String title = (pageContext == null || pageContext.getPageTitle() == null) ? "" : pageContext.getPageTitle().replaceAll("\\s", "");
		// Title "My Page" and anchor "Part 1" give "MyPage-Part1"; with no page, "-Part1". anchor
		// must not be null.
		return title + "-" + anchor.replaceAll("\\s", "");
	}

	// ----- streams and files

	/**
	 * Reads the stream to its end and closes it; a blank encoding is UTF-8.
	 */
	public static String getStreamAsString(InputStream in, String encoding) throws IOException {
		try (InputStream stream = in) {
			return new String(stream.readAllBytes(), charset(encoding));
		}
	}

	/**
	 * Reads the stream in the encoding of the macro's "encoding" parameter.
	 */
	public static String getStreamAsString(MacroInfo info, InputStream in) throws IOException {
		// The parameter defaults to "", which reads as UTF-8.
		return getStreamAsString(in, info.getMacroParams().getString("encoding", ""));
	}

	public static String getFileAsString(File file, String encoding) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), charset(encoding));
	}

	public static void closeInputStream(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				log.debug("close: {}", e.toString());
			}
		}
	}

	public static String getServerLocalHome(BootstrapManager bootstrapManager) {
		return bootstrapManager.getLocalHome().getAbsolutePath();
	}

	/**
	 * The folder for temporary files, relative to the local home ("temp"); created when missing.
	 */
	public static String getTempDirectory(BootstrapManager bootstrapManager) {
		// mkdirs gives false for a folder that exists already, so its result is not used; the path
		// returned is relative.
		new File(bootstrapManager.getLocalHome(), "temp").mkdirs();
		return "temp";
	}

	/**
	 * Whether the host is in read-only (maintenance) mode, when nothing may be changed.
	 */
	public static boolean isReadOnly() {
		AccessModeService accessModeService = ComponentLocator.getComponent(AccessModeService.class);
		// A missing service counts as writable.
		return accessModeService != null && accessModeService.isReadOnlyAccessModeEnabled();
	}

	/**
	 * Whether the plug-in shows its entry in the administration's section of these plug-ins: every
	 * plug-in that has a key does.
	 */
	public static boolean addBobSwiftWebSection(WebInterfaceContext context, String pluginKey) {
		// Only the key decides; a null or blank key gives false.
		return pluginKey != null && !pluginKey.trim().isEmpty();
	}

	/**
	 * The current time in the host's date and time format.
	 */
	public static String getLoggedinUserTime(UserAccessor userAccessor, FormatSettingsManager formatSettingsManager) {
		// A new SimpleDateFormat on each call, since one instance is not thread-safe; the time is
		// in the JVM's default time zone.
		return new SimpleDateFormat(formatSettingsManager.getDateTimeFormat()).format(new Date());
	}

	public static void safeWatchStart(StopWatch watch) {
		try {
			// StopWatch throws when started twice or stopped when not running; here that is only
			// logged, so timing never fails a macro.
			watch.start();
		} catch (IllegalStateException e) {
			log.debug("watch: {}", e.getMessage());
		}
	}

	public static void safeWatchStop(StopWatch watch) {
		try {
			watch.stop();
		} catch (IllegalStateException e) {
			log.debug("watch: {}", e.getMessage());
		}
	}

	/**
	 * A blank encoding is none given.
	 *
	 * @throws MacroExecutionException for an encoding that Java does not know
	 */
	public static void validateEncoding(String encoding) throws MacroExecutionException {
		if (encoding != null && !encoding.trim().isEmpty()) {
			try {
				// Catching Exception covers both an illegal name and an unsupported charset.
				Charset.forName(encoding.trim());
			} catch (Exception e) {
				throw new MacroExecutionException("Encoding " + encoding + " is not supported.");
			}
		}
	}

	private static Charset charset(String encoding) {
		// An unknown encoding throws an unchecked exception here, not IOException;
		// validateEncoding tests one beforehand.
		return (encoding == null || encoding.trim().isEmpty()) ? StandardCharsets.UTF_8 : Charset.forName(encoding.trim());
	}

	/**
	 * What a resource parameter names: 4 an attachment ("[SPACE:][Page]^file", any value with a
	 * "^"); 2 a URL ("#" and the URL); 1 a file of the server's script directory ("#" and the
	 * file name); else 3 a page template ("[SPACE:]name") when templates are allowed, or 1 a file
	 * named without the "#".
	 *
	 * @throws MacroExecutionException for a blank value
	 */
	public static int getResourceType(String resource, boolean templateAllowed) throws MacroExecutionException {
		if (resource == null || resource.trim().isEmpty()) {
			throw new MacroExecutionException("No resource is given.");
		}
		if (resource.indexOf('^') >= 0) {
			return 4;
		}
		if (resource.startsWith("#")) {
			return resource.substring(1).trim().matches("(?i)[a-z][a-z0-9+.-]*://.*") ? 2 : 1;
		}
		return templateAllowed ? 3 : 1;
	}

	// ----- URLs and application links

	/**
	 * Only http and https URLs with a host may be fetched.
	 *
	 * @throws MacroExecutionException when not allowed and throwError is true
	 */
	public static boolean checkUrlIsAllowed(String url, boolean throwError) throws MacroExecutionException {
		boolean allowed;
		try {
			URI uri = new URI(url.trim());
			allowed = ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) && uri.getHost() != null;
		} catch (Exception e) {
			allowed = false;
		}
		if (!allowed && throwError) {
			throw new MacroExecutionException("URL is not allowed: " + url + ". Only http and https URLs may be used.");
		}
		return allowed;
	}

	public static boolean checkUrlIsAllowed(String url, boolean throwError, BandanaManager bandanaManager, String whitelistOptionKey, String blacklistOptionKey)
			throws MacroExecutionException {
		return checkUrlIsAllowed(url, throwError, bandanaManager, whitelistOptionKey, blacklistOptionKey, null);
	}

	/**
	 * The basic check, then the host's allow list when the setting of whitelistOptionKey is "on",
	 * then the blocked addresses (BlacklistDomains, with the given ones) when the setting of
	 * blacklistOptionKey is "on".
	 */
	public static boolean checkUrlIsAllowed(String url, boolean throwError, BandanaManager bandanaManager, String whitelistOptionKey, String blacklistOptionKey,
			String[] blacklistDomainValues) throws MacroExecutionException {
		if (!checkUrlIsAllowed(url, throwError)) {
			return false;
		}
		String message = null;
		// The allow list is tested first; a URL it refuses gets the allow-list message even when
		// it is blocked as well.
		if (isOn(bandanaManager, whitelistOptionKey) && !isWhitelistedUrl(url)) {
			message = "URL content not available because it is not from an allowed source. Contact an administrator to discuss whitelist restrictions on this site.";
		} else if (BlacklistDomains.isURLBlacklisted(url, isOn(bandanaManager, blacklistOptionKey), blacklistDomainValues)) {
			message = "URL content not available because its address is blocked. Contact an administrator to discuss blacklist restrictions on this site.";
		}
		if (message != null && throwError) {
			throw new MacroExecutionException(message);
		}
		return message == null;
	}

	/**
	 * Whether the host's allow list of outgoing requests lets the URL through.
	 */
	public static boolean isWhitelistedUrl(String url) throws MacroExecutionException {
		try {
			return ComponentLocator.getComponent(OutboundWhitelist.class).isAllowed(new URI(url.trim()));
		} catch (URISyntaxException e) {
			throw new MacroExecutionException("Invalid URL: " + url);
		}
	}

	private static boolean isOn(BandanaManager bandanaManager, String key) {
		// Only the exact string "on" counts; a missing setting, a null key or no manager is off.
		// Read from the global settings context.
		return key != null && bandanaManager != null && "on".equals(bandanaManager.getValue(new ConfluenceBandanaContext(), key));
	}

	/**
	 * Opens a GET request to the URL with the headers given (none for null).
	 *
	 * @throws MacroExecutionException when the server can't be reached or answers with an error
	 */
	public static InputStream getUrlStream(String url, Map<String, String> headers) throws MacroExecutionException {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url.trim()).openConnection();
			// Both timeouts apply: a server that connects but never answers still fails after 60
			// s.
			connection.setConnectTimeout(URL_TIMEOUT);
			connection.setReadTimeout(URL_TIMEOUT);
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			// getResponseCode sends the request, so every header must be set before it.
			int status = connection.getResponseCode();
			if (status >= 400) {
				// An error status returns no stream, so the connection is dropped here.
				connection.disconnect();
				throw new MacroExecutionException("Error retrieving " + url + ": HTTP status " + status + ".");
			}
			// The caller owns the open stream and must close it.
			return connection.getInputStream();
		} catch (IOException e) {
			throw new MacroExecutionException("Error retrieving " + url + ": " + e.toString());
		}
	}

	/**
	 * The application link whose address the URL starts with; null for none or a blank URL.
	 */
	public static ApplicationLink getApplicationLinkFromURL(String url, ApplicationLinkService applicationLinkService) {
		if (url == null || url.trim().isEmpty() || applicationLinkService == null) {
			return null;
		}
		for (ApplicationLink link : applicationLinkService.getApplicationLinks()) {
			// A plain prefix test on the string; the first matching link in the service's order
			// wins.
			if ((link.getRpcUrl() != null && url.startsWith(link.getRpcUrl().toString()))
					|| (link.getDisplayUrl() != null && url.startsWith(link.getDisplayUrl().toString()))) {
				return link;
			}
		}
		return null;
	}

	/**
	 * Opens the URL through the application link: an absolute URL, or a path of the linked
	 * application. The session cookie, when given, goes with the request.
	 */
	public static InputStream retrieveDataFromAppLink(MacroInfo info, ApplicationLink link, String url, String sessionCookie, I18nResolver i18nResolver,
			String pluginKey) throws MacroExecutionException {
		String target = url;
		if (!url.matches("(?i)[a-z][a-z0-9+.-]*://.*")) {
			String base = link.getRpcUrl().toString();
			target = (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + (url.startsWith("/") ? url : "/" + url);
		}
		Map<String, String> headers = new LinkedHashMap<String, String>();
		if (sessionCookie != null) {
			headers.put("Cookie", sessionCookie);
		}
		return getUrlStream(target, headers);
	}

	// ----- rendering

	/**
	 * Storage format to the HTML of the page view.
	 */
	public static String render(XhtmlContent xhtmlContent, ConversionContext conversionContext, String storage) throws MacroExecutionException {
		try {
			// Both exception types become a MacroExecutionException with the same message.
			return xhtmlContent.convertStorageToView(storage, conversionContext);
		} catch (XhtmlException | XMLStreamException e) {
			throw new MacroExecutionException(e.getMessage(), e);
		}
	}

	/**
	 * Wiki markup to HTML.
	 */
	public static String renderLegacy(SubRenderer subRenderer, RenderContext renderContext, String wiki) {
		return subRenderer.render(wiki, renderContext);
	}

	// ----- analytics

	/**
	 * Facts about the host for analytics events: its support entitlement number (hostSEN).
	 */
	public static Map<String, Object> getHostInfo(HostLicenseInformation hostLicenseInformation) {
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		// The key is always present, holding null without licence information.
		info.put("hostSEN", (hostLicenseInformation == null) ? null : hostLicenseInformation.getSupportEntitlementNumber());
		return info;
	}

	/**
	 * Facts about the plug-in for analytics events: its key and whether it has a valid licence.
	 */
	public static Map<String, Object> getPluginInfo(PluginLicenseManager licenseManager) {
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		info.put("pluginKey", licenseManager.getPluginKey());
		// No licence counts as false.
		info.put("licensed", licenseManager.getLicense().map(PluginLicense::isValid).orElse(false));
		return info;
	}

	/**
	 * Facts about the server's platform for analytics events.
	 */
	public static Map<String, Object> getClientInfo() {
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		info.put("javaVersion", System.getProperty("java.version"));
		info.put("osName", System.getProperty("os.name"));
		return info;
	}

	public static String appDatatoJson(JsonObject data) {
		return new Gson().toJson(data);
	}

	/**
	 * The JSON object of a plug-in's settings that a cloud migration carries: one member per key
	 * of configMap, named as cloudKeysMap names it, holding the stored setting keyPrefix.key (a key
	 * with a "." is a whole setting key), or configMap's value where none is stored.
	 */
	public static String buildAppDataCustomToMigrate(BandanaManager bandanaManager, String keyPrefix, Map<String, String> configMap,
			Map<String, String> cloudKeysMap) {
		JsonObject data = new JsonObject();
		for (Map.Entry<String, String> entry : configMap.entrySet()) {
			// A key with a "." is the whole setting key: "a.b" reads "a.b", while "x" reads
			// keyPrefix.x.
			Object stored = bandanaManager.getValue(new ConfluenceBandanaContext(), entry.getKey().contains(".") ? entry.getKey() : keyPrefix + "." + entry.getKey());
			String name = cloudKeysMap.containsKey(entry.getKey()) ? cloudKeysMap.get(entry.getKey()) : entry.getKey();
			// A stored value is sent as its toString; a missing one falls back to configMap's
			// value, and a null one becomes JSON null.
			data.addProperty(name, (stored != null) ? stored.toString() : entry.getValue());
		}
		return data.toString();
	}
}
