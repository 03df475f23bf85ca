/*
 * Adapts the old renderer's macro interface to a current Macro. execute wraps the render context
 * in a DefaultConversionContext and passes the parameters and body on unchanged. isInline follows
 * the wrapped macro's output type. getXHtmlMacro is called anew for each call.
 */
package org.ellaria.confluence.scriptutil;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

/**
 * Base of the old wiki-markup macros: each hands its calls on to the current macro that does the
 * work (getXHtmlMacro).
 */
public abstract class LegacyConfluenceMacro extends BaseMacro {

	protected abstract Macro getXHtmlMacro();

	@Override
	public boolean hasBody() {
		// Always true, so the old renderer hands each call a body, whatever body type the wrapped
		// macro declares.
		return true;
	}

	@Override
	public boolean isInline() {
		return getXHtmlMacro().getOutputType() == Macro.OutputType.INLINE;
	}

	@Override
	@SuppressWarnings("unchecked")
	public String execute(Map params, String body, RenderContext renderContext) throws MacroException {
		try {
			return getXHtmlMacro().execute(params, body, new DefaultConversionContext(renderContext));
		} catch (MacroExecutionException e) {
			// The message and cause are kept, so the old renderer reports the same error.
			throw new MacroException(e.getMessage(), e);
		}
	}
}
