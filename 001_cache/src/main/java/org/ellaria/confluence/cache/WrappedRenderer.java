/*
 * Renders macro content inside a SAL transaction and carries a checked exception out of the
 * callback. For legacy content it uses the sub-renderer with the page context of the given content
 * entity. Otherwise it sets the request-parameters and avoid-user-check properties on the
 * conversion context and renders through XhtmlContent. doInTransaction cannot throw
 * MacroExecutionException, so the callback stores it in a field and returns null, and render
 * rethrows it after execute returns.
 */
package org.ellaria.confluence.cache;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.confluence.scriptutil.ScriptUtils;

/* Just embed the functionality that will run within a TransactionTemplate */
public class WrappedRenderer
{

	protected final Logger log = LoggerFactory.getLogger(getClass());
	
	protected final XhtmlContent xhtmlContent;
	protected final SubRenderer subRenderer;
	protected final TransactionTemplate transactionTemplate;
	/**
	 * Written only by the transaction callback and checked by render once the transaction call
	 * returns.
	 */
	protected MacroExecutionException savedException = null;
	/**
	 * Shared across calls; render sets properties on it that remain after it returns.
	 */
	protected final ConversionContext conversionContext;
	
	WrappedRenderer(final ConversionContext conversionContext, final XhtmlContent xhtmlContent, final SubRenderer subRenderer, final TransactionTemplate transactionTemplate)
	{
		this.conversionContext = conversionContext;
		this.xhtmlContent      = xhtmlContent;
		this.subRenderer       = subRenderer;
		this.transactionTemplate = transactionTemplate;
	}
	
    /** Either legacy or new macro body */
	protected String render(final ContentEntityObject ceo, final String content, final String requestParameters, final String avoidUserCheck, final boolean isLegacy) throws MacroExecutionException
	{
		// execute returns the callback's value, which is null when an exception was saved.
		final String result = transactionTemplate.execute(new TransactionCallback<String>() {
			@Override
			public String doInTransaction() {
				try
				{
					// The legacy path ignores requestParameters and avoidUserCheck and leaves
					// conversionContext untouched.
					if (isLegacy)
						return ScriptUtils.renderLegacy(subRenderer, ceo.toPageContext(), content);
					
					conversionContext.setProperty("org.ellaria.confluence.cache.request_parameters", requestParameters);
					
					/* Passed on to the rendering, which decides on the user check with it */
					conversionContext.setProperty("org.ellaria.confluence.macrosecurity.avoid_user_check", avoidUserCheck);
					return ScriptUtils.render(xhtmlContent, conversionContext, content);
				}
				/* Store the exception, it should be rethrown outside this template */
				catch (final MacroExecutionException exception)
				{
					// Returning instead of throwing lets the template finish normally; the
					// exception is rethrown below.
					savedException = exception;
					return null;
				}
			}
		});
		
		/* Macro execution exception */
		if (savedException != null)
			throw savedException;
		
		// Reached only when no exception was saved, so this is the rendered content.
		return result;
	}
}
