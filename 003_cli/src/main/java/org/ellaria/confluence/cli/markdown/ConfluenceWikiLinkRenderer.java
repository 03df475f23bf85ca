/*
 * Hooks a custom link renderer into flexmark HTML rendering by registering its node renderer
 * factory on the builder, leaving renderer options unchanged.
 */
package org.ellaria.confluence.cli.markdown;

import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.util.options.MutableDataHolder;

public class ConfluenceWikiLinkRenderer implements HtmlRenderer.HtmlRendererExtension {

	/**
	 * Extends the renderer for the CustomLinkRenderer.
	 */
	public void extend(HtmlRenderer.Builder rendererBuilder, String rendererType) {
		// The rendererType argument is not checked, so the factory is registered for every
		// renderer type.
		rendererBuilder.nodeRendererFactory(new CustomLinkRenderer.Factory());
	}

	@Override
	public void rendererOptions(MutableDataHolder options) {}

	static ConfluenceWikiLinkRenderer create() {
		return new ConfluenceWikiLinkRenderer();
	}
}
