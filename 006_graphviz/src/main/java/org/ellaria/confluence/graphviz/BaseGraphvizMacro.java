/*
 * Turns macro input into a Graphviz or PlantUML diagram and returns it as inline SVG, as a raster
 * image with an optional client-side image map, as a PDF shown through a viewfile macro, or as an
 * attachment. getScriptData builds the source from the body, the script parameter, a named
 * profile's URL or a plain URL, and runs XSS validation and URL allow/block checks on it.
 * processDotCommands then rewrites wiki links into DOT URL attributes, runs the layout engine
 * through GraphvizUtils and builds the HTML. A static per-thread currentScript, set in
 * getScriptData and read in processDotCommands, decides whether a stored template replaces the
 * source, so on each thread getScriptData has to run before the four-argument processDotCommands.
 * The result is wrapped in a scroll div and may gain a read-only warning at the front and a code
 * listing at the end.
 */
package org.ellaria.confluence.graphviz;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.content.render.xhtml.ConversionContextOutputType;
import com.atlassian.confluence.importexport.resource.DownloadResourceWriter;
import com.atlassian.confluence.importexport.resource.WritableDownloadResourceManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.pages.thumbnail.ThumbnailManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.confluence.graphviz.ao.domain.TemplateBean;
import org.ellaria.confluence.graphviz.ao.service.TemplatesService;
import org.ellaria.confluence.graphviz.service.ManageProfileService;
import org.ellaria.confluence.graphviz.util.GraphvizUtils;
import org.ellaria.confluence.macrosecurity.utils.MacroSecurityUtils;
import org.ellaria.confluence.macroutil.MacroInfo;
import org.ellaria.confluence.scriptutil.AttachmentHelper;
import org.ellaria.confluence.scriptutil.LicensedScriptMacro;
import org.ellaria.confluence.scriptutil.ProfileHelperAO;
import org.ellaria.confluence.scriptutil.RunnableStreamReader;
import org.ellaria.confluence.scriptutil.ScriptLibCommonBean;
import org.ellaria.confluence.scriptutil.ScriptUtils;
import org.ellaria.confluence.scriptutil.bean.ProfileBean;

public abstract class BaseGraphvizMacro extends LicensedScriptMacro {
	/**
	 * Returned by exemptDeveloperLicense to LicensedScriptMacro and fixed at false.
	 */
	protected final boolean EXEMPT_DEVELOPER_LICENSE = false;

	@Override
	protected boolean exemptDeveloperLicense() {
		return EXEMPT_DEVELOPER_LICENSE;
	}

	/**
	 * Joined with a unique id per macro to name the image map. The same name goes into the map's
	 * id and name and into the img usemap reference, so all three must stay in step.
	 */
	private static final String IMAGE_MAP_PREFIX = "graphviz_";

	/**
	 * RENDER_MODE is used when the macros parameter asks for the whole assembled script to be
	 * rendered. RENDER_MODE_WIKI renders single wiki links, the viewfile markup and the code
	 * listing.
	 */
	@SuppressWarnings("deprecation")
	protected static final RenderMode RENDER_MODE = RenderMode.allow(1028L);

	@SuppressWarnings("deprecation")
	protected static final RenderMode RENDER_MODE_WIKI = RenderMode.suppress(256L);

	/**
	 * The two MIME types label attachments made from SVG and PDF output. PDF_EXTENSION is appended
	 * to PDF attachment names that lack it.
	 */
	static final String SVG_MIME_TYPE = "image/svg+xml";
	static final String PDF_MIME_TYPE = "application/pdf";
	static final String PDF_EXTENSION = ".pdf";

	private static final Logger log = LoggerFactory.getLogger(BaseGraphvizMacro.class);

	private static Pattern sourceWikiLinkPattern;	
	private static Pattern middleWikiLinkPattern;	
	private static Pattern targetWikiLinkPattern;

	private static Pattern wikiLinkPattern;
	private static Pattern hrefPattern;
	private static Pattern linkNamePattern;

	static {
		// Each of the three patterns yields five groups in the same order: text before, arrow
		// before, bracketed link, arrow after, text after. The source and target patterns fill
		// their unused slots with empty groups so convertWikiLinksToUrlLinks can read all three
		// alike. For example, "[Home] -> b" matches the source pattern with group 3 "[Home]",
		// group 4 "->" and group 5 " b". Because . does not match a newline, each match stays
		// inside one line.
		sourceWikiLinkPattern = Pattern.compile("()()(\\[[^\\]]+\\])\\s*(-[->])(.*)");
		middleWikiLinkPattern = Pattern.compile("(.*)(-[->])\\s*(\\[[^\\]]+\\])\\s*(-[->])(.*)");
		targetWikiLinkPattern = Pattern.compile("(.*)(-[->])\\s*(\\[[^\\]]+\\])()()");

		// Matches attributes such as URL="[Page]" or tailhref="[Page]". Group 1 is the full
		// attribute name, group 2 only the URL or href part, and group 3 the bracketed wiki link.
		// For tailURL="[Home]", group 1 is "tailURL" and group 2 is "URL".
		wikiLinkPattern = Pattern.compile("((?:(?:edge)|(?:head)|(?:tail)|(?:label)){0,1}" + "((?:URL)|(?:href)))\\s*=\\s*\"(\\[[^\\]]+\\])\"");
		// Applied to HTML rendered from one wiki link. hrefPattern takes the first href value and
		// linkNamePattern takes the first text between > and <, which is the link text.
		hrefPattern = Pattern.compile("href\\s*=\\s*\"([^\"]+)\"");
		linkNamePattern = Pattern.compile(">([^<]+)<");
	}

	protected final SubRenderer subRenderer;
	@ComponentImport
	private final UserAccessor userAccessor;
	@ComponentImport
	private final I18nResolver i18nResolver;
	@ComponentImport
	private final PluginAccessor pluginAccessor;
	protected final WritableDownloadResourceManager writableDownloadResourceManager;
	protected final ThumbnailManager thumbnailManager;
	protected final BandanaManager bandanaManager;
	private final TemplatesService templatesService;
	private final ManageProfileService manageProfileService;
	/**
	 * Holds the script text that getScriptData fetched for the current thread, without the macro
	 * body. It is static, so every instance shares it, and it keeps its value until the next
	 * getScriptData call on the same thread.
	 */
	private static final ThreadLocal<String> currentScript = new ThreadLocal<String>();

	public BaseGraphvizMacro(@ComponentImport SettingsManager settingsManager,
			@ComponentImport BootstrapManager bootstrapManager, @ComponentImport PageTemplateManager templateManager,
			@ComponentImport SpaceManager spaceManager, @ComponentImport PageManager pageManager,
			@ComponentImport PermissionManager permissionManager, @ComponentImport AttachmentManager attachmentManager,
			@ComponentImport LocaleManager localeManager, @ComponentImport I18NBeanFactory i18NBeanFactory,
			@ComponentImport PluginLicenseManager licenseManager, @ComponentImport XhtmlContent xhtmlContent,
			@ComponentImport SubRenderer subRenderer,
			@ComponentImport WritableDownloadResourceManager writableDownloadResourceManager, @ComponentImport ThumbnailManager thumbnailManager,
			@ComponentImport BandanaManager bandanaManager, TemplatesService templatesService, ManageProfileService manageProfileService,
			UserAccessor userAccessor, @ComponentImport I18nResolver i18nResolver, @ComponentImport PluginAccessor pluginAccessor) {
		// Most services go to LicensedScriptMacro. The rest are kept for rendering, temporary
		// downloads, thumbnails, global configuration, stored templates and profiles.
		super(settingsManager, bootstrapManager, templateManager, spaceManager, pageManager, permissionManager, attachmentManager, localeManager,
				i18NBeanFactory, licenseManager, xhtmlContent);
		this.subRenderer = subRenderer;
		this.userAccessor = userAccessor;
		this.i18nResolver = i18nResolver;
		this.writableDownloadResourceManager = writableDownloadResourceManager;
		this.thumbnailManager = thumbnailManager;
		this.bandanaManager = bandanaManager;
		this.templatesService = templatesService;
		this.manageProfileService = manageProfileService;
		this.pluginAccessor = pluginAccessor;
	}

	@Override
	public BodyType getBodyType() {
		// A plain-text body means the DOT source arrives as typed, not as rendered markup.
		return BodyType.PLAIN_TEXT;
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.BLOCK;
	}

	@Override
	protected String getScriptData(final MacroInfo info) throws MacroExecutionException {
		// By default the body comes before the fetched script. With bodyafter=true it is appended
		// after the script, separated by one space.
		boolean bodyAfter = ScriptUtils.getBoolean("bodyafter", false, info);
		try {
			StringBuilder builder = new StringBuilder();
			if (!bodyAfter) {
				/* The html body of the macro is passed to general validation */
				String data = info.getMacroBody();
				// The check reads the macroName property of the conversion context. The plantuml
				// macro skips XSS validation here and at the second validation below, while every
				// other macro validates the body before it is used.
				if (!("plantuml".equals(info.getConversionContext().getProperty("macroName")))) {
					GraphvizUtils.validateMacroXss(bandanaManager, i18NBeanFactory, data);
				}
				builder.append(data);
			}
			/* retrieve the data and then again validate */
			String script = getData(info);
			log.debug("getScriptData {}", script);
			String profileName = info.getMacroParams().getString("profile", "");
			String url = StringUtils.isBlank(script) ? info.getMacroParams().getString("url", null) : null;
			if (StringUtils.isBlank(script)) {
				if (StringUtils.isNotBlank(profileName)) {
					// An unknown profile name gives a null bean, which leaves the script blank
					// without error and does not fall back to url.
					ProfileBean profileBean = manageProfileService.getProfileBeanForProfileName(profileName);
					if (profileBean != null) {
						// Macro security check before the profile is used
						MacroSecurityUtils.securityCheck(bandanaManager, userAccessor, pluginAccessor, getMacroName(), info, "profile", profileName);
						String profileUrl = ProfileHelperAO.getUrlParameter(profileBean, info, "url", null, bandanaManager,
								"com.atlassian.confluence.extra.graphviz.config.allowWhitelistedUrls",
								"com.atlassian.confluence.extra.graphviz.config.blacklistDomains");
						script = ProfileHelperAO.retrieveDataFromUrl(info, profileBean, profileUrl, settingsManager, i18nResolver,
								"com.atlassian.confluence.extra.graphviz");
						log.debug("getScriptData {}", script);
					}
				} else if (!StringUtils.isBlank(url)) {
					// A plain URL is checked against the same allow-list and block-list keys used
					// for profiles. A null encoding is handed to getStreamAsString unchanged.
					ScriptUtils.checkUrlIsAllowed(url, true, bandanaManager, "com.atlassian.confluence.extra.graphviz.config.allowWhitelistedUrls",
							"com.atlassian.confluence.extra.graphviz.config.blacklistDomains");
					String encoding = info.getMacroParams().getString("encoding", null);
					InputStream inputStream = getUrlStream(info, null, url);
					script = ScriptUtils.getStreamAsString(inputStream, encoding);
					ScriptUtils.closeInputStream(inputStream);
					log.debug("getScriptData {}", script);
				}
			}
			/* the retrieved script is passed to general validation */
			if (!("plantuml".equals(info.getConversionContext().getProperty("macroName")))) {
				// The fetched script is validated on its own even when it is blank, after the body
				// was validated above.
				GraphvizUtils.validateMacroXss(bandanaManager, i18NBeanFactory, script);
			}
			// Set before the body is appended, so it holds only the fetched script.
			// processDotCommands treats a blank value as "no script given" when it decides whether
			// to use a template.
			currentScript.set(script);
			builder.append(script);
			if (bodyAfter) {
				builder.append(' ').append(info.getMacroBody());
			}
			// With macros=true the combined text goes through the sub-renderer first. The result
			// is then trimmed.
			return ScriptUtils.trim(getDataWithMacroRenderHandling(info, builder.toString()));
		} catch (MacroExecutionException e) {
			// Validation and security errors pass through unchanged so their messages reach the
			// page. Any other exception is wrapped, with its stack trace added to the message as
			// text.
			throw (e);
		} catch (Exception e) {
			StringBuilder builder = new StringBuilder();
			for (StackTraceElement element : e.getStackTrace()) {
				builder.append("\n").append(element.toString());
			}
			throw new MacroExecutionException("Unexpected program error: " + e.toString() + builder.toString());
		}
	}

	/**
	 * Gathers the macro info, the "script" parameter name, no profile helper, non-JSON mode and
	 * the same allow-list and block-list settings used elsewhere into one bean.
	 */
	private ScriptLibCommonBean getScriptLibCommonBean(MacroInfo info) {
		ScriptLibCommonBean scriptLibCommonBean = new ScriptLibCommonBean();
		scriptLibCommonBean.setMacroInfo(info);
		scriptLibCommonBean.setProfileHelper(null);
		scriptLibCommonBean.setParameterName("script");
		scriptLibCommonBean.setWantJson(false);
		scriptLibCommonBean.setBandanaManager(bandanaManager);
		scriptLibCommonBean.setConfigKey("com.atlassian.confluence.extra.graphviz.config.allowWhitelistedUrls");
		scriptLibCommonBean.setBlacklistConfigKey("com.atlassian.confluence.extra.graphviz.config.blacklistDomains");
		scriptLibCommonBean.setBlacklistDomainValues(getBlacklistDomains());
		return scriptLibCommonBean;
	}

	protected String[] getBlacklistDomains() {
		// The block list is one comma-separated string in the global Bandana context. When it is
		// unset or blank the method returns null, not an empty array. Entries are not trimmed, so
		// "a.com, b.com" gives " b.com" as the second entry.
		String blacklistDomainValues = (String) bandanaManager.getValue(new ConfluenceBandanaContext(),
				"com.atlassian.confluence.extra.graphviz.config.blacklistDomains");
		String[] blacklistdomainArray = null;
		if (StringUtils.isNotBlank(blacklistDomainValues)) {
			blacklistdomainArray = blacklistDomainValues.split(",");
		}
		return blacklistdomainArray;
	}

	protected String getData(MacroInfo info) throws MacroExecutionException {
		// Reads the source from the "script" parameter through the superclass.
		return getData(info, null, "script");
	}

	protected String getDataWithMacroRenderHandling(MacroInfo info, String data) {
		boolean macros = ScriptUtils.getBoolean("macros", false, info);
		// Defaults to false, in which case the data is returned unchanged.
		return macros ? subRenderer.render(data, info.getConversionContext().getPageContext(), RENDER_MODE) : data;
	}

	protected String processDotCommands(MacroInfo info) throws MacroExecutionException {
		// Uses the whole script and passes zero for both line offsets, so every line can appear in
		// a syntax-error excerpt.
		return processDotCommands(info, getScriptData(info), 0, 0);
	}

	/**
	 * startLine and endSkip affect only the excerpt that generateErrorMessage builds: lines before
	 * startLine and the last endSkip lines are never highlighted.
	 */
	protected String processDotCommands(MacroInfo info, String dotCommands, int startLine, int endSkip) throws MacroExecutionException {
		StringBuilder builder = new StringBuilder();
		String imageMap = "";
		String imageMapSegment = "";

		// Lowercased here. Any value other than svg or pdf takes the raster branch and is used
		// both as the ImageIO format name and as the download file extension.
		String output = info.getMacroParams().getString("output", "png").toLowerCase();
		String layout = info.getMacroParams().getString("layout", "dot");
		boolean skipWikiLinkConversion = info.getMacroParams().getBoolean("skipWikiLinkConversion", false);

		AttachmentHelper attachmentHelper = getAttachmentHelper(info, output);

		boolean isSvg = output.equalsIgnoreCase("svg");
		boolean isPdf = output.equalsIgnoreCase("pdf");

		//Check for Template
		String template = info.getMacroParams().getString("template", "");
		// PDF output cannot be inlined, so it fails at once, before any rendering, when no
		// attachment parameter is given.
		if (isPdf && (attachmentHelper == null)) {
			throw new MacroExecutionException(this.getText(this.i18nKey + ".error.pdf-requires-attachment"));
		}

		/*
		 * It should display error message and link, when SVG images are not displayed in the ConversionContextOutputType
		 * pdf and no-attachment is specified
		 */
		boolean useLink = (isSvg && !isSvgCapableOutput(info)) || (isPdf && !isPdfCapableOutput(info));
		// useLink is true for SVG in an output type outside display, preview, feed and HTML
		// export, and for PDF outside display. Without an attachment such output gets only a text
		// notice, and no layout engine is run.
		if (useLink && (attachmentHelper == null)) {
			builder.append("Graphviz output could not be displayed here.");
		} else {
			// Links stay relative for raster output or when there is no attachment. SVG and PDF
			// stored as attachments get an absolute prefix unless relativeLink overrides it. The
			// prefix leaves out the context path because rendered hrefs that start with / already
			// contain it.
			String urlPrefix = getUrlPrefix(info, false, !(isSvg || isPdf) || (attachmentHelper == null));
			try {
				// The middle pattern runs first so links with an arrow on both sides are rewritten
				// whole. The source or target pattern alone would match only one side of such a
				// line, leaving a half-rewritten edge.
				if (!skipWikiLinkConversion) {
					dotCommands = convertWikiLinksToUrlLinks(middleWikiLinkPattern, dotCommands, subRenderer, info.getConversionContext().getPageContext(),
							urlPrefix);
					dotCommands = convertWikiLinksToUrlLinks(sourceWikiLinkPattern, dotCommands, subRenderer, info.getConversionContext().getPageContext(),
							urlPrefix);
					dotCommands = convertWikiLinksToUrlLinks(targetWikiLinkPattern, dotCommands, subRenderer, info.getConversionContext().getPageContext(),
							urlPrefix);
				}
				// Raster output with links gets an image map
				if (!(isSvg || isPdf) && ((dotCommands.indexOf("URL=") != -1) || (dotCommands.indexOf("href=") != -1))) {
					// Links are resolved before the map is generated so the map holds real URLs
					// rather than wiki links.
					dotCommands = evaluateLinks(dotCommands, subRenderer, info.getConversionContext().getPageContext());
					// The unique id stops several diagrams on one page from sharing a map name.
					String imageMapName = IMAGE_MAP_PREFIX + ScriptUtils.getUniqueId(this.getClass().getName(), info);
					imageMap = generateImageMap(dotCommands, layout);
					// Swaps the attributes of the first <map tag for the chosen id and name so the
					// usemap reference below points at this map.
					imageMap = imageMap.replaceFirst("<map [^>]+", "<map id=\"" + imageMapName + "\" name=\"" + imageMapName + "\"") + '\n';
					imageMapSegment = " usemap=\"#" + imageMapName + "\"";
				}
				String attachmentName = attachmentHelper != null ? attachmentHelper.getAttachmentName(info) : null;
				Attachment attachment = attachmentHelper != null ? attachmentHelper.getAttachment() : null;
				log.debug("attachment name: {}, attachment helper: {}", attachmentName, attachmentHelper);
				// When the helper reuses an existing attachment, no layout engine runs and only
				// the attachment HTML is produced further down. The download writer is created
				// here for every format but used only in the raster branch.
				if ((attachmentHelper == null) || !attachmentHelper.useExistingAttachment()) {
					DownloadResourceWriter downloadResourceWriter = writableDownloadResourceManager.getResourceWriter(
							AuthenticatedUserThreadLocal.getUsername(),"graphviz", '.' + output);

					DotRunner runner = null;
					// Source starting with @startuml is PlantUML. In the SVG branch a UML source
					// never creates a runner. In the raster branch a runner is still built from
					// the source and its errors are still reported below, but the image comes from
					// getUMLImage.
					boolean isUml = dotCommands.startsWith("@startuml");
					String content = null;
					if (isSvg) {
						// A stored template is used only when the body is empty, a template name
						// is given and no script was fetched. getRunnerTemplates returns null when
						// no template matches, and validateTemplateName turns that into an error.
						// SVG and PDF test the body with isEmpty, raster with isBlank, so a
						// whitespace-only body counts as empty only for raster.
						if (StringUtils.isEmpty(info.getMacroBody()) && StringUtils.isNotEmpty(template) && StringUtils.isBlank(currentScript.get())) {
							runner = getRunnerTemplates(template, output, layout, RunnableStreamReader.Type.TEXT);
							validateTemplateName(runner);
							content = runner.getOutputString();
						} else if (!isUml) {
							runner = GraphvizUtils.getRunner(dotCommands, output, layout, RunnableStreamReader.Type.TEXT);
							content = runner.getOutputString();
						} else {
							log.debug("UML is getting processed...");
							content = GraphvizUtils.getUMLSvg(dotCommands);
						}
						// Drops everything before the first <svg tag so the markup can be inlined.
						content = getSvgMarkup(content);
						// An attachment is written only when a name was given and the system is
						// not read-only. Inline SVG is emitted only when no attachment resulted.
						if ((attachmentName != null) && !ScriptUtils.isReadOnly()) {
							attachment = attachmentHelper.createAttachmentsWithLimit(info, content.getBytes(), SVG_MIME_TYPE);
						}
						if (attachment == null) {
							builder.append(content);
						}
					} else if (isPdf) {
						byte[] bytes = null;
						if (StringUtils.isEmpty(info.getMacroBody()) && StringUtils.isNotEmpty(template) && StringUtils.isBlank(currentScript.get())) {
							runner = getRunnerTemplates(template, output, layout, RunnableStreamReader.Type.BYTES);
							validateTemplateName(runner);
						} else {
							runner = GraphvizUtils.getRunner(dotCommands, output, layout, RunnableStreamReader.Type.BYTES);
						}
						// The PDF bytes are read from the runner, and read again when the
						// attachment is created.
						bytes = runner.getBytes();
						log.debug("pdf, bytes: {}", bytes.length);
						if ((attachmentName != null) && !ScriptUtils.isReadOnly()) {
							attachment = attachmentHelper.createAttachmentsWithLimit(info, runner.getBytes(), PDF_MIME_TYPE);
						}
						if (attachment == null) {
							new MacroExecutionException(this.getText(this.i18nKey + ".pdf-requires-attachment"));
						}
					} else {					
						BufferedImage image = null;
						if (StringUtils.isBlank(info.getMacroBody()) && StringUtils.isNotEmpty(template) && StringUtils.isBlank(currentScript.get())) {
							runner = getRunnerTemplates(template, output, layout, RunnableStreamReader.Type.IMAGE);
							validateTemplateName(runner);
						} else {
							runner = GraphvizUtils.getRunner(dotCommands, output, layout, RunnableStreamReader.Type.IMAGE);
						}
						if (!isUml) {
							image = runner.getImage();
						} else {
							log.debug("UML is getting processed...");
							image = GraphvizUtils.getUMLImage(dotCommands);
						}
						// A null image adds nothing here. Any runner errors are still shown below.
						if (image != null) {
							log.debug("height: {}, width: {}", image.getHeight(), image.getWidth());
							if ((attachmentName != null) && !ScriptUtils.isReadOnly()) {
								attachment = attachmentHelper.createImageAttachment(info, image, output);
							}
							// Without an attachment the image goes to a temporary download
							// resource, and the img tag points at its path, with the image map
							// first.
							if (attachment == null) {
								OutputStream outputStream = null;
								try {
									outputStream = downloadResourceWriter.getStreamForWriting();
									// ImageIO.write returns false when no writer exists for the
									// format name, for example an unknown output value.
									boolean result = ImageIO.write(image, output, outputStream);
									if (!result) {
										throw new MacroExecutionException("Error writing image. Result from write operation was: {}");
									}
								} catch (IOException e) {
									throw new MacroExecutionException("Error writing image. Exception is: " + e.toString(), e);
								} finally {
									// Closed in finally so the stream is released on failure as
									// well as on success.
									IOUtils.closeQuietly(outputStream);
								}
								String urlString = downloadResourceWriter.getResourcePath();
								builder.append(imageMap).append("<img src='").append(urlString).append("'").append(imageMapSegment).append("/>");
							}
						}					
					}
					// Runner messages are shown in an error box after the output. UML SVG has no
					// runner and so never shows this box.
					if (runner != null) {
						List<String> errorList = runner.getErrorList();
						if (errorList != null && !errorList.isEmpty()) {
							builder.append("<div class=\"errorBox\">\n");
							builder.append(generateErrorMessage(errorList, dotCommands, startLine, endSkip));
							builder.append("\n</div>");
						}
					}
				}
				if ((attachment != null) && !ScriptUtils.isReadOnly()) {
					if (useLink) {
						builder.append("<a href=\"").append(getAttachmentUrl(attachment)).append("\">").append(attachment.getFileName()).append("</a>");
					} else if (isPdf) {
						// Preview shows a notice instead of embedding the PDF.
						if (isPreview(info)) {
							builder.append(this.getText(this.i18nKey + ".preview-not-available"));
						} else {
							StringBuilder viewfileMacro = new StringBuilder();
							viewfileMacro.append("{viewfile:").append(attachment.getFileName());
							// The page and space options are added only when they differ from the
							// page being rendered. For example, x.pdf on page Diagrams in the
							// current space gives {viewfile:x.pdf|page=Diagrams}.
							if (!info.getConversionContext().getPageContext().getPageTitle().equals(attachmentHelper.getPage().getDisplayTitle())) {
								viewfileMacro.append("|page=").append(attachmentHelper.getPage().getDisplayTitle());
							}
							if (!info.getConversionContext().getPageContext().getSpaceKey().equals(attachmentHelper.getPage().getSpaceKey())) {
								viewfileMacro.append("|space=").append(attachmentHelper.getPage().getSpaceKey());
							}
							viewfileMacro.append("}");
							log.debug("viewfile markup: {}", viewfileMacro);
							builder.append(subRenderer.render(viewfileMacro.toString(), info.getConversionContext().getPageContext(), RENDER_MODE_WIKI));
						}
					} else {
						// SVG and raster attachments get the helper's HTML, with the thumbnail
						// flag and the image map.
						builder.append(attachmentHelper.getAttachmentHtml(ScriptUtils.getBoolean("thumbnail", false, info), imageMap, imageMapSegment));
					}
				} 
				// Wrapping happens here so the code listing appended next sits outside the scroll
				// div.
				setScrollBarHeight(info, builder);
				boolean showCode = ScriptUtils.getBoolean("showcode", false, info);
				if (showCode) {
					// The listing shows the source after wiki-link conversion, not the raw input.
					builder.append(subRenderer.render(getCodeWiki(dotCommands, "none"), info.getConversionContext().getPageContext(), RENDER_MODE_WIKI));
				}
			} catch (MacroExecutionException e) {
				throw (e);
			} catch (Exception e) {
				// The DOT source is logged as the message so the failing input can be found in the
				// logs.
				log.error(dotCommands, e);
				throw new MacroExecutionException("Unexpected error: " + e.toString());
			}
		}
		// The read-only warning is inserted at the very front, outside the scroll div.
		appendReadonlyError(info, builder).toString();
		return builder.toString();
	}

	private StringBuilder setScrollBarHeight(MacroInfo info, StringBuilder builder) {
		// Scrolling is on unless enableScroll=false. The height defaults to 550px and is
		// HTML-escaped before it goes into the style attribute. Inserting at the builder's length
		// is the same as appending.
		final boolean enableScroll = info.getMacroParams().getBoolean("enableScroll", true);
		if (enableScroll) {
			final String scrollHeight = info.getMacroParams().getString("scrollHeight", "550px");
			StringBuilder divForScroll = new StringBuilder("<div class='galdalin-gviz-div'").append(" style=\"overflow-x: scroll; max-height: ")
					.append(StringEscapeUtils.escapeHtml(scrollHeight)).append(";\">");
			StringBuilder divForScrollEnd = new StringBuilder("</div>");

			builder.insert(0, divForScroll);
			builder.insert(builder.length(), divForScrollEnd);
		}
		return builder;
	}
	
	/**
	 * Loads every stored template and runs the first one whose name equals the parameter exactly,
	 * case-sensitive, after getUpdatedSyntax adapts its syntax for the template's macro name. A
	 * retrieval failure is logged at debug level and treated as no templates. Returns null when
	 * nothing matches.
	 */
	private DotRunner getRunnerTemplates(final String template, final String output, final String layout, RunnableStreamReader.Type type) throws Exception {
		DotRunner dotRunner = null;
	    ArrayList<TemplateBean> templatesFromAO = null;
		try {
	        templatesFromAO = GraphvizUtils.getTemplateBeansFromEntities(templatesService.getGaldalinTemplates());
		} catch (Exception e) {
	        log.debug("Error while retrieving the template details, please try again", e);
		}

		if (templatesFromAO != null) {
			for(TemplateBean tb: templatesFromAO) {
				if (tb.getTemplateName().equals(template)) {
					String syntax = GraphvizUtils.getUpdatedSyntax(tb.getWikiSyntax(), tb.getMacroName());
					dotRunner = GraphvizUtils.getRunner(syntax, output, layout, type);
					break;
				}
			}
		}
	    return dotRunner;
	}

	/**
	 * Renders each bracketed link and, only when both an href and link text are found, replaces
	 * the match with a node declaration carrying the URL, followed by the edge with the link text
	 * as the node name. For example, "a -> [Home] -> b" becomes "Home [ URL="…" ] " plus a newline
	 * plus "a -> Home -> b", with the spacing slightly changed. Hrefs starting with / get
	 * urlPrefix in front.
	 */
	private String convertWikiLinksToUrlLinks(Pattern pattern, String dotCommands, SubRenderer subRenderer, RenderContext renderContext, String urlPrefix) {
		// Patterns are compared by identity to choose how the edge is rebuilt.
		boolean isSource = pattern == sourceWikiLinkPattern;
		boolean isMiddle = pattern == middleWikiLinkPattern;
		Matcher matcher = pattern.matcher(dotCommands);
		StringBuffer builder = new StringBuffer();
		boolean changesMade = false;
		while (matcher.find()) {
			String beforePart = matcher.group(1);
			String beforeDashPart = matcher.group(2);
			String wikiLink = matcher.group(3);
			String afterDashPart = matcher.group(4);
			String afterPart = matcher.group(5);

			String linkHtml = subRenderer.render(wikiLink, renderContext, RENDER_MODE_WIKI);
			Matcher matcherRendered = hrefPattern.matcher(linkHtml);
			String replacement = wikiLink;
			if (matcherRendered.find()) {
				String href = matcherRendered.group(1);
				log.debug("href original: {}", href);
				log.debug("base url without context: {}", getBaseUrlWithoutContextPath());
				if (href.startsWith("/")) {
					href = urlPrefix + href;
				}
				log.debug("href after: {}", href);
				matcherRendered = linkNamePattern.matcher(linkHtml);
				if (matcherRendered.find()) {
					String name = matcherRendered.group(1);
					log.debug("match found on link name: {}", name);
					replacement = name + " [ URL=\"" + href + "\" ] \n";
					if (isSource) {
						replacement += name + " " + afterDashPart + afterPart;
					} else if (isMiddle) {
						replacement += beforePart + beforeDashPart + " " + name + " " + afterDashPart + afterPart;
					} else {
						replacement += beforePart + beforeDashPart + " " + name;
					}
					changesMade = true;
				}
				log.debug("match found on href: {}", replacement);
			}
			matcher.appendReplacement(builder, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(builder);
		String result = builder.toString();
		// The greedy leading group lets one pass rewrite only the last link between two arrows on
		// a line. Repeating while changes are made handles the rest: "a -> [B] -> [C] -> d"
		// rewrites [C] first, then [B]. Repetition stops on a pass with no rewrite.
		if (changesMade && isMiddle) {
			result = convertWikiLinksToUrlLinks(pattern, result, subRenderer, renderContext, urlPrefix);
		}
		return result;
	}

	/**
	 * Joins and escapes the runner messages. When they contain "syntax error", the third
	 * colon-separated field is read as a 1-based line number and the message is rebuilt from the
	 * fourth and fifth fields, followed by the offending line highlighted. For example,
	 * "x:y:5:syntax error near z" gives "Error: syntax error near z" and highlights the line at
	 * index 4. It does so only if that index lies from startLine up to, but not including, the
	 * line count minus endSkip. If the number does not parse, the escaped text is returned as it
	 * is.
	 */
	private static String generateErrorMessage(List<String> errorList, String dotCommands, int startLine, int endSkip) {
		String message = StringEscapeUtils.escapeHtml(ScriptUtils.toSeparatedString(errorList, "\n"));
		if (message.indexOf("syntax error") != -1) {
			String[] parts = message.split(":");
			if (parts.length > 3) {
				Integer lineNoInteger = ScriptUtils.getIntegerOrNull(parts[2]);
				if (lineNoInteger != null) {
					int lineNo = lineNoInteger.intValue() - 1;
					String[] lines = dotCommands.split("\n");
					message = "Error: " + parts[3] + (parts.length > 4 ? ":" + parts[4] : "") + "<br/>\n";
					for (int i = startLine; i < lines.length - endSkip; i++) {
						if (i == lineNo) {
							message += "<span style=\"background-color: #FF8080\">";
							message += StringEscapeUtils.escapeHtml(lines[i]);
							message += "</span>";
							message += "</br>\n";
						}
					}
				}
			}
		}

		return message;
	}

	/**
	 * Wraps the code in a {code} wiki macro titled Graphviz markup, with line numbers starting at
	 * 1 and controls off. The code is inserted as it is.
	 */
	protected static String getCodeWiki(final String code, final String language) {
		return new StringBuilder(" {code:").append(language).append("|title=Graphviz markup")
				.append("|linenumbers=true|controls=false|firstline=1} ").append(code)
				.append(" {code}").toString();
	}

	/**
	 * Replaces each URL or href attribute holding a wiki link with the resolved href, with no
	 * prefix added, and adds the link text. A bare URL or href gets label="text". A prefixed one
	 * gets a matching tooltip instead, so edgeURL="[Home]" becomes edgeURL="…" edgetooltip="Home".
	 */
	private String evaluateLinks(String dotCommands, SubRenderer subRenderer, RenderContext renderContext) {
		Matcher matcher = wikiLinkPattern.matcher(dotCommands);
		StringBuffer builder = new StringBuffer();
		while (matcher.find()) {
			String urlType = matcher.group(1);
			String urlOrHref = matcher.group(2);
			String wikiLink = matcher.group(3);

			String linkHtml = subRenderer.render(wikiLink, renderContext, RENDER_MODE_WIKI);
			log.debug("match found on URL: {}, link: {}", urlType, linkHtml);
			Matcher matcherRendered = hrefPattern.matcher(linkHtml);
			String replacement = wikiLink;
			if (matcherRendered.find()) {
				replacement = urlType + "=\"" + matcherRendered.group(1) + "\"";
				matcherRendered = linkNamePattern.matcher(linkHtml);
				if (matcherRendered.find()) {
					String name = matcherRendered.group(1);
					log.debug("match found on link name: {}", name);
					if (urlType.equals(urlOrHref)) {
						replacement += " label=\"" + name + "\"";
					} else {
						replacement += " " + urlType.replace(urlOrHref, "tooltip") + "=\"" + name + "\"";
					}
				}
				log.debug("match found on href: {}", replacement);
			}
			matcher.appendReplacement(builder, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(builder);
		return builder.toString();
	}

	/**
	 * Runs the same source through the layout engine with cmapx output to get client-side map
	 * HTML, joined line by line. A non-zero exit code is raised as an error carrying the runner
	 * messages.
	 */
	private String generateImageMap(String dotCommands, String layout) throws Exception {
		DotRunner dotRunner = GraphvizUtils.getRunner(dotCommands, "cmapx", layout, RunnableStreamReader.Type.TEXT);
		if (dotRunner.getExitCode() != 0) {
			throw new MacroExecutionException("Failed to create image map: " + ScriptUtils.toSeparatedString(dotRunner.getErrorList(), "\n"));
		}
		return ScriptUtils.toSeparatedString(dotRunner.getOutput(), "\n");
	}

	/**
	 * Returns the text from the first <svg onward, or an empty string when there is none.
	 */
	public static String getSvgMarkup(String content) {
		int index = content.indexOf("<svg");
		if (index >= 0) {
			return content.substring(index);
		}
		return "";
	}

	/**
	 * Returns null when no attachment parameter is given. For PDF the extension is added unless
	 * the name already ends with it, case-sensitive, so "a.PDF" becomes "a.PDF.pdf".
	 */
	protected AttachmentHelper getAttachmentHelper(MacroInfo info, final String output) {
		AttachmentHelper attachmentHelper = null;
		String attachmentFilename = info.getMacroParams().getString("attachment", null);
		if (attachmentFilename != null) {
			if (output.equalsIgnoreCase("pdf")) {
				attachmentFilename += !attachmentFilename.endsWith(PDF_EXTENSION) ? PDF_EXTENSION : "";
			}
			attachmentHelper = new AttachmentHelper(attachmentFilename, i18nKey, getI18nBean(), settingsManager, spaceManager, pageManager,
					permissionManager, attachmentManager, thumbnailManager);
		}
		return attachmentHelper;
	}

	/**
	 * relativeLink overrides the default. Relative links use the context path or an empty string.
	 * Absolute links use the base URL, with or without the context path as withContext asks.
	 */
	protected String getUrlPrefix(MacroInfo info, boolean withContext, boolean requestRelative) {
		boolean relative = ScriptUtils.getBoolean("relativeLink", requestRelative, info);
		return relative ? (withContext ? getContextPath() : "") : (withContext ? getBaseUrl() : getBaseUrlWithoutContextPath());
	}

	/**
	 * Builds a DOT default-node statement with fixed styling. For example, 10 ends it with
	 * "fontsize=10];".
	 */
	protected String getConfluenceNodeAttributes(MacroInfo info, int fontsize) {
		return "node [shape=rect, style=filled, fillcolor=lightyellow, fontname=\"Verdana\", fontsize=" + fontsize + "];";
	}

	protected boolean isPreview(MacroInfo info) {
		return ConversionContextOutputType.PREVIEW.value().equals(info.getConversionContext().getOutputType());
	}

	/**
	 * Inline SVG is accepted for display, preview, feed and HTML export output; any other type
	 * falls back to a link.
	 */
	protected boolean isSvgCapableOutput(MacroInfo info) {
		return ConversionContextOutputType.DISPLAY.value().equals(info.getConversionContext().getOutputType())
				|| ConversionContextOutputType.PREVIEW.value().equals(info.getConversionContext().getOutputType())
				|| ConversionContextOutputType.FEED.value().equals(info.getConversionContext().getOutputType())
				|| ConversionContextOutputType.HTML_EXPORT.value().equals(info.getConversionContext().getOutputType());
	}

	/**
	 * Only display output can embed a PDF.
	 */
	protected boolean isPdfCapableOutput(MacroInfo info) {
		return ConversionContextOutputType.DISPLAY.value().equals(info.getConversionContext().getOutputType());
	}

	/**
	 * Shown only when the system is read-only and an attachment was asked for. The message key is
	 * built from the package name, not from i18nKey.
	 */
	private StringBuilder appendReadonlyError(MacroInfo info, StringBuilder builder) {
		String attachmentString = info.getMacroParams().getString("attachment", null);
		if (ScriptUtils.isReadOnly() && (attachmentString != null)) {
			String readOnlyWarning = "<div class=\"aui-message aui-message-warning\">\n" + "    <p>" 
					+ this.getText(BaseGraphvizMacro.class.getPackage().getName() + ".graphviz-attachment-readonly-warning-message") + "    </p>\n" + "</div>";
			builder.insert(0, readOnlyWarning);
		}
		return builder;
	}
	/**
	 * A null runner means no stored template matched the name or the templates could not be
	 * loaded.
	 */
	private void validateTemplateName(DotRunner runner) throws MacroExecutionException  {
	    if(runner == null) {
	    	throw new MacroExecutionException(this.getText(this.i18nKey + ".choose-valid-template-from-list"));
	    }
		
	}

}
