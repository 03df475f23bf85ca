/*
 * Renders a "future" macro's rich-text body either right away or as a placeholder built from a
 * Velocity template for deferred loading. Each call first validates the license and runs the macro
 * security check. It then works out whether it already runs inside another future, using both the
 * real request and a pseudo-request string kept in the conversion context. It appends both inline
 * markers to that string for nested macros, chooses placeholder or direct render, and finally
 * removes one marker pair again, so that conversion-context property is shared state pushed and
 * popped around the body. Timeout, retry interval and load-text choices combine macro parameters
 * with values stored through the BandanaManager.
 */
package org.ellaria.confluence.cache;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.ConversionContextOutputType;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.ellaria.confluence.cache.util.CacheUtils;
import org.ellaria.confluence.macrosecurity.utils.MacroSecurityUtils;
import org.ellaria.confluence.macroutil.MacroInfo;
import org.ellaria.confluence.macroutil.RequestParameterStorage;
import org.ellaria.confluence.scriptutil.ScriptUtils;

public final class FutureMacro extends CacheMacroSupport {
    /**
     * Velocity template rendered as the placeholder when rendering is deferred.
     */
    protected static final String FUTURE_TEMPLATE = "html/future.vm";
    /**
     * Values sent as contentType; FutureRenderer treats only "wiki" as legacy content and
     * everything else as XHTML.
     */
    protected static final String CONTENT_TYPE_WIKI = "wiki";
    protected static final String CONTENT_TYPE_XHTML = "xhtml";

    protected final BandanaManager bandanaManager;
    protected final UserAccessor userAccessor;
    /**
     * Static, so one context instance is shared by all macro instances when reading the stored
     * load-text and retry-interval options.
     */
    protected static final ConfluenceBandanaContext bandanaContext = new ConfluenceBandanaContext();

    public FutureMacro(
            final SettingsManager settingsManager,
            final BootstrapManager bootstrapManager,
            final PageTemplateManager templateManager,
            final SpaceManager spaceManager,
            final PageManager pageManager,
            final PermissionManager permissionManager,
            final AttachmentManager attachmentManager,
            final LocaleManager localeManager,
            final I18NBeanFactory i18NBeanFactory,
            final PluginLicenseManager licenseManager,
            final XhtmlContent xhtmlContent,
            final BandanaManager bandanaManager,
            final UserAccessor userAccessor,
            final SubRenderer subRenderer,
            final ConfluenceIndexer confluenceIndexer) {

        super(settingsManager, bootstrapManager, templateManager,
                spaceManager, pageManager, permissionManager,
                attachmentManager, localeManager, i18NBeanFactory, licenseManager, xhtmlContent, subRenderer, confluenceIndexer);

        this.bandanaManager = bandanaManager;
        this.userAccessor = userAccessor;
    }

    @Override
    protected String getMacroName() {
        return "future";
    }

    @Override
    public Macro.BodyType getBodyType() {
        return Macro.BodyType.RICH_TEXT;
    }

    @Override
    @RequiresFormat(value = Format.Storage)
    public String execute(final Map<String, String> params, final String body,
                          final ConversionContext context) throws MacroExecutionException {
        // Leading paragraph tags are stripped from the rich-text body before the superclass
        // execute takes over.
        return super.execute(params, ScriptUtils.stripFirstParagraphTags(body), context);
    }

    @Override
    public String execute(final MacroInfo info) throws MacroExecutionException {
        // License and security checks come first, so either one throwing stops the call before the
        // conversion context is changed.
        validateLicense(licenseManager);

        MacroSecurityUtils.securityCheck(bandanaManager, userAccessor,
                this.getMacroName(), info);

        final Boolean manual = ScriptUtils.getBoolean("manual", false, info);
        // Delay defaults to 0 and is passed to the template unchanged.
        final int delay = info.getMacroParams().getInteger("delay", 0);
        String result = "";

        // Pseudo-request string carried in the conversion context between nested macros; null when
        // nothing set one yet.
        String cacheRequestParameters = ScriptUtils.getCachePsuedoRequestParameters(info);
        boolean inlineFuture = false;
        boolean inlineFutureManual = false;
        /*
         * test if we are processing the future macro inline
         */
        final RequestParameterStorage requestParameters = info.getRequestParams();
        // Without a live request, only the pseudo-request string can report that this call is
        // nested.
        if (requestParameters != null) {
            inlineFuture = requestParameters.getBoolean("inlineFuture", false);
            inlineFutureManual = requestParameters.getBoolean("inlineFutureManual", false);
            log.debug("inline future: {}, inline future manual: {}", inlineFuture, inlineFutureManual);
        }

        /*
         * add inline flag to the parameters so the flag will be added to
         * each subsequent macro
         */
        if (cacheRequestParameters != null) {
            @SuppressWarnings("unchecked")
            final Map<String, List<String>> parameters = CacheUtils
                    .getRequestParameterAsMap(cacheRequestParameters);
            // A flag counts as set if either source has it, so a marker pushed by an enclosing
            // future wins over a request that lacks it.
            inlineFuture = inlineFuture || getRequest(parameters, "inlineFuture");
            inlineFutureManual = inlineFutureManual
                    || getRequest(parameters, "inlineFutureManual");
        } else {
            // Normalized to empty so the markers below can be appended.
            cacheRequestParameters = "";
        }

        log.debug("requestParameters:{}, cacheRequestParameters:{}", requestParameters,
                cacheRequestParameters);

        /*
         *  add inline future marker to request parameters
         */
        cacheRequestParameters += "&inlineFuture=true";
        cacheRequestParameters += "&inlineFutureManual=true";
        log.debug("cache request parameters after update: {}", cacheRequestParameters);
        // Both markers are pushed whatever this macro's manual setting, so any future rendered
        // inside this body finds both flags set; from an empty start the property becomes
        // "&inlineFuture=true&inlineFutureManual=true".
        info.getConversionContext().setProperty("org.ellaria.confluence.cache.request_parameters", cacheRequestParameters);

        log.debug("manual && not inline: {}, not manual and not inline: {}",
                (manual && !inlineFutureManual),
                (!manual || !inlineFuture));
        // A placeholder is emitted only when this future is not already nested for its mode and
        // the output is interactive with a page behind it. Example: manual=true inside an outer
        // future sees inlineFutureManual=true and renders inline; manual=false at top level sees
        // inlineFuture=false and, on a displayed page, yields a placeholder.
        if (((manual && !inlineFutureManual) || (!manual && !inlineFuture))
                && isInteractive(info) && hasPageContext(info)) {

            String title = info.getMacroParams().getString("0", null);
            // The named title parameter overrides the first positional one.
            title = info.getMacroParams().getString("title", title);
            final int timeout = getTimeoutParameter(info);
            final Map<String, Object> context = MacroUtils.defaultVelocityContext();
            context.put("manual", manual);
            context.put("useLoadText", useLoadText(title));
            if (!StringUtils.isBlank(title)) {
                context.put("futureTitle", title);
            }
            final String futureId = getNextFutureId(info);
            context.put("futureId", futureId);
            // The body goes into the template as-is for preview output and HTML-encoded for any
            // other output type; this comparison ignores case.
            final String body = info.getConversionContext().getOutputType()
                    .equalsIgnoreCase(ConversionContextOutputType.PREVIEW.value()) ?
                    info.getMacroBody() :
                    HtmlUtil.htmlEncode(info.getMacroBody());
            context.put("macroBody", body);
            context.put("contentId", info.getContent().getId());
            context.put("contentType", isLegacy(info) ? CONTENT_TYPE_WIKI : CONTENT_TYPE_XHTML);
            // Sent as the string "true" only when a request exists, macro security is enabled and
            // the request URI qualifies for skipping the user check.
            context.put("avoidUserCheck",
                    (info.getRequest() != null) && avoidUserCheck(info.getRequest().getRequestURI()) ? "true" : "false");
            context.put("timeout", timeout);
            context.put("retryInterval", getRetryIntervalParameter(info));
            context.put("delay", delay);

            String reqParams = getRequestParameters(info);
            // The live request parameters are joined with the pseudo-request string, which still
            // holds the pushed markers, and URL-encoded as one value.
            reqParams = HtmlUtil.urlEncode(reqParams + cacheRequestParameters);
            context.put("requestParameters", reqParams);

            result = VelocityUtils.getRenderedTemplate(FUTURE_TEMPLATE, context);
        } else {
            // Nested, non-interactive or pageless calls render the body synchronously.
            result = render(info, info.getMacroBody(), isLegacy(info));
        }

        /*
         *  pop inline future marker from request parameters
         */
        cacheRequestParameters = ScriptUtils.getCachePsuedoRequestParameters(info)
                .replaceFirst("&inlineFuture=true", "");
        log.debug("cache request parameters after pop: {}", cacheRequestParameters);
        cacheRequestParameters = cacheRequestParameters
                .replaceFirst("&inlineFutureManual=true", "");
        log.debug("cache request parameters after pop2: {}", cacheRequestParameters);
        // The string is read again through ScriptUtils and one marker pair removed with
        // replaceFirst; "&inlineFuture=true" cannot match inside "&inlineFutureManual=true"
        // because the next character differs. With one outer future the value holds two pairs, and
        // this leaves the outer pair, restoring what the enclosing call saw.
        info.getConversionContext().setProperty("org.ellaria.confluence.cache.request_parameters", cacheRequestParameters);

        return result;
    }

    protected boolean avoidUserCheck(final String uri) throws MacroExecutionException {
        return MacroSecurityUtils.isSecurityEnabled(bandanaManager)
                && MacroSecurityUtils.avoidUserCheckForUri(uri);
    }

    /**
     * Returns true if any value listed for the key is exactly "true"; a missing key or only other
     * values give false. Example: ["false", "true"] stops at the second entry and returns true.
     */
    protected boolean getRequest(final Map<String, List<String>> parameters, final String key) {
        boolean result = false;
        final List<String> valueList = parameters.get(key);
        if (valueList != null) {
            for (final String value : valueList) {
                result = value.equals("true");
                if (result) {
                    break;
                }
            }
        }
        return result;
    }

    protected boolean hasPageContext(final MacroInfo info) {
        // Both the content and its page context must exist; the placeholder path uses the content
        // id.
        return (info.getContent() != null && info.getContent().toPageContext() != null);
    }

    protected boolean isInteractive(final MacroInfo info) {
        final String type = info.getConversionContext().getOutputType();
        // Only display and preview output count as interactive; any other output type renders
        // inline.
        return type.equals(ConversionContextOutputType.DISPLAY.value()) ||
                type.equals(ConversionContextOutputType.PREVIEW.value());
    }

    protected String getNextFutureId(final MacroInfo info) {
        // Yields the content id, an underscore and a unique id, e.g. "12345_" followed by the
        // unique id for content 12345, or only the unique id when there is no content.
        return (info.getContent() == null ? "" : Long.toString(info.getContent()
                .getId()) + "_") + ScriptUtils.getUniqueId();
    }

    protected int getTimeoutParameter(final MacroInfo info) throws MacroExecutionException {
        final int globalTimeout = settingsManager.getGlobalSettings().getPageTimeout();
        // Lower-cased only to match the two keywords; numeric values are read again below through
        // getInteger, and any exception there becomes a MacroExecutionException.
        final String timeoutString = info.getMacroParams().getString("timeout", "").toLowerCase();
        int timeout;
        try{
            if (timeoutString.equals("no limit")) {
                timeout = 0;
            } else if (timeoutString.equals("default")) {
                timeout = globalTimeout;
            } else {
                timeout = info.getMacroParams().getInteger("timeout", globalTimeout);
            }
        } catch (final Exception e) {
            throw new MacroExecutionException(e.getMessage());
        }

        // Negative values end up meaning the same as "no limit".
        if (timeout < 0) {
            timeout = 0;
        }

        // Asking for more than a positive global page timeout, or for no limit, needs the extra
        // security check on the timeout parameter. Example: global 120 with timeout 300 or 0
        // triggers it, timeout 60 does not, and a global of 0 never does.
        if (globalTimeout > 0 && (timeout > globalTimeout || timeout == 0)) {
            MacroSecurityUtils.securityCheck(bandanaManager, userAccessor, this.getMacroName(),
                            info, "timeout", null);
        }

        log.debug("timeout: {}", timeout);

        return timeout;
    }

    protected boolean useLoadText(final String title) {
        final String option = (String) bandanaManager.getValue(
                bandanaContext, "org.ellaria.confluence.cache.loadTextOption");
        // Load text is used when there is no title, or when a load-text option is stored and is
        // anything other than "Title" in any case. Example: title "Report" with no stored option
        // gives false.
        return StringUtils.isBlank(title) ||
                (option !=null && !option.equalsIgnoreCase("Title"));
    }

    protected int getDefaultRetryInterval() {
        final String intervalString = (String) bandanaManager.getValue(bandanaContext,
                "org.ellaria.confluence.cache.retryInterval");
        final Integer result = ScriptUtils.getIntegerOrNull(intervalString);
        // Stored value when it yields an integer, otherwise the constant default.
        return result == null ? Constants.DEFAULT_RETRY_INTERVAL : result;
    }

    protected int getRetryIntervalParameter(final MacroInfo info)
                    throws MacroExecutionException {

        Integer retryInterval = null;
        final String retryIntervalString = info.getMacroParams().getString("retryinterval", null);

        // An absent parameter or "@default" falls back to the stored interval; there is no
        // constant fallback on this path.
        if (retryIntervalString == null || retryIntervalString.equalsIgnoreCase("@default")) {
            final String defaultInterval = (String) bandanaManager.getValue(bandanaContext,
                                            "org.ellaria.confluence.cache.retryInterval");
            retryInterval = ScriptUtils.getIntegerOrNull(defaultInterval);
        } else {
            retryInterval = ScriptUtils.getIntegerOrNull(retryIntervalString);
        }

        // A null or negative interval becomes 0; FutureRenderer enables retry signalling only for
        // values above 0.
        return retryInterval == null || retryInterval < 0 ? 0 : retryInterval;
    }

    @SuppressWarnings("unchecked")
    protected String getRequestParameters(final MacroInfo info) {
        // Empty without a live request; otherwise the request parameter map is turned into a
        // query-style string by CacheUtils.
        return info.getRequest() == null ? "" : CacheUtils
            .getMapAsRequestParameterString(info.getRequest().getParameterMap());
    }
}
