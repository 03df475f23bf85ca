/*
 * Renders a future macro body on a POST and returns it as HTML. doPost decodes the form fields,
 * parses the page id and calls convertContentToHtml, which loads the content, checks view
 * permission for the thread's authenticated user and renders the body through a WrappedRenderer in
 * a fresh conversion context for that page. When retries are enabled and the render flags a retry,
 * the response carries a marker string in place of the HTML. Web resources collected during the
 * render are filtered by a predicate and handed to the writer before the result, by a path chosen
 * by Confluence version. Any failure becomes HTML-encoded error text rather than an error status.
 */
package org.ellaria.confluence.cache;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;
import com.atlassian.webresource.api.assembler.WebResource;
import com.atlassian.webresource.api.assembler.WebResourceSet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.confluence.cache.util.CacheUtils;
import org.ellaria.confluence.scriptutil.ScriptUtils;

/**
 * Servlet that renders the body of a future macro when requested
 * and returns the resulting HTML with the needed web resources.
 */
public final class FutureRenderer extends HttpServlet {

	// //////////////////////// FIELDS (global) ////////////////////////

    protected final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Package name used as the prefix of message keys, e.g. the package name followed by
     * ".error.not-authorized-to-view2".
     */
    protected final String i18nKey = getClass().getPackage().getName();

	private static final long serialVersionUID = 1L;
    protected final XhtmlContent xhtmlContent;
    protected final SubRenderer subRenderer;
    protected final PermissionManager permissionManager;
    protected final PageManager pageManager;
    protected final LocaleManager localeManager;
    protected final I18NBeanFactory i18NBeanFactory;
    protected final ContentEntityManager contentEntityManager;
    protected final TransactionTemplate transactionTemplate;

	// //////////////////////// CONSTRUCTORS ////////////////////////
	
    public FutureRenderer(
            final XhtmlContent xhtmlContent,
            final SubRenderer subRenderer,
            final PermissionManager permissionManager,
            final PageManager pageManager,
            final LocaleManager localeManager,
            final I18NBeanFactory i18NBeanFactory,
            final TransactionTemplate transactionTemplate) {
        this.xhtmlContent = xhtmlContent;
        this.subRenderer = subRenderer;
        this.permissionManager = permissionManager;
        this.pageManager = pageManager;
        this.localeManager = localeManager;
        this.i18NBeanFactory = i18NBeanFactory;
        this.transactionTemplate = transactionTemplate;
        // Looked up from the container at construction rather than passed in; rendering needs it
        // to load content by id.
        this.contentEntityManager = (ContentEntityManager) ContainerManager.getComponent("contentEntityManager");
    }

	// //////////////////////// METHODS (protected) ////////////////////////
    protected String convertContentToHtml(
            final long id,
            final String content,
            final String requestParameters,
            final String avoidUserCheck,
            final boolean enableRetry,
            final boolean isLegacy)
                throws MacroExecutionException, XMLStreamException, XhtmlException {
        // Null content and missing view permission both end in a MacroExecutionException, which
        // doPost turns into error text.
        final ContentEntityObject ceo = contentEntityManager.getById(id);

        if (ceo != null) {
            if (isViewPermitted(ceo)) {
                // Built from the loaded content's page context, and its properties are read back
                // after rendering to detect a retry request.
                final ConversionContext conversionContext =
                        new DefaultConversionContext(ceo.toPageContext());
                final WrappedRenderer renderer = new WrappedRenderer(
                        conversionContext,
                        xhtmlContent,
                        subRenderer,
                        transactionTemplate);
                String rendered = renderer.render(
                        ceo, content, requestParameters, avoidUserCheck, isLegacy);

                /*
                 * this flag will be set if the rendering
                 * was unsuccessful and a waiting retry should be triggered
                 */
                if (enableRetry
                        && conversionContext.getProperty("org.ellaria.confluence.cache.retry_possible") != null) {
                    log.debug("Rendering indicated retry possible. Macro: {}, rendered: {}",
                            conversionContext.getProperty("org.ellaria.confluence.cache.retry_possible"), rendered);
                    // The response then carries the property key itself in place of the rendered
                    // HTML; without enableRetry the output is returned as rendered.
                    rendered = "org.ellaria.confluence.cache.retry_possible";
                }
                return rendered;
            } else
                throw new MacroExecutionException(ScriptUtils.getText(getI18nBean(),
                                i18nKey + ".error.not-authorized-to-view2", ceo.getDisplayTitle()));
        } else {
            throw new MacroExecutionException("Future macro only available in a page context.");
        }
    }
    
	@Override
	protected void doPost(HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse) throws ServletException,
			IOException {

		final String pageIdString = httpServletRequest.getParameter("pageId");
        String requestParameters = httpServletRequest.getParameter("requestParameters");
        // A missing parameter becomes empty instead of being decoded.
        requestParameters = requestParameters == null ? "" : HtmlUtil.urlDecode(requestParameters);
        String content = httpServletRequest.getParameter("content");
        // The body is HTML-decoded only for preview renders, recognised by "outputType=PREVIEW" in
        // the decoded request parameters.
        if (requestParameters != null
                && !requestParameters.isEmpty()
                && requestParameters.indexOf("outputType=PREVIEW") >= 0) {
            content = ScriptUtils.htmlDecode(content);
        }
        final String contentType = httpServletRequest.getParameter("contentType");
        final String avoidUserCheck = httpServletRequest.getParameter("avoidUserCheck");
        // Null when absent; retry signalling is enabled only for a value above 0.
        final Integer retryInterval = ScriptUtils.getIntegerOrNull(
                httpServletRequest.getParameter("retryInterval"));

		if (log.isDebugEnabled()) {
            log.debug("content: {}, contentType: {}", content, contentType);
			log.debug("avoid user check: {}", avoidUserCheck);
            log.debug("request parameters: {}", requestParameters);
            log.debug("retry interval: {}", retryInterval);
			log.debug("id string: {}", pageIdString);
		}

		String result;

		try {
			// A missing or non-numeric page id throws here and is reported through the catch
			// below.
			final long pageId = Long
					.parseLong(pageIdString);
			log.debug("id string: {}, id: {}", pageIdString, pageId);
			// contentType "wiki" selects legacy rendering; any other value, including null, is
			// treated as XHTML.
			result = convertContentToHtml(pageId, content,
                    requestParameters,
                    avoidUserCheck,
                    retryInterval != null && retryInterval > 0,
                    "wiki".equals(contentType));
		} catch (final Exception exception) {
			// Every exception from parsing, permission checks or rendering ends here, so the
			// client always receives a text/html body rather than a servlet error.
			log.debug("Exception getting id from post request: {}", exception.toString());
			result = HtmlUtil.htmlEncode("Error getting page id from request for future macro: " + 
						exception.toString());
		}

		httpServletResponse.setContentType("text/html");
        final PrintWriter printWriter = httpServletResponse.getWriter();
        // Draining takes the resources required during this render from the page builder; null
        // when no page builder service is available.
        final WebResourceSet webResourceSet = CacheUtils.getPageBuilderService() != null ?
                CacheUtils.getPageBuilderService().assembler().assembled().drainIncludedResources() : null;

        // Keeps resources whose string form is non-empty and names none of the super batch, AUI or
        // performance observer resources.
        Predicate predicateWebResources = new Predicate<WebResource>() {
            @Override
            public boolean test(WebResource ws) {
                return apply(ws);
            }

            public boolean apply(WebResource ws) {
                // exclude super batch resources
                if (!ws.toString().isEmpty()
                        && !ws.toString().contains("superbatch")
                        && !ws.toString().contains("_super:_super")
                        && !ws.toString().contains("com.atlassian.auiplugin")
                        && !ws.toString().contains("-com.atlassian.plugins.atlassian-plugins-webresource-rest:data-collector-perf-observer")) {
                    log.debug("Resource '" + ws.toString() + "' shall be loaded.");
                    return true;
                }
                return false;
            }
        };
        // Confluence 9 uses processWebResourceSetGuava, other versions
        // processWebResourceSetReflection; both receive the same writer and predicate before the
        // result is printed.
        if (CacheUtils.isConfluenceVersion9()) {
            CacheUtils.processWebResourceSetGuava(webResourceSet, printWriter, predicateWebResources);
        } else {
            CacheUtils.processWebResourceSetReflection(webResourceSet, printWriter, predicateWebResources);
        }
        // A single space is written for an empty result, so the body is never empty.
        printWriter.print(result.length() > 0 ? result : " ");
		printWriter.flush();
	}

	/**
	 * Escapes each "&" not already followed by "amp;". Example: "a&b&amp;c" becomes
	 * "a&amp;b&amp;c", while "&lt;" becomes "&amp;lt;".
	 */
	protected String replaceAmpersands(String content) {
		StringBuffer builder = new StringBuffer();
		Pattern pattern = Pattern.compile("(&(?!amp;))");
		Matcher matcher = pattern.matcher(content);

		while (matcher.find()) {
			// Avoid '$' and '\' in replacement String causes
			// IllegalArgumentException and IndexOutOfBoundsException.
			String replaceStr = "&amp;";
			matcher.appendReplacement(builder, Matcher.quoteReplacement(replaceStr));
		}
		matcher.appendTail(builder);
		content = builder.toString();
		return content;
	}

    protected boolean isViewPermitted(final ContentEntityObject ceo) {
        // Checks VIEW permission for the user bound to the current thread.
        return permissionManager.hasPermission(getRemoteUser(), Permission.VIEW, ceo);
    }
    
    protected I18NBean getI18nBean() {
        // Error messages use the locale of the current user.
        return i18NBeanFactory.getI18NBean(localeManager.getLocale(getRemoteUser()));
    }

    protected User getRemoteUser() {
        return AuthenticatedUserThreadLocal.get();
    }
}
