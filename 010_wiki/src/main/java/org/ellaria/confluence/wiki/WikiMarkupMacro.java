/*
 * Converts the macro's plain-text body from wiki markup to XHTML and returns it inline with the
 * leading paragraph tags removed. The renderer comes from the constructor or the setter.
 */
package org.ellaria.confluence.wiki;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;

import java.util.Map;

public class WikiMarkupMacro implements Macro
{
	WikiStyleRenderer wikiStyleRenderer;

	protected WikiMarkupMacro(WikiStyleRenderer wikiStyleRenderer)
	{
		this.wikiStyleRenderer = wikiStyleRenderer;
	}

	public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException
	{
		// Renders against the page context of the current entity when there is one, and an empty
		// RenderContext otherwise, so conversion can proceed without an entity.
		return Utilities.stripFirstParagraphTags(this.wikiStyleRenderer.convertWikiToXHtml(conversionContext.getEntity() != null ? conversionContext.getEntity().toPageContext() : new RenderContext(), body));
	}

	public BodyType getBodyType()
	{
		return BodyType.PLAIN_TEXT;
	}

	public OutputType getOutputType()
	{
		return OutputType.INLINE;
	}
	
	public void setWikiStyleRenderer(WikiStyleRenderer wikiStyleRenderer)
	{
		this.wikiStyleRenderer = wikiStyleRenderer;
	}
}
