/*
 * Adapts a newer wiki markup macro to the older renderer macro interface: each call wraps the
 * render context, delegates to one WikiMarkupMacro built from the given renderer, and rethrows its
 * failure as the older exception type.
 */
package org.ellaria.confluence.wiki;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

public class LegacyWikiMarkupMacro extends BaseMacro {

    /**
     * Created once in the constructor and reused for every execute call.
     */
    protected final WikiMarkupMacro newMacro;

    protected LegacyWikiMarkupMacro(WikiStyleRenderer wikiStyleRenderer) {
        newMacro = new WikiMarkupMacro(wikiStyleRenderer);
    }

    @Override
    public boolean hasBody() {
        return true;
    }

    @Override
    public boolean isInline() {
        return true;
    }

    @Override
    public String execute(Map params, String body, RenderContext renderContext) throws MacroException {
        try {
            return newMacro.execute(params, body, new DefaultConversionContext(renderContext));
        } catch (MacroExecutionException e) {
            // Keeps the original message and cause.
            throw new MacroException(e.getMessage(), e);
        }
    }

    @Override
    public RenderMode getBodyRenderMode() {
        // Requests that the body use every render mode.
        return RenderMode.ALL;
    }
}
