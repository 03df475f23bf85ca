package org.ellaria.confluence.cache;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.content.render.xhtml.ConversionContextOutputType;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.renderer.v2.SubRenderer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.confluence.macrosecurity.utils.MacroSecurityUtils;
import org.ellaria.confluence.macroutil.MacroInfo;
import org.ellaria.confluence.macroutil.RequestAttributeStorage;
import org.ellaria.confluence.scriptutil.DateHelper;
import org.ellaria.confluence.scriptutil.ScriptUtils;

/**
 * Support common stuff for cache
 *
 *
 */
public class BaseSupport
{

    /**
     * One day in seconds, 86400, used when the refresh number cannot be parsed.
     */
    protected final Logger log = LoggerFactory.getLogger(getClass());

    // refresh period used if refresh not set ... or set at an error value
    private static final int DEFAULT_REFRESH = (int) TimeUnit.DAYS.toSeconds(1);

    protected CacheMacro macro;

    protected final BandanaManager bandanaManager;

    protected final UserAccessor userAccessor;

    protected final FormatSettingsManager formatSettingsManager;

    protected final AttachmentManager attachmentManager;

    protected final ConfluenceIndexer confluenceIndexer;

    protected final SubRenderer subRenderer;

    protected final SettingsManager settingsManager;

    // context specific to the current page
    protected PageContext pageContext;

    /**
     * All fields below are per-render state set by initialize, so one instance must not render two
     * macros at once.
     */
    protected int refreshPeriod; // seconds
    protected ContentEntityObject content;
    protected boolean showDate;
    protected boolean index;

    protected boolean checkAttachments;

    protected boolean failover;

    protected String cronExpression; // param for cron expression

    protected String dateFormat;

    protected String id;

    protected String anchor;

    protected List<Attachment> attachmentList;

    protected long newChecksum;

    public BaseSupport(final CacheMacro macro, final FormatSettingsManager formatSettingsManager, final BandanaManager bandanaManager,
            final UserAccessor userAccessor, final AttachmentManager attachmentManager, final SubRenderer subRenderer,
            final ConfluenceIndexer confluenceIndexer, final SettingsManager settingsManager)
    {
        this.macro = macro;
        this.bandanaManager = bandanaManager;
        this.userAccessor = userAccessor;
        this.formatSettingsManager = formatSettingsManager;
        this.attachmentManager = attachmentManager;
        this.subRenderer = subRenderer;
        this.confluenceIndexer = confluenceIndexer;
        this.settingsManager = settingsManager;

    }

    /**
     * Initialize cache for an instance being rendered
     *
     * @param info macroinfo
     */
    public void initialize(final MacroInfo info) throws Exception
    {
        // execute security macro code
        MacroSecurityUtils.securityCheck(bandanaManager, userAccessor, macro.getMacroName(), info);

        // The security check comes first, so a denied user gets an exception before any parameter
        // is read.
        pageContext = info.getConversionContext().getPageContext();

        // Get refresh period in seconds
        refreshPeriod = getRefreshPeriod(info);

        content = info.getContent();

        showDate = ScriptUtils.getBoolean("showDate", false, info);
        // Indexing needs page content and the display output type; it is turned off below again
        // for pages with no space.
        index = ((content != null) && ScriptUtils.getBoolean("index", false, info) && info.getConversionContext().getOutputType().equals(ConversionContextOutputType.DISPLAY.value()));
        checkAttachments = ScriptUtils.getBoolean("checkattachments", true, info);
        failover = ScriptUtils.getBoolean("failover", true, info);
        cronExpression = info.getMacroParams().getString("cron", null);
        dateFormat = info.getMacroParams().getString("dateFormat", "");
        id = info.getMacroParams().getString("id", null);
        anchor = info.getMacroParams().getString("anchor", "").trim();

        // note: attachments only retrieved when checking attachments to prevent db hit
        attachmentList = (checkAttachments && content != null) ? attachmentManager.getLatestVersionsOfAttachments(content) : null;

        newChecksum = getChecksum(info, attachmentList);

        // if no id, try a more unique approach
        if (id == null)
        {

            // see if we can get uniqueID thru request
            // create id based on macro index
            final Integer uniqueId = getUniqueId(getClass().getName(), info);

            // The per-request counter gives 1, 2, 3 for each cache macro on the page. Without
            // request attributes the content checksum is used instead, so two macros with the same
            // body share an id.
            id = String.valueOf((uniqueId == null) ? newChecksum : new Long(uniqueId));
        }

        // used later for keys and indexing
        String spaceKey = pageContext.getSpaceKey();
        // spaceKey is not stored anywhere; only the index change has any effect.
        if (spaceKey == null)
        {
            // likely dashboard
            spaceKey = "_DASHBOARD_";

            // disable indexing
            index = false;
        }
    }

    /**
     * Get a unique reproducible id based on a given String.
     *
     * Note: The returned Integer is a unique index based on how many times the given string key has been used in the request attributes.
     *
     * @param key key to use for unique index
     * @param info macro info
     *
     * @return unique integer
     */
    protected Integer getUniqueId(final String key, final MacroInfo info) throws Exception
    {
        // Null means there was no request storage or the storage failed; callers fall back to the
        // checksum.
        Integer id = null;

        try
        {
            final RequestAttributeStorage storage = info.getRequestAttributes();
            if (storage != null)
            {
                // get current index - default to 0
                id = storage.getInteger(key, 0) + 1;

                // store updated index counter
                storage.setInteger(key, id);
            }
        }
        catch (final Exception exception)
        {
            log.debug("Problem getting unique id - ignore. Problem with underlying api.", exception);

            // silently ignore
        }

        return id;
    }

    /**
     * Build html for display an image to refresh cache
     */
    protected String getRefreshLink(final MacroInfo info, final String id, final String anchor)
    {
        // The link is shown only when showRefresh is set and there is page content, because it
        // points to the page URL.
        final boolean showRefresh = ScriptUtils.getBoolean("showRefresh", false, info);

        String refreshLink = "";

        if ((info.getContent() != null) && showRefresh)
        {
            // The title is HTML-encoded before going into the template, since it comes from a user
            // parameter.
            final String title = info.getMacroParams().getString("title", macro.getText("org.ellaria.confluence.cache.refresh"));

            // note: for portability, ensure anchor visible string is embeddable
            final String anchorString = anchor.equals("") ? "" : "#" + ScriptUtils.generateAnchor(info.getConversionContext().getPageContext(), anchor);
            log.debug("anchor string: {}, from anchor: {}", anchorString, anchor);

            final Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();
            contextMap.put("id", id);
            contextMap.put("title", HtmlUtil.htmlEncode(title));
            contextMap.put("anchor", anchorString);
            contextMap.put("urlPath", info.getContent().getUrlPath());

            try
            {
                refreshLink = VelocityUtils.getRenderedTemplate("html/cachemacro.vm", contextMap);
            }
            catch (final Exception exception)
            {
                // just swallow and don't display icon
                log.debug("Error while trying to display refresh icon", exception);
            }
        }
        return refreshLink;
    }

    private int getRefreshPeriod(final MacroInfo info)
    {

        // get refresh and check if s,m,h,d otherwise consider as s
        String refresh = info.getMacroParams().getString("refresh", "");

        // "refresh=true" means a period of 0 here, and it is also used as a refresh request by
        // handleRefresh.
        if (refresh.equalsIgnoreCase("true"))
        {
            refresh = "0";
        }

        log.debug("refresh: {}", refresh);

        final char timeChars[] = { 's', 'm', 'h', 'd' };

        // Only the first unit letter counts: "2h" is 7200 seconds, "90m" is 5400, "1d" is 86400,
        // and "30" alone is 30 seconds.
        final int findAt = StringUtils.indexOfAny(refresh, timeChars);

        // only the number
        final String value = (findAt < 0) ? refresh : refresh.substring(0, findAt);

        int refreshPeriod;

        try
        {
            // An empty or non-numeric value such as "" or "xd" gives DEFAULT_REFRESH itself.
            refreshPeriod = Integer.parseInt(value.trim());
        }
        catch (final NumberFormatException ignore)
        {
            // fall back to the default refresh period
            return DEFAULT_REFRESH;
        }

        if (findAt >= 0)
        {
            // convert the period to seconds
            if (refresh.charAt(findAt) != 's')
            {
                // at least minutes
                refreshPeriod *= 60;

                if (refresh.charAt(findAt) != 'm')
                {
                    // at least hours
                    refreshPeriod *= 60;

                    if (refresh.charAt(findAt) != 'h')
                    {
                        // otherwise, days
                        refreshPeriod *= 24;
                    }
                }
            }
        }

        log.debug("Refresh period: {} in seconds: {}", refresh, refreshPeriod);

        return refreshPeriod;
    }

    /**
     * Get checksum for macro contents and any necessary parameters
     *
     * @param info macro info
     * @param attachmentList
     * @return checksum
     */
    protected long getChecksum(final MacroInfo info, final List<Attachment> attachmentList)
    {
        final CRC32 crc = new CRC32();

        // The body is trimmed so leading or trailing whitespace edits do not invalidate the cache.
        String macroBody = info.getMacroBody().trim();

        // ignore macro id changes and hence 'retry'
        macroBody = ignoreMacroIds(macroBody);

        // getBytes uses the platform charset, so the same body can give a different CRC on servers
        // with a different default encoding.
        crc.update(macroBody.getBytes());

        // also update checksum for any attachments name, version and modified time
        if ((attachmentList != null) && (attachmentList.size() > 0))
        {
            final StringBuilder attachmentCheck = new StringBuilder();

            for (final Attachment attachment : attachmentList)
            {
                // Name, version and modification time all go into the checksum, so a re-upload
                // with the same name still changes it.
                attachmentCheck.append(attachment.getFileName()).append("_v").append(attachment.getVersion()).append("_")
                        .append(attachment.getLastModificationDate().getTime()).append("_");
            }

            crc.update(attachmentCheck.toString().getBytes());
        }

        log.debug("crcValue: {}", crc.getValue());

        return crc.getValue();
    }

    /**
     * Ignore macro id's for checksum
     *
     * @param macroBody
     * @return macro body with empty macro ids
     */
    private String ignoreMacroIds(String macroBody)
    {
        // ignore all matches
        macroBody = macroBody.replaceAll("ac:macro-id=\"\\S*\"", "ac:macro-id=\"\"");

        return macroBody;
    }

    protected String getDateString(final String dateRendered, final String dateFormat) throws MacroExecutionException
    {
        String result = "";

        final DateHelper dateHelper = new DateHelper(settingsManager, formatSettingsManager, userAccessor);

        if (dateRendered != null)
        {
            try
            {
                // if valid date, convert to proper date string
                result = dateHelper.formatDate(new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH).parse(dateRendered),
                        dateHelper.getDateFormatWithCheck(dateFormat));
            }
            catch (final ParseException exception)
            {
                // just need to be able to see / trace something funny here
                log.debug("Exception parsing rendered date: {}", dateRendered, exception.toString());

                // If parsing fails, the raw stored text is shown, still HTML-encoded below.
                result = dateRendered;
            }
        }

        return HtmlUtil.htmlEncode(result);
    }

    /**
     * Get the retry parameter option.
     *
     * Returns true if retry is enabled.
     * If no setting exists for the macro, then the the default global setting is returned.
     *
     * @param info
     *            macro info
     * @return true if retry enabled
     * @throws MacroExecutionException
     */
    protected boolean getRetryParameter(final MacroInfo info) throws MacroExecutionException
    {
        boolean result;
        final String retryString = info.getMacroParams().getString("retry", null);
        // A missing value or "@default" falls back to the global setting; any other value except
        // "on" disables retry.
        if ((retryString == null) || retryString.equalsIgnoreCase("@default"))
        {
            // use our global setting
            result = getDefaultRetry();

            log.debug("default retry: {}", result);
        }
        else
        {
            // on or off
            result = "on".equalsIgnoreCase(retryString);
        }
        return result;
    }

    /**
     * Get default retry global setting from the bandana manager.
     *
     * Returns true if retry enabled.
     *
     * @return true if retry enabled
     */
    protected boolean getDefaultRetry()
    {
        final String value = (String) bandanaManager.getValue(new ConfluenceBandanaContext(), "org.ellaria.confluence.cache.retry");
        // A missing global value is null, which counts as off.
        return "on".equalsIgnoreCase(value);
    }

    /**
     * determine if we can proceed to refresh the macro
     *
     * @param outputType
     * @return true if not an export output type
     */
    public boolean isRequestRefreshable(final String outputType)
    {
        // Any output type that is not one of these three exports, including null, counts as
        // refreshable.
        return !(ConversionContextOutputType.PDF.value().equals(outputType) || ConversionContextOutputType.HTML_EXPORT.value().equals(outputType) || ConversionContextOutputType.WORD.value().equals(
                outputType));
    }
}
