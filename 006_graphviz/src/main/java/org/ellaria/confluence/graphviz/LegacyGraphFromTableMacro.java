/*
 * Lets wiki-markup pages use the table-driven graph macro by wrapping one GraphFromTableMacro
 * built from the injected services. The LegacyConfluenceMacro base gets that delegate through
 * getXHtmlMacro, and execute forwards calls to it. On the way it adds a legacy marker to the
 * parameters and packs parameters, body and render context into a MacroInfo. It also turns the
 * delegate's MacroExecutionException into the MacroException that the old API expects.
 */
package org.ellaria.confluence.graphviz;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.util.Map;

import org.ellaria.confluence.macroutil.MacroInfo;
import org.ellaria.confluence.scriptutil.LegacyConfluenceMacro;

/**
 * Graph rendering based on configuration table in content.
 *
 *
 */
public class LegacyGraphFromTableMacro extends LegacyConfluenceMacro {

	/**
	 * Single delegate created in the constructor and reused for every render; the wrapper holds no
	 * other state.
	 */
	protected final GraphFromTableMacro newMacro;
	
	public LegacyGraphFromTableMacro(SettingsManager settingsManager, BootstrapManager bootstrapManager,
            PageTemplateManager templateManager, SpaceManager spaceManager, PageManager pageManager,
            PermissionManager permissionManager, AttachmentManager attachmentManager, LocaleManager localeManager,
            I18NBeanFactory i18NBeanFactory, PluginLicenseManager licenseManager, XhtmlContent xhtmlContent,
            SubRenderer subRenderer,
            BandanaManager bandanaManager) {
		
		newMacro = new GraphFromTableMacro(settingsManager, bootstrapManager, templateManager, spaceManager, pageManager, permissionManager, attachmentManager, localeManager, i18NBeanFactory, licenseManager, xhtmlContent, subRenderer
                , bandanaManager);
		
	}
	
	/**
	 * Asks for the body with full wiki rendering applied, unlike the sibling wrappers, which
	 * return NO_RENDER.
	 */
	public RenderMode getBodyRenderMode()
    {
        return RenderMode.ALL;       
    }
	
	@Override
	protected Macro getXHtmlMacro() {		
		// Returns the same constructor-built instance on every call.
		return newMacro;
	}


    /**
     * Marks the parameters as legacy and delegates to the XHTML macro.
     *
     * @param params the macro parameters (as defined immediately after the macro in the text).
     * @param body the body of the macro.
     * @param renderContext the RenderContext that this macro is being rendered in.
     * @return string
     */
    public String execute(Map params, String body, RenderContext renderContext) throws MacroException
    {
    	try {
			// Writes into the caller's own map, so that map must accept put and still holds the
			// key afterwards; any existing legacy value is overwritten.
			params.put("legacy","true");
			
			// DefaultConversionContext wraps the old RenderContext so the XHTML-side macro
			// receives the conversion context type it works with.
			MacroInfo info = new MacroInfo(params, body, new DefaultConversionContext(renderContext));
    	
			return newMacro.execute(info);
    	}
		catch (MacroExecutionException ex) {
            // Keeps the message and sets the original exception as cause, because this signature
            // can only throw MacroException.
            throw new MacroException(ex.getMessage(), ex);
		}
    }
	
}
