/*
 * Inline macro for the older renderer: the body is rendered with every wiki feature enabled, then
 * execute only removes its leading paragraph tags.
 */
package org.ellaria.confluence.wiki;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

public class WikiMacro extends BaseMacro
{
	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException
	{
		// The body arrives already rendered, as getBodyRenderMode requests.
		return Utilities.stripFirstParagraphTags(body);
	}

	public boolean hasBody()
	{
		return true;
	}

	public RenderMode getBodyRenderMode()
	{
		return RenderMode.ALL;
	}
	    
	public boolean isInline()
	{
		return true;
	}
}
