/*
 * Implements the "cache" rich-text inline macro. The storage-format execute strips the first
 * paragraph tags from the body and passes on to the inherited execute. The MacroInfo variant
 * checks the license, then builds an AtlassianCacheSupport from this macro and its injected
 * managers, initializes it with the macro info and asks it to process that info for the rendered
 * output. Errors other than MacroExecutionException are logged with the macro body and rethrown as
 * MacroExecutionException.
 */
package org.ellaria.confluence.cache;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.util.Collection;
import java.util.Map;

import org.ellaria.confluence.macroutil.MacroInfo;
import org.ellaria.confluence.scriptutil.ScriptUtils;

public class CacheMacro extends CacheMacroSupport	{
	private final BandanaManager bandanaManager;
	private final UserAccessor userAccessor;
	/**
	 * Held here because the base constructor does not take it; it is passed on to
	 * AtlassianCacheSupport.
	 */
	protected final FormatSettingsManager formatSettingsManager;

	public CacheMacro(
		final SettingsManager settingsManager, final BootstrapManager bootstrapManager,
		final PageTemplateManager templateManager, final SpaceManager spaceManager,
		final PageManager pageManager, final PermissionManager permissionManager,
		final AttachmentManager attachmentManager, final LocaleManager localeManager,
		final FormatSettingsManager formatSettingsManager, final I18NBeanFactory i18NBeanFactory,
		final PluginLicenseManager licenseManager,
		final XhtmlContent xhtmlContent, final BandanaManager bandanaManager, final UserAccessor userAccessor,
		final SubRenderer subRenderer, final ConfluenceIndexer confluenceIndexer
	) {
		// Every manager except bandanaManager, userAccessor and formatSettingsManager goes to the
		// base class; those three are kept here for the cache support helper.
		super(settingsManager, bootstrapManager, templateManager, spaceManager, pageManager, permissionManager, attachmentManager, localeManager, i18NBeanFactory, licenseManager, xhtmlContent, subRenderer, confluenceIndexer);
		this.bandanaManager = bandanaManager;
		this.userAccessor = userAccessor;
		this.formatSettingsManager = formatSettingsManager;
	}

	protected String getMacroName() {
		return Constants.CACHE_MACRO;
	}

	public Macro.BodyType getBodyType() {
		return Macro.BodyType.RICH_TEXT;
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}

	@Override
	@RequiresFormat (Format.Storage)
	public String execute(final Map<String, String> params, final String body, final ConversionContext conversionContext) throws MacroExecutionException {
		// The body loses its first paragraph tags before the inherited execute sees it, while
		// parameters and context pass through unchanged.
		return super.execute(params, ScriptUtils.stripFirstParagraphTags(body), conversionContext);
	}

	public String execute(final MacroInfo info) throws MacroExecutionException {
		// License validation runs before any cache support object is built.
		validateLicense(licenseManager);
		try {
				long startTime = System.currentTimeMillis();
				String renderedContent = null;
				AtlassianCacheSupport atlCache = new AtlassianCacheSupport(this, formatSettingsManager, bandanaManager, userAccessor, attachmentManager, subRenderer, confluenceIndexer, settingsManager, bootstrapManager);

				// initialize is called with the same info before process, and process supplies the
				// rendered content that is returned.
				atlCache.initialize(info);
				renderedContent = atlCache.process(info);

				log.debug("Total elapsed time: {} ms", System.currentTimeMillis() - startTime);
			return renderedContent;
		} catch (MacroExecutionException exception) {
			// This exception cascades to the user:
			throw exception;
		} catch (Exception exception) {
			// Treat any other exception as a bug in this program:
		    log.error(info.getMacroBody(), exception);
		    // Only the exception's toString reaches the user; the stack trace goes to the error
		    // log, logged under the macro body text.
		    throw new MacroExecutionException("Unexpected program error: " + exception.toString());
		}
	}

	protected void logDebugSet(String text, Collection<String> collection) {
		// The debug check skips the loop entirely when debug logging is off, and a null collection
		// logs nothing.
		if (collection != null && log.isDebugEnabled()) {
			for (String string : collection) {
				log.debug(text + ": {}", string);
			}
		}
	}

	protected String render(MacroInfo info) throws MacroExecutionException {
		// Renders the macro's own body, choosing the legacy path according to isLegacy(info).
		return render(info, info.getMacroBody(), isLegacy(info));
	}
}
