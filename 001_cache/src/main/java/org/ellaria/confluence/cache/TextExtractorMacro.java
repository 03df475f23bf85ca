/*
 * Turns a rich-text macro body into plain text. Jericho parses the body, and its TextExtractor
 * drops the markup, keeping attribute values unless "attributes" is false. With "compress" set,
 * the text is split on whitespace into an insertion-ordered set and joined again, so each distinct
 * word remains once, at its first position. The result is HTML-encoded before being returned.
 */
package org.ellaria.confluence.cache;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.StringTokenizer;

import net.htmlparser.jericho.Source;
import net.htmlparser.jericho.TextExtractor;

import org.ellaria.confluence.macroutil.MacroInfo;
import org.ellaria.confluence.scriptutil.ScriptUtils;

/**
 * Given an XHTML body, it will extract its text, removing the html tags (attribute values are kept unless
 * the attributes parameter is false).
 * In addition, when the compress parameter is activated, will also remove all repeated words
 * 
 */
public class TextExtractorMacro extends CacheMacroSupport
{
	public TextExtractorMacro(final SettingsManager settingsManager, final BootstrapManager bootstrapManager, final PageTemplateManager templateManager, final SpaceManager spaceManager, final PageManager pageManager, final PermissionManager permissionManager, final AttachmentManager attachmentManager, final LocaleManager localeManager, final I18NBeanFactory i18NBeanFactory, final PluginLicenseManager licenseManager, final XhtmlContent xhtmlContent, final SubRenderer subRenderer, final ConfluenceIndexer confluenceIndexer)	
	{
		super(settingsManager, bootstrapManager, templateManager, spaceManager, pageManager, permissionManager, attachmentManager, localeManager, i18NBeanFactory, licenseManager, xhtmlContent, subRenderer, confluenceIndexer);
	}

	public BodyType getBodyType()
	{
		return BodyType.RICH_TEXT;
	}
	
	@Override
    public String execute(final MacroInfo info) throws MacroExecutionException
    {
		// Called before any parameter is read or the body is parsed.
		validateLicense(licenseManager);
		
		// Defaults apply when the parameter is absent: attributes on, compress off.
		final boolean attributes = ScriptUtils.getBoolean("attributes", true, info);
		final boolean compress   = ScriptUtils.getBoolean("compress", false, info);
		String text = "";
		
		try
		{
			final Source source = new Source(info.getMacroBody());
			final TextExtractor textExtractor = new TextExtractor(source);
			// When true, Jericho also emits certain attribute values alongside the element text.
			textExtractor.setIncludeAttributes(attributes);
			text = textExtractor.toString();

        	final String input = info.getMacroBody();
	        // Logs at most the first 80 characters; the ternary keeps substring in range when the
	        // string is shorter.
	        log.debug("input length: {}, input: {}", input.length(), input.substring(0, input.length() > 80 ? 80 : input.length()));
    	    log.debug("text length: {}, text: {}", text.length(), text.substring(0, text.length() > 80 ? 80 : text.length()));
    	    
			// Example: "b a b  c a" becomes the set [b, a, c], then "b a c " with a trailing
			// space. Matching is exact, so "A" and "a", or "end" and "end.", both survive.
			if (compress)
				text = words(words(text));
		}
		catch (final Exception exception)
		{
			// The whole body is the log message, with the stack trace attached.
			log.error(info.getMacroBody(), exception);
			// Only the exception's toString survives in the message; it is not attached as cause.
			throw new MacroExecutionException("Unexpected program error: " + exception.toString());
		}
		
		/* last encoding, for security reasons */
		return HtmlUtil.htmlEncode(text);
    }
	
	/* Receives an string, with repeated words and returns its words with repetitions removed */
	protected Set<String> words(final String string)
	{
		// Initial capacity guesses one word per five characters (100 characters sizes for 20); the
		// set still grows as needed, and an empty string gives capacity 0.
		final Set<String> words = new LinkedHashSet<String>(string.length()/5);
	    // Default delimiters are space, tab, newline, carriage return and form feed, so whitespace
	    // runs collapse and no empty token appears.
	    final StringTokenizer parser = new StringTokenizer(string);
	    while (parser.hasMoreTokens())
	    	words.add(parser.nextToken());
	    // add ignores repeats, and LinkedHashSet keeps first-seen order.
	    return words;
	}
	
	/* Performs the opposite of the String-argument words() method: it joins a set of words into a string */
	protected String words(final Set<String> words)
	{
		// Capacity guesses six characters per word including the separator.
		final StringBuilder output = new StringBuilder(words.size() * 6);
		for (final String word: words)
			output.append(word).append(" ");
		return output.toString();
	}
}
