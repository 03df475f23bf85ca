/*
 * Renders the macro. execute validates the license and macro security, then processScript starts
 * from the macro body and appends content from an application link, a named profile or the
 * allow-URL lookup. It then formats the result as a wiki noformat block, as XHTML, or as HTML.
 * HTML is cleaned inline, embedded in an iframe srcdoc, or written to a download resource that
 * HtmlMacroDownloadResource serves back by file key. Every path ends with find/replace followed by
 * an XSS validation step that uses the same isNewMacroConfigured value as the earlier checks.
 */
package org.ellaria.confluence.html;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.importexport.resource.DownloadResourceWriter;
import com.atlassian.confluence.importexport.resource.WritableDownloadResourceManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.ellaria.confluence.html.service.ManageProfileService;
import org.ellaria.confluence.html.util.HTMLUtils;
import org.ellaria.confluence.macroutil.MacroInfo;
import org.ellaria.confluence.scriptutil.FindReplaceUtilities;
import org.ellaria.confluence.scriptutil.LicensedScriptMacro;
import org.ellaria.confluence.scriptutil.ProfileHelperAO;
import org.ellaria.confluence.scriptutil.ScriptLibCommonBean;
import org.ellaria.confluence.scriptutil.ScriptUtils;
import org.ellaria.confluence.scriptutil.bean.ProfileBean;
import org.w3c.tidy.Tidy;

public class HtmlMacro extends LicensedScriptMacro {

	/**
	 * Used only on the wiki output path, to render the noformat block.
	 */
	protected static final RenderMode RENDER_MODE_WIKI = RenderMode.suppress(256L);

	private final BandanaManager bandanaManager;
	private final UserAccessor userAccessor;
	private final SubRenderer subRenderer;
	/**
	 * Characters skipped after the last "/" of the resource path, matching the 12-character
	 * "/html_iframe" name prefix that HtmlMacroDownloadResource puts back when it rebuilds the
	 * file name.
	 */
	private final static int FILE_NAME_PREFIX_LENGTH = 12;
	private final WritableDownloadResourceManager downloadResourceManager;
	@ComponentImport
	private final I18nResolver i18nResolver;
	private final ManageProfileService manageProfileService;

	@ComponentImport
	private final ApplicationLinkService applicationLinkService;

	public HtmlMacro(@ComponentImport SettingsManager settingsManager, @ComponentImport BootstrapManager bootstrapManager, @ComponentImport PageTemplateManager templateManager,
			@ComponentImport SpaceManager spaceManager, @ComponentImport PageManager pageManager, @ComponentImport PermissionManager permissionManager, @ComponentImport AttachmentManager attachmentManager,
			@ComponentImport LocaleManager localeManager, @ComponentImport I18NBeanFactory i18NBeanFactory, @ComponentImport PluginLicenseManager licenseManager, @ComponentImport XhtmlContent xhtmlContent,
			@ComponentImport BandanaManager bandanaManager, UserAccessor userAccessor, @ComponentImport SubRenderer subRenderer,
			@ComponentImport WritableDownloadResourceManager downloadResourceManager, @ComponentImport I18nResolver i18nResolver,
			ManageProfileService manageProfileService, @ComponentImport ApplicationLinkService applicationLinkService) {

		super(settingsManager, bootstrapManager, templateManager, spaceManager, pageManager, permissionManager, attachmentManager, localeManager, i18NBeanFactory, licenseManager, xhtmlContent);

		this.bandanaManager = bandanaManager;
		this.userAccessor = userAccessor;
		this.subRenderer = subRenderer;
		this.i18nResolver = i18nResolver;
		this.manageProfileService = manageProfileService;
		this.applicationLinkService = applicationLinkService;
		this.downloadResourceManager = downloadResourceManager;
	}

	@Override
	protected boolean exemptDeveloperLicense() {
		return true;
	}

	@Override
	protected String getExtension() {
		return ".html";
	}

	@Override
	protected String getMacroName() {
		// execute and processScript pass this name into every security check, so those checks run
		// under the new macro name.
		return Constants.NEW_HTML_MACRO_NAME;
	}

	@Override
	public BodyType getBodyType() {
		// A plain-text body is appended to the output buffer before any fetched data.
		return BodyType.PLAIN_TEXT;
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}

	@Override
	public String execute(MacroInfo info) throws MacroExecutionException {

		// Runs outside the try block, so a license failure propagates unchanged instead of being
		// rewrapped below.
		validateLicense(licenseManager);
		try {
			// Computed once and passed to every security check and to the final sanitize step, so
			// all of them use the same answer.
			boolean isNewMacroConfigured = HTMLUtils.isNewMacroConfigured(bandanaManager, i18nResolver, getMacroName());
			// First check runs with a null parameter name. processScript repeats the check with
			// PROFILE only when a named profile is found.
			HTMLUtils.checkMacroSecurity(bandanaManager, userAccessor, i18nResolver, info, getMacroName(), null, isNewMacroConfigured);
			return processScript(info, isNewMacroConfigured);
		} catch (MacroExecutionException exception) {

			//todo - this is a pretty hackish way of doing this
			if (HTMLUtils.checkForhyperlinkTag(exception.getMessage())) {
				// A message containing a hyperlink tag is shown on the page as normal output
				// rather than raised as an error.
				return exception.getMessage();
			} else {
				// Rethrows with the message only, so the original cause and stack are not carried
				// along.
				throw new MacroExecutionException(exception.getMessage());
			}
		} catch (Exception exception) {
			log.error("", exception);
			// Any other failure is logged with its stack, then reported through a localized
			// message that embeds exception.toString().
			throw new MacroExecutionException(i18nResolver.getText("org.ellaria.confluence.html.unexpected.program.error", new Serializable[]{exception.toString()}));
		}
	}

	/**
	 * Process script macro. This macro can have multiple ways on input: - url attribute are given: it omit required URL and deliver document - script attribute is given - known issue here: there is no way
	 * to prevent full HTML formated content
	 *
	 * @param info The macro context
	 * @return The rendered HTML
	 * @throws MacroExecutionException
	 */
	protected String processScript(MacroInfo info, boolean isNewMacroConfigured) throws MacroExecutionException, IOException {

		StringBuilder data = new StringBuilder();
		data.append(info.getMacroBody());
		// The blacklist is stored as one comma-separated string. For example "a.com, b.com" splits
		// into "a.com" and " b.com", because split does not trim. A blank value leaves the array
		// null.
		String blacklistDomainValues = (String) bandanaManager.getValue(new ConfluenceBandanaContext(), Constants.DB_BLACKLIST_DOMAIN_VALUES);
		String[] blacklistdomainArray = null;
		if(StringUtils.isNotBlank(blacklistDomainValues)) {
			blacklistdomainArray = blacklistDomainValues.split(",");
		}
		// Bundles the inputs getDataAllowUrl needs: no profile helper, the "script" parameter,
		// non-JSON data, and the same whitelist and blacklist keys the profile path uses.
		ScriptLibCommonBean scriptLibCommonBean = new ScriptLibCommonBean();
		scriptLibCommonBean.setMacroInfo(info);
		scriptLibCommonBean.setProfileHelper(null);
		scriptLibCommonBean.setParameterName(Constants.SCRIPT);
		scriptLibCommonBean.setWantJson(false);
		scriptLibCommonBean.setBandanaManager(bandanaManager);
		scriptLibCommonBean.setConfigKey(Constants.DB_ALLOW_WHITELISTED_URLS);
		scriptLibCommonBean.setBlacklistConfigKey(Constants.DB_BLACKLIST_DOMAINS);
		scriptLibCommonBean.setBlacklistDomainValues(blacklistdomainArray);

		String profileName = info.getMacroParams().getString(Constants.PROFILE, "");
		String scriptURL = info.getMacroParams().getString(Constants.SCRIPT, "");
		if(StringUtils.isNotBlank(scriptURL)) {
			// Drops the first character of a non-blank script value, e.g. an 11-character value
			// becomes 10 characters. The stripped value is passed only to the application link
			// calls below.
			scriptURL = scriptURL.substring(1);
		}


		// applink get data
		ApplicationLink appLink = ScriptUtils.getApplicationLinkFromURL(scriptURL, applicationLinkService);
		// Sources are tried in order. An application link wins, then a named profile that exists,
		// and otherwise the allow-URL lookup, which also covers a profile name that is not found.
		if (appLink == null) {

			if (StringUtils.isNotBlank(profileName)) {

				ProfileBean profileBean = manageProfileService.getProfileBeanForProfileName(profileName);

				if (profileBean != null) {
					// Reruns the security check with PROFILE as the parameter, before any profile
					// URL is resolved or fetched.
					HTMLUtils.checkMacroSecurity(bandanaManager, userAccessor, i18nResolver, info, getMacroName(), Constants.PROFILE, isNewMacroConfigured);
					// The URL is resolved against the same whitelist and blacklist settings as the
					// non-profile path.
					String url = ProfileHelperAO.getUrlParameter(profileBean, info, Constants.SCRIPT, null, bandanaManager, Constants.DB_ALLOW_WHITELISTED_URLS, Constants.DB_BLACKLIST_DOMAINS, blacklistdomainArray);

					//get the data
					data.append(ProfileHelperAO.retrieveDataFromUrl(info, profileBean, url, settingsManager, i18nResolver, Constants.PLUGIN_KEY_PREFIX));
				} else {
					data.append(getDataAllowUrl(scriptLibCommonBean));
				}
			} else {
				data.append(getDataAllowUrl(scriptLibCommonBean));
			}
		} else {
			// Application link content is fetched with the session cookie for the stripped URL and
			// converted to a string before it is appended.
			data.append(ScriptUtils.getStreamAsString(info, ScriptUtils.retrieveDataFromAppLink(info, appLink, scriptURL, getSessionCookie(info, scriptURL), i18nResolver, Constants.PLUGIN_KEY_PREFIX)));
		}

		// Encode output
		String output = info.getMacroParams().getString("output", Constants.HTML);
		boolean xhtml = output.equals("xhtml");
		boolean wiki = output.equals("wiki");

		//render no panel
		String noPanel = info.getMacroParams().getString("noPanel", "");

		//get the render buffer
		StringBuilder builder = new StringBuilder();

		if (wiki) {
			// Trimmed data is wrapped in a noformat block. An empty noPanel yields "nopanel=" with
			// no value.
			builder.append(subRenderer.render("{noformat:nopanel=" + noPanel + "}" + ScriptUtils.trim(data.toString()) + "{noformat}", info.getConversionContext().getPageContext(), RENDER_MODE_WIKI));
		} else if (xhtml) {
			// XHTML output goes through the inherited render method.
			builder.append(render(info, data.toString()));
		} else {
			//HTML
			boolean clean  = ScriptUtils.getBoolean("clean", true, info);
			boolean tidy   = ScriptUtils.getBoolean("tidy", false, info);
			boolean head   = ScriptUtils.getBoolean("head", false, info);
            boolean useSrcDoc = ScriptUtils.getBoolean("srcdoc", false, info);

			String htmlData = data.toString();

			// Tidy rewrites the whole buffer with the doctype omitted, and its result feeds both
			// the clean and the iframe paths.
			if (tidy) {
                Reader inputData = new StringReader(data.toString());
                Writer outputData = new StringWriter();
				Tidy jTidy = new Tidy();
				jTidy.setDocType("omit");
				jTidy.parse(inputData, outputData);
				htmlData = outputData.toString();
			}

			if (clean) {
				// Cleaned HTML is inlined, and head is passed to the tag removal. width and height
				// apply only to the iframe variants.
				builder.append(ScriptUtils.removeSpecificHtmlTags(htmlData, head));
			} else {
				// Iframe size defaults to 500 by 500.
				int width = info.getMacroParams().getInteger("width", 500);
				int height = info.getMacroParams().getInteger("height", 500);
				log.debug("use srcdoc: {}",useSrcDoc);
                if (useSrcDoc) {
                    // escapeHtml turns quotes and angle brackets into entities, so the whole
                    // document stays inside the srcdoc attribute value.
                    builder.append("<iframe srcdoc=\"").append(StringEscapeUtils.escapeHtml(htmlData)).append("\" width=\"").append(width).append("\" height=\"").append(height).append("\"/>");
                }else {
                    // Creates a per-user temp resource with the "html_iframe" prefix and ".txt"
                    // suffix that the download servlet expects.
                    DownloadResourceWriter downloadResourceWriter = downloadResourceManager.getResourceWriter(AuthenticatedUserThreadLocal.getUsername(), "html_iframe", ".txt");
					OutputStream stream = downloadResourceWriter.getStreamForWriting();
                    try {
                        // getBytes uses the platform default charset.
                        stream.write(htmlData.getBytes());
                    }
					catch (Exception ignore) {
						// write errors are only logged
						log.debug("ignore exception writing data: {}", ignore);
					}
                    finally {
                        // The stream is closed even if the write fails. A failed write is only
                        // logged, and the iframe is still built.
                        stream.close();
                    }

					// default for src in the iFrame to handle a failure to get the fileKey
					String sourceURL = "about:blank";
					String resourcePath = downloadResourceWriter.getResourcePath();
					if(resourcePath!= null) {
						//from resource path get the fileKey for the temp file
						int startIndex = resourcePath.lastIndexOf("/");
						int endIndex = resourcePath.lastIndexOf(".");
						// Assumes the name after the last "/" starts with the prefix. For example,
						// a path ending "/html_iframe4821.txt" yields the key "4821", the text
						// between the prefix and the final ".".
						String fileKey = resourcePath.substring(startIndex + FILE_NAME_PREFIX_LENGTH, endIndex);
						String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();
						// The servlet URL is built from the global base URL, so the iframe loads
						// the file through HtmlMacroDownloadResource.
						sourceURL = baseUrl + "/plugins/servlet/htmlMacroDownloadResource?fileKey=" + fileKey;
					}

                    builder.append("<iframe src=\"").append(sourceURL).append("\" width=\"").append(width).append("\" height=\"").append(height).append("\"></iframe>");
                }

			}
		}

		// Find/replace runs first and XSS validation second, on whichever output branch produced
		// the builder content.
		return HTMLUtils.validateAndSanitizeHTMLMacroXss(info, FindReplaceUtilities.findReplace(info, builder.toString()), bandanaManager, userAccessor, getMacroName(), i18nResolver, isNewMacroConfigured);
	}

}
