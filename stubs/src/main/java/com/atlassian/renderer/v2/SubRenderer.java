// Stand-in for the old renderer's renderer of wiki markup within a page: the plain com.atlassian.renderer.WikiStyleRenderer.
package com.atlassian.renderer.v2;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;

public class SubRenderer {

    public String render(String wiki, RenderContext context) {
        return new WikiStyleRenderer().convertWikiToXHtml(context, wiki);
    }

    /**
     * The mode is ignored here, unlike the host's.
     */
    public String render(String wiki, RenderContext context, RenderMode mode) {
        return render(wiki, context);
    }
}
