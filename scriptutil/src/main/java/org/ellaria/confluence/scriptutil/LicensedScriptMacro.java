package org.ellaria.confluence.scriptutil;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.net.NonMarshallingRequestFactory;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.ellaria.confluence.macroutil.MacroInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the licensed macros: builds the MacroInfo of each call, checks the plug-in's licence
 * and gives the subclasses the host's services and the helpers to read a macro's content from its
 * body, a server file, an attachment, a page template or a URL.
 */
public abstract class LicensedScriptMacro implements Macro {

	/** The names of the macro classes, by class (getMacroName). */
	private static final Map<Class<?>, String> MACRO_NAMES = new ConcurrentHashMap<>();

	/**
	 * Named after the concrete subclass, so log lines show which macro wrote them.
	 */
	protected final Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * The prefix of the macro's i18n keys: the package of the macro's class.
	 */
	protected final String i18nKey = getClass().getPackage().getName();

	protected final SettingsManager settingsManager;
	protected final BootstrapManager bootstrapManager;
	protected final PageTemplateManager templateManager;
	protected final SpaceManager spaceManager;
	protected final PageManager pageManager;
	protected final PermissionManager permissionManager;
	protected final AttachmentManager attachmentManager;
	protected final LocaleManager localeManager;
	protected final I18NBeanFactory i18NBeanFactory;
	protected final PluginLicenseManager licenseManager;
	protected final XhtmlContent xhtmlContent;
	protected final NonMarshallingRequestFactory<Request<?, Response>> requestFactory;

	protected LicensedScriptMacro(SettingsManager settingsManager, BootstrapManager bootstrapManager, PageTemplateManager templateManager, SpaceManager spaceManager,
			PageManager pageManager, PermissionManager permissionManager, AttachmentManager attachmentManager, LocaleManager localeManager,
			I18NBeanFactory i18NBeanFactory, PluginLicenseManager licenseManager, XhtmlContent xhtmlContent) {
		// Macros built this way have a null requestFactory.
		this(settingsManager, bootstrapManager, templateManager, spaceManager, pageManager, permissionManager, attachmentManager, localeManager, i18NBeanFactory,
				licenseManager, xhtmlContent, null);
	}

	protected LicensedScriptMacro(SettingsManager settingsManager, BootstrapManager bootstrapManager, PageTemplateManager templateManager, SpaceManager spaceManager,
			PageManager pageManager, PermissionManager permissionManager, AttachmentManager attachmentManager, LocaleManager localeManager,
			I18NBeanFactory i18NBeanFactory, PluginLicenseManager licenseManager, XhtmlContent xhtmlContent,
			NonMarshallingRequestFactory<Request<?, Response>> requestFactory) {
		this.settingsManager = settingsManager;
		this.bootstrapManager = bootstrapManager;
		this.templateManager = templateManager;
		this.spaceManager = spaceManager;
		this.pageManager = pageManager;
		this.permissionManager = permissionManager;
		this.attachmentManager = attachmentManager;
		this.localeManager = localeManager;
		this.i18NBeanFactory = i18NBeanFactory;
		this.licenseManager = licenseManager;
		this.xhtmlContent = xhtmlContent;
		this.requestFactory = requestFactory;
	}

	/**
	 * The host's call: builds the MacroInfo, tells the rendering which macro runs (property
	 * "macroName") and hands on to execute(MacroInfo).
	 */
	@Override
	public String execute(Map<String, String> params, String body, ConversionContext conversionContext) throws MacroExecutionException {
		MacroInfo info = new MacroInfo(params, body, conversionContext);
		// Without a conversion context the property is skipped, but the macro still runs.
		if (conversionContext != null) {
			conversionContext.setProperty("macroName", getMacroName());
		}
		return execute(info);
	}

	protected abstract String execute(MacroInfo info) throws MacroExecutionException;

	/**
	 * The name the macro is registered under: the name of the xhtml-macro module of its class in
	 * the plug-in's descriptor; without one, the class name without "Macro", its words in lower
	 * case joined by "-" (TextExtractorMacro: "text-extractor").
	 */
	protected String getMacroName() {
		// Cached by class, so the descriptor is read at most once per macro class, and all
		// instances share the name.
		return MACRO_NAMES.computeIfAbsent(getClass(), this::registeredName);
	}

	/** The name of a macro class as getMacroName gives it, read once for each class. */
	private String registeredName(Class<?> type) {
		// Read through the class loader of the macro's class. When the descriptor is absent, the
		// pattern runs over "" and the derived name is used.
		try (InputStream in = type.getClassLoader().getResourceAsStream("atlassian-plugin.xml")) {
			// The tag must give name before class, each after whitespace. Pattern.quote makes the
			// dots of the class name literal.
			Matcher module = Pattern.compile("<xhtml-macro[^>]*\\sname=\"([^\"]+)\"[^>]*\\sclass=\"" + Pattern.quote(type.getName()) + "\"")
					.matcher((in == null) ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
			if (module.find()) {
				return module.group(1);
			}
		} catch (IOException e) {
			// A read failure is only logged, and the derived name is used.
			log.debug("descriptor: {}", e.toString());
		}
		// "TextExtractorMacro" gives "TextExtractor", then "Text-Extractor", then
		// "text-extractor". A run of capitals stays joined: "HTML2PdfMacro" gives "html2-pdf".
		return type.getSimpleName().replaceAll("Macro$", "").replaceAll("([a-z0-9])([A-Z])", "$1-$2").toLowerCase();
	}

	/**
	 * Whether a developer licence may stand in for a full one. The stand-in host's licences have
	 * no kind, so validateLicense asks every macro for a valid licence.
	 */
	protected boolean exemptDeveloperLicense() {
		return false;
	}

	/**
	 * The extension of the macro's script files, tried when a file is named without one.
	 */
	protected String getExtension() {
		return "";
	}

	public boolean hasBody() {
		// Derived from getBodyType, so a subclass sets only the body type.
		return getBodyType() != BodyType.NONE;
	}

	/**
	 * Refuses to run without a valid licence of the plug-in.
	 *
	 * @throws MacroExecutionException with the unlicensed message
	 */
	protected void validateLicense(PluginLicenseManager licenseManager) throws MacroExecutionException {
		// Licensed only when a manager exists, it holds a licence, and that licence is valid. No
		// licence at all counts as unlicensed.
		boolean licensed = licenseManager != null && licenseManager.getLicense().map(PluginLicense::isValid).orElse(false);
		if (!licensed) {
			// Names the plug-in key in the message when it is known.
			String app = (licenseManager == null || licenseManager.getPluginKey() == null) ? "this app" : "app " + licenseManager.getPluginKey();
			throw new MacroExecutionException("Unlicensed: the " + getMacroName() + " macro needs a valid license of " + app
					+ ". Ask an administrator to add one.");
		}
	}

	// ----- translations

	public String getText(String key) {
		return getI18nBean().getText(key);
	}

	public String getText(String key, Object... arguments) {
		return getI18nBean().getText(key, arguments);
	}

	/**
	 * The translations of the current user's language.
	 */
	protected I18NBean getI18nBean() {
		// Looked up on each call from the user bound to the current thread.
		return i18NBeanFactory.getI18NBean(localeManager.getLocale(AuthenticatedUserThreadLocal.get()));
	}

	/**
	 * The value; the default for a blank value or "@default". A value "@key" is the text of that
	 * i18n key.
	 */
	protected String getStringOrTranlation(String value, String defaultValue) {
		// A blank value or "@default" takes the default.
		String result = (StringUtils.isBlank(value) || "@default".equals(value)) ? defaultValue : value;
		// Only the result is checked, so a default such as "@title" is translated too and gives
		// the text of key "title". A null result stays null.
		return (result != null && result.startsWith("@")) ? getText(result.substring(1)) : result;
	}

	// ----- content of a macro

	/**
	 * The body followed by the content of the "script" parameter.
	 */
	protected String getScriptData(MacroInfo info) throws MacroExecutionException {
		// The body comes first. Without a "script" parameter, getData gives "", so only the body
		// remains.
		return info.getMacroBody() + getData(info, null, "script");
	}

	/**
	 * The content that the parameter names (ScriptUtils.getResourceType: a server file, an
	 * attachment or a page template, in the "encoding" parameter's encoding); "" when the
	 * parameter is not given. A URL is refused: getDataAllowUrl reads those.
	 */
	protected String getData(MacroInfo info, ProfileHelper helper, String parameterName) throws MacroExecutionException {
		// No bean is passed, so readResource refuses a URL here.
		return readResource(info, getStringParameter(info, helper, parameterName, ""), null);
	}

	/**
	 * As getData for the bean's parameter, and a URL as well once it passes the allow and block
	 * lists of the bean's settings.
	 */
	protected String getDataAllowUrl(ScriptLibCommonBean bean) throws MacroExecutionException {
		MacroInfo info = bean.getMacroInfo();
		return readResource(info, getStringParameter(info, bean.getProfileHelper(), bean.getParameterName(), ""), bean);
	}

	private String readResource(MacroInfo info, String resource, ScriptLibCommonBean urlBean) throws MacroExecutionException {
		// A blank reference gives "" before the encoding or the resource type is looked at.
		if (StringUtils.isBlank(resource)) {
			return "";
		}
		String encoding = info.getMacroParams().getString("encoding", "");
		try {
			switch (ScriptUtils.getResourceType(resource, true)) {
			case 1:
				// One leading "#" is dropped. getScriptAsFile also accepts it.
				return ScriptUtils.getFileAsString(getScriptAsFile(resource.substring(resource.startsWith("#") ? 1 : 0)), encoding);
			case 2:
				// Only getDataAllowUrl passes a bean, so URLs are read only through it.
				if (urlBean == null) {
					throw new MacroExecutionException("A URL can't be used here: " + resource);
				}
				// Drops the one-character marker in front of the URL.
				String url = resource.substring(1).trim();
				// The bean's allow list and block lists are checked before any connection opens.
				// getUrlStream checks the URL once more.
				ScriptUtils.checkUrlIsAllowed(url, true, urlBean.getBandanaManager(), urlBean.getConfigKey(), urlBean.getBlacklistConfigKey(),
						urlBean.getBlacklistDomainValues());
				// The session cookie goes along only when the URL lies under the host's base URL.
				return ScriptUtils.getStreamAsString(getUrlStream(info, urlBean.getProfileHelper(), url, urlBean.isWantJson(), getSessionCookie(info, url)), encoding);
			case 3:
				return getTemplateAsString(info, resource);
			default:
				return ScriptUtils.getStreamAsString(getAttachmentAsStream(resource, pageContext(info)), encoding);
			}
		} catch (IOException e) {
			// A read error becomes a macro error that names the resource.
			throw new MacroExecutionException("Unable to read " + resource + ": " + e.toString());
		}
	}

	/**
	 * The parameter's value: from the profile when there is one, else from the macro's parameters.
	 */
	protected String getStringParameter(MacroInfo info, ProfileHelper helper, String name, String defaultValue) {
		// With a profile, the macro's own parameter is never read, even when the profile lacks the
		// value.
		return (helper != null) ? helper.getStringParameter(name, defaultValue) : info.getMacroParams().getString(name, defaultValue);
	}

	/**
	 * A file of the server's script directory (the folder script of the local home), named with
	 * or without a leading "#", and with or without the macro's extension.
	 *
	 * @throws MacroExecutionException when there is no such file in the directory
	 */
	public File getScriptAsFile(String name) throws MacroExecutionException {
		// Trimmed, with one leading "#" removed. A null name becomes "".
		String fileName = StringUtils.removeStart(StringUtils.trimToEmpty(name), "#");
		File directory = new File(bootstrapManager.getLocalHome(), "script");
		File file = new File(directory, fileName);
		// The extension is tried only when no file has the exact name and the name has no dot. For
		// example, "report" with extension ".js" becomes "report.js".
		if (!file.isFile() && !fileName.contains(".")) {
			file = new File(directory, fileName + getExtension());
		}
		try {
			// The canonical path must lie strictly inside the directory. The appended separator
			// refuses the directory itself and a sibling such as "script2". "../x" resolves
			// outside and is refused.
			if (fileName.isEmpty() || !file.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator)) {
				throw new MacroExecutionException("Script file " + name + " is not in the script directory.");
			}
		} catch (IOException e) {
			throw new MacroExecutionException("Script file " + name + " can't be read: " + e.toString());
		}
		// Checked after containment, so a path outside the directory is reported as outside, not
		// as missing.
		if (!file.isFile()) {
			throw new MacroExecutionException("Script file " + name + " is not found.");
		}
		return file;
	}

	/**
	 * The content of a page template "[SPACE:]name" (a global template without the space).
	 */
	protected String getTemplateAsString(MacroInfo info, String resource) throws MacroExecutionException {
		// Split at the first colon: "DOC:Intro" is template "Intro" of space DOC. getSpace also
		// requires view permission on the space.
		int colon = resource.indexOf(':');
		PageTemplate template = (colon < 0) ? templateManager.getGlobalPageTemplate(resource.trim())
				: templateManager.getPageTemplate(resource.substring(colon + 1).trim(), getSpace(resource.substring(0, colon).trim()));
		if (template == null) {
			throw new MacroExecutionException("Template " + resource + " is not found.");
		}
		return template.getContent();
	}

	// ----- pages, spaces and attachments

	/**
	 * An attachment "[SPACE:][Page]^file"; without a page, of the content being rendered.
	 *
	 * @throws MacroExecutionException when there is no such attachment the user may see
	 */
	protected Attachment getAttachment(String attachmentRef, PageContext pageContext) throws MacroExecutionException {
		int caret = attachmentRef.indexOf('^');
		if (caret < 0) {
			throw new MacroExecutionException("Not an attachment: " + attachmentRef + ". An attachment is named [SPACE:][Page]^file.");
		}
		// A caret at the start means the content being rendered. Otherwise the part before the
		// caret names the page.
		ContentEntityObject content = (caret == 0) ? (pageContext == null ? null : pageContext.getEntity()) : getPage(attachmentRef, pageContext);
		if (content == null) {
			throw new MacroExecutionException("Attachment " + attachmentRef + " names no page.");
		}
		Attachment attachment = attachmentManager.getAttachment(content, attachmentRef.substring(caret + 1).trim());
		// A missing attachment and content the user may not view give the same message.
		if (attachment == null || !isViewPermitted(content)) {
			throw new MacroExecutionException("Attachment " + attachmentRef + " is not found.");
		}
		return attachment;
	}

	protected InputStream getAttachmentAsStream(String attachmentRef, PageContext pageContext) throws MacroExecutionException {
		return attachmentManager.getAttachmentData(getAttachment(attachmentRef, pageContext));
	}

	/**
	 * The page of a reference "[SPACE:]Page[^file]"; without a space, of the space being rendered.
	 *
	 * @throws MacroExecutionException when there is no such page the user may see
	 */
	protected Page getPage(String ref, PageContext pageContext) throws MacroExecutionException {
		// The file part after the caret is ignored. The space is split off at the first colon.
		String name = (ref.indexOf('^') >= 0) ? ref.substring(0, ref.indexOf('^')) : ref;
		int colon = name.indexOf(':');
		// Without a page context and without a space, the key is null.
		String spaceKey = (colon < 0) ? (pageContext == null ? null : pageContext.getSpaceKey()) : name.substring(0, colon).trim();
		// With no colon, colon + 1 is 0, so the whole name is the title.
		Page page = pageManager.getPage(spaceKey, name.substring(colon + 1).trim());
		if (page == null || !isViewPermitted(page)) {
			throw new MacroExecutionException("Page " + name + " is not found.");
		}
		return page;
	}

	protected Page getPageWithSpecialValueHandling(String page, PageContext pageContext, String spaceKey) throws MacroExecutionException {
		return getPageWithSpecialValueHandling(page, pageContext, spaceKey, true);
	}

	/**
	 * As getPage, and the special values "@self" (the page being rendered), "@parent" (its parent)
	 * and "@home" (the space's home page). A page named without a space is looked for in the
	 * given space, else in the space being rendered.
	 *
	 * @param mustExist whether a page that is not found throws; else it gives null
	 */
	protected Page getPageWithSpecialValueHandling(String page, PageContext pageContext, String spaceKey, boolean mustExist) throws MacroExecutionException {
		String name = StringUtils.trimToEmpty(page);
		// Only a Page counts as self. Other rendered content gives null for "@self" and "@parent".
		Page self = (pageContext != null && pageContext.getEntity() instanceof Page) ? (Page) pageContext.getEntity() : null;
		// An explicit space key takes precedence over the space being rendered.
		String space = StringUtils.isNotBlank(spaceKey) ? spaceKey : (pageContext == null ? null : pageContext.getSpaceKey());
		Page result;
		// Special values are matched after trimming and ignore case.
		if (name.equalsIgnoreCase("@self")) {
			result = self;
		} else if (name.equalsIgnoreCase("@parent")) {
			result = (self == null) ? null : self.getParent();
		} else if (name.equalsIgnoreCase("@home")) {
			// The home page is asked for only when the space exists.
			result = (space == null || spaceManager.getSpace(space) == null) ? null : spaceManager.getSpace(space).getHomePage();
		} else {
			result = pageManager.getPage(name.contains(":") ? name.substring(0, name.indexOf(':')).trim() : space, name.substring(name.indexOf(':') + 1).trim());
		}
		// A page the user may not view is treated as not found. This applies to "@self", "@parent"
		// and "@home" too.
		if (result != null && !isViewPermitted(result)) {
			result = null;
		}
		if (result == null && mustExist) {
			throw new MacroExecutionException("Page " + page + " is not found.");
		}
		return result;
	}

	/**
	 * @throws MacroExecutionException when there is no such space
	 */
	protected Space getSpace(String spaceKey) throws MacroExecutionException {
		Space space = spaceManager.getSpace(spaceKey);
		// A missing space and a space the user may not view give the same message.
		if (space == null || !permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, space)) {
			throw new MacroExecutionException("Space " + spaceKey + " is not found.");
		}
		return space;
	}

	protected boolean isViewPermitted(ContentEntityObject content) {
		return permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, content);
	}

	private PageContext pageContext(MacroInfo info) {
		return (info.getConversionContext() == null) ? null : info.getConversionContext().getPageContext();
	}

	// ----- URLs

	/**
	 * The host's base URL, such as "http://wiki:8090/wiki".
	 */
	protected String getBaseUrl() {
		// The trailing "/" is removed so that paths such as "/download/..." can be appended.
		return StringUtils.removeEnd(settingsManager.getGlobalSettings().getBaseUrl(), "/");
	}

	/**
	 * The path of the base URL, such as "/wiki"; "" when the host runs at the root.
	 */
	protected String getContextPath() {
		String path = URI.create(getBaseUrl()).getPath();
		return (path == null) ? "" : path;
	}

	/**
	 * The base URL without its path, such as "http://wiki:8090".
	 */
	protected String getBaseUrlWithoutContextPath() {
		return StringUtils.removeEnd(getBaseUrl(), getContextPath());
	}

	protected String getAttachmentUrl(Attachment attachment) {
		return getBaseUrl() + attachment.getDownloadPath();
	}

	/**
	 * The cookies of the current request, to send along when the URL is one of the host's own;
	 * null otherwise.
	 */
	protected String getSessionCookie(MacroInfo info, String url) {
		HttpServletRequest request = info.getRequest();
		// The base URL must end where the URL's path begins, so "http://wiki:8090.other" is no match.
		if (request == null || url == null || !(url + "/").startsWith(StringUtils.removeEnd(getBaseUrl(), "/") + "/")) {
			return null;
		}
		return request.getHeader("Cookie");
	}

	protected InputStream getUrlStream(MacroInfo info, ProfileHelper helper, String url) throws MacroExecutionException {
		return getUrlStream(info, helper, url, false, null);
	}

	/**
	 * Opens the URL (http or https), asking for JSON when wantJson is true, sending the session
	 * cookie when one is given and the "user" and "password" parameters (the password decrypted
	 * when it is stored encrypted) as basic authentication.
	 */
	protected InputStream getUrlStream(MacroInfo info, ProfileHelper helper, String url, boolean wantJson, String sessionCookie) throws MacroExecutionException {
		// Checked before any header is built.
		ScriptUtils.checkUrlIsAllowed(url, true);
		Map<String, String> headers = new LinkedHashMap<String, String>();
		if (wantJson) {
			headers.put("Accept", "application/json");
		}
		if (sessionCookie != null) {
			headers.put("Cookie", sessionCookie);
		}
		String password = getStringParameter(info, helper, "password", null);
		addBasicAuthorization(headers, getStringParameter(info, helper, "user", null), EncryptDecryptHelper.decryptText(password, password));
		return ScriptUtils.getUrlStream(url, headers);
	}

	/**
	 * The content of the URL in the "encoding" parameter's encoding. The connection takes the JVM's
	 * proxy settings.
	 */
	protected String getUrlStreamWithJVMProxy(MacroInfo info, ProfileHelper helper, String url, boolean wantJson, String sessionCookie, I18nResolver i18nResolver)
			throws MacroExecutionException, IOException {
		return ScriptUtils.getStreamAsString(info, getUrlStream(info, helper, url, wantJson, sessionCookie));
	}

	/**
	 * As getUrlStreamWithJVMProxy, with a profile's header parameters ("Name:value", one a line or
	 * comma-separated), URL parameters ("a=1&amp;b=2", added to the query) and password (basic
	 * authentication with the "user" parameter).
	 */
	protected String getUrlStreamWithParamsWithJVMProxy(MacroInfo info, ProfileHelper helper, String url, boolean wantJson, String sessionCookie,
			String headerParams, String urlParams, String password, NonMarshallingRequestFactory<Request<?, Response>> requestFactory, String pluginKey,
			I18nResolver i18nResolver) throws MacroExecutionException, IOException {
		String target = StringUtils.isBlank(urlParams) ? url : url + (url.contains("?") ? "&" : "?") + StringUtils.removeStart(urlParams.trim(), "?");
		// The URL is checked with its parameters added, since that is what is opened.
		ScriptUtils.checkUrlIsAllowed(target, true);
		Map<String, String> headers = new LinkedHashMap<String, String>();
		if (wantJson) {
			headers.put("Accept", "application/json");
		}
		if (sessionCookie != null) {
			headers.put("Cookie", sessionCookie);
		}
		addBasicAuthorization(headers, getStringParameter(info, helper, "user", null), password);
		// Profile headers are put after Accept, Cookie and Authorization, so a header of the same
		// name replaces those. A later header of a name replaces an earlier one.
		if (StringUtils.isNotBlank(headerParams)) {
			// Split on newlines and commas, so a header value can't contain a comma. trim removes
			// a trailing "\r". An entry without a colon, or starting with one, is skipped.
			for (String header : headerParams.split("[\\n,]")) {
				int colon = header.indexOf(':');
				if (colon > 0) {
					headers.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
				}
			}
		}
		return ScriptUtils.getStreamAsString(info, ScriptUtils.getUrlStream(target, headers));
	}

	private static void addBasicAuthorization(Map<String, String> headers, String user, String password) {
		// Sent only when both user and password are non-blank. "user" and "pw" give "Basic "
		// followed by the Base64 of "user:pw".
		if (StringUtils.isNotBlank(user) && StringUtils.isNotBlank(password)) {
			headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
		}
	}

	// ----- rendering

	/**
	 * Storage format to the HTML of the page view.
	 */
	protected String render(MacroInfo info, String storage) throws MacroExecutionException {
		return ScriptUtils.render(xhtmlContent, info.getConversionContext(), storage);
	}
}
