/*
 * Renders a Confluence macro that loads an XML document and an XSLT stylesheet, parses both as a
 * check, transforms one with the other, and returns the result as HTML, XHTML or rendered wiki
 * markup. execute resolves the XML first (application link, macro body, profile, file, URL,
 * attachment or template), then the stylesheet the same way, with the body serving whichever of
 * the two no parameter supplied. Both inputs are copied into in-memory streams so
 * validateExternalEntity and validateExternalEntityStyles can parse them and reset them before
 * transform reads them again. transform picks Saxon for XSLT 2.0 or 3.0 and the JAXP default
 * factory otherwise, passes the remaining macro parameters to the stylesheet, and gathers errors
 * in one XsltErrorListener. Whether secure processing applies comes from a global Bandana value or
 * a per-macro parameter gated by a security check.
 */
package org.ellaria.confluence.html;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.TransformerFactoryImpl;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.ellaria.confluence.html.service.ManageProfileService;
import org.ellaria.confluence.html.util.HTMLUtils;
import org.ellaria.confluence.macrosecurity.utils.MacroSecurityUtils;
import org.ellaria.confluence.macroutil.MacroInfo;
import org.ellaria.confluence.scriptutil.FindReplaceUtilities;
import org.ellaria.confluence.scriptutil.LicensedScriptMacro;
import org.ellaria.confluence.scriptutil.ProfileHelperAO;
import org.ellaria.confluence.scriptutil.ScriptLibCommonBean;
import org.ellaria.confluence.scriptutil.ScriptUtils;
import org.ellaria.confluence.scriptutil.bean.ProfileBean;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Send XML and an XSLT stylesheet to an XSLT processor and display the result.
 */
public class XsltMacro extends LicensedScriptMacro {

    /**
     * Render mode used both for wiki output and for the noformat error block built in
     * generateErrorHtml.
     */
    protected static final RenderMode RENDER_MODE_WIKI = RenderMode.suppress(256L);

    /**
     * Read for the global disable-secure-processing setting and passed to every security and
     * URL-list check.
     */
    protected final BandanaManager bandanaManager;

    @ComponentImport    
    protected final UserAccessor userAccessor;

    protected final SubRenderer subRenderer;
    @ComponentImport
    private final I18nResolver i18nResolver;

    /**
     * Looks up profiles by the profile macro parameter for both the XML and the stylesheet.
     */
    private final ManageProfileService manageProfileService;

    @ComponentImport    
    private final ApplicationLinkService applicationLinkService; 

    /**
     * One static context shared by all instances, used only to read the global setting in
     * getGlobalDisableSecureProcessing.
     */
    protected static final ConfluenceBandanaContext bandanaContext = new ConfluenceBandanaContext();

    public XsltMacro(@ComponentImport SettingsManager settingsManager,
                     @ComponentImport BootstrapManager bootstrapManager,
                     @ComponentImport PageTemplateManager templateManager,
                     @ComponentImport SpaceManager spaceManager,
                     @ComponentImport PageManager pageManager,
                     PermissionManager permissionManager,
                     @ComponentImport AttachmentManager attachmentManager,
                     @ComponentImport LocaleManager localeManager,
                     @ComponentImport I18NBeanFactory i18NBeanFactory,
                     @ComponentImport PluginLicenseManager licenseManager,
                     @ComponentImport XhtmlContent xhtmlContent,
                     @ComponentImport BandanaManager bandanaManager,
                     UserAccessor userAccessor,
                     @ComponentImport SubRenderer subRenderer,
                     @ComponentImport I18nResolver i18nResolver,
                     ManageProfileService manageProfileService,
                     @ComponentImport ApplicationLinkService applicationLinkService) {
        
    	// The superclass receives the platform services; the remaining ones are kept in this
    	// class's fields.
    	super( settingsManager, bootstrapManager, templateManager, spaceManager,                  
                 pageManager, permissionManager, attachmentManager, localeManager,
                 i18NBeanFactory, licenseManager, xhtmlContent );

        this.bandanaManager = bandanaManager;
        this.userAccessor = userAccessor;
        this.subRenderer = subRenderer;
        this.i18nResolver = i18nResolver;
        this.applicationLinkService = applicationLinkService;
        this.manageProfileService = manageProfileService;
    }

    protected boolean exemptDeveloperLicense() {
        return true;
    }

    protected String getExtension() {
        return ".xslt";
    }
    @Override
    protected String getMacroName() {
        return "xslt";
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.atlassian.confluence.macro.Macro#getBodyType()
     */
    public BodyType getBodyType() {
        // allow templates to be the body alternative to style=""
        return BodyType.PLAIN_TEXT;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.atlassian.confluence.macro.Macro#getOutputType()
     */
    public OutputType getOutputType() {
        return OutputType.INLINE;
    }

    /**
     * The XML is resolved first and then the stylesheet, because the stylesheet branch reads
     * isBodyUsed to decide whether the body is still free.
     */
    @Override
    public String execute(MacroInfo info) throws MacroExecutionException {
        String xmlString;
        String styleString;
        InputStream styleStream = null;
        InputStream xmlStream = null;
        xmlString = null;
        styleString = null;

        try {

            // Runs before any data is fetched, so a licence failure stops the macro without
            // touching URLs, files or attachments.
            validateLicense(licenseManager);

            // Runs on every call; the profile and disable-secure-processing paths run further
            // checks of their own later.
            MacroSecurityUtils.securityCheck(bandanaManager, userAccessor, getMacroName(), info);

            // Set when the body becomes the XML, so the body cannot also be taken as the
            // stylesheet.
            boolean isBodyUsed = false;

            /* check for find/replace, needed later */
            boolean needFindReplace = FindReplaceUtilities.needFindReplace(info);

            // Invocation with source=""
            /* get source parameter */
            String source = info.getMacroParams().getString("source", "");
            // Given to every string read of file, URL, attachment or stream content; an empty
            // string is passed when the parameter is absent.
            String encoding = info.getMacroParams().getString("encoding", "");
            /* get profile parameter */
            String profileName = info.getMacroParams().getString("profile", "");

            // Holds the source minus its first character; a blank source leaves it empty, and that
            // empty string is still passed to the application-link lookup.
            String applinkSrc = "";
            //Minus ^ applink info
            if(StringUtils.isNotBlank(source)) {
            	applinkSrc = source.substring(1);
            }
            // A matching application link takes priority over every other way of reading the XML.
            ApplicationLink appLink = ScriptUtils.getApplicationLinkFromURL(applinkSrc, applicationLinkService);
            if(appLink == null) {
	            // get source/body of macro
	            /* if not source, then use body as source */
	            if ( source.trim().length() == 0 ) {
	                // Body as XML: trimmed, then find/replace always applied, so xmlString is set
	                // and any stream is ignored later.
	                xmlString = FindReplaceUtilities.findReplace( info, ScriptUtils.trim( info.getMacroBody() ) );
	                isBodyUsed = true;
	            } else if (StringUtils.isNotBlank(profileName))  {
	                // retrieve profile data
	                ProfileBean profileBean = manageProfileService
	                		.getProfileBeanForProfileName(profileName);
	                
	                // A profile name that finds no profile falls to the else branch, which opens
	                // the whole source string as a URL without stripping its first character.
	                if (profileBean != null) {
	                	// check if we have to perform a security check
	                	// profile macro
		                if (MacroSecurityUtils.isSecurityEnabled(bandanaManager)) {
		                	// The extra profile permission check only runs when security is
		                	// enabled in Bandana.
		                	MacroSecurityUtils.securityCheck(bandanaManager, userAccessor, getMacroName(), info, "profile", null);
	            				}
	            				
	    						// on profile we call an additional security check
	    						String url = ProfileHelperAO.getUrlParameter(profileBean, info, "source",
	    								null, bandanaManager, "org.ellaria.confluence.html.allowWhitelistedUrls",
	    								"org.ellaria.confluence.html.blacklistDomains");
	
	    						// Profile data is always turned into a string here, using the URL
	    						// that getUrlParameter returned after applying the whitelist and
	    						// blacklist keys.
	    						xmlString = ProfileHelperAO
	    								.retrieveDataFromUrl(info, profileBean, url, settingsManager, i18nResolver,
	    										"org.ellaria.confluence.html")
	    								.toString();
	
	    						if (needFindReplace) {
	    							xmlString = FindReplaceUtilities.findReplace(info, xmlString);
	    						}
	    					} else {
	    						// Invoke the security check only for non profile parameters
	    						ScriptLibCommonBean scriptLibCommonBean = prepareScriptLibBean(info, "source");
	    						// getDataAllowUrl receives a bean carrying the whitelist and
	    						// blacklist config keys for the source parameter and runs before
	    						// the stream is opened.
	    						getDataAllowUrl(scriptLibCommonBean);

	    						//Retrieve from URL
	    						xmlStream = getUrlStream(info, null, source);
	    						
	    						// Without find/replace the raw stream goes on to transform; with
	    						// it the stream is read as text and xmlString is used instead.
	    						if (needFindReplace) {
	    							xmlString = FindReplaceUtilities.findReplace(info, ScriptUtils.getStreamAsString(xmlStream, encoding));
	    						}
	    					}
	                } else {
	                /* figure out how to retrieve XML and do it */
	                switch ( ScriptUtils.getResourceType( source, true ) ) {
	                    // This branch reads a file named by the source minus its first character,
	                    // and applies find/replace unconditionally.
	                    case 1:
	                        xmlString = FindReplaceUtilities.findReplace( info, ScriptUtils
	                        		.getFileAsString( getScriptAsFile( source.substring( 1 ) ), encoding ) );
	                        break;
	    
	                    // This branch opens the source minus its first character as a URL, after
	                    // the same allow/deny check as the profile-miss path.
	                    case 2:
	    
	                        // Invoke the security check only for non profile parameters
	                        ScriptLibCommonBean scriptLibCommonBean = prepareScriptLibBean(info, "source");
	                        getDataAllowUrl(scriptLibCommonBean);
	    
	                        //Retrieve from URL
	                        xmlStream = getUrlStream(info, null, source.substring( 1 ));
	    
	    
	                        // With find/replace the stream is read to a string here; xmlString
	                        // then takes precedence over xmlStream further down.
	                        if (needFindReplace) {
	                            xmlString = FindReplaceUtilities.findReplace( info, ScriptUtils.getStreamAsString(xmlStream, encoding) );
	                        }
	    
	    
	                        break;
	    
	                    // The attachment is read into a string only when find/replace needs it;
	                    // otherwise its stream is passed on directly.
	                    case 4:
	                        if (needFindReplace)
	                            xmlString = FindReplaceUtilities.findReplace(
	                                info,
	                                ScriptUtils.getStreamAsString( getAttachmentAsStream( source,
	                                    info.getContent().toPageContext() ), encoding ) );
	                        else
	                            xmlStream = getAttachmentAsStream( source, info.getContent().toPageContext() );
	    
	                        break;
	    
	                    // The template is looked up by the full source string, with find/replace
	                    // applied.
	                    case 3:
	                        xmlString = FindReplaceUtilities.findReplace( info, getTemplateAsString( info, source ) );
	                        break;
	    
	                    // Any other resource type ends the macro with a localized message.
	                    default:
	                        throw new MacroExecutionException( i18nResolver.getText("org.ellaria.confluence.html.unsupported.xml.resource.type.message-warning") );
	                }
	                }
	            } else {
	            	// XML from an application link is read fully into a string and gets no
	            	// find/replace.
	            	xmlString = ScriptUtils.getStreamAsString(info, 
	            			ScriptUtils.retrieveDataFromAppLink(info, appLink, applinkSrc, getSessionCookie(info, applinkSrc), i18nResolver, "org.ellaria.confluence.html"));
	            }

	            // get stylesheet parameter, override isBodyUsed if necessary
	            String style = info.getMacroParams().getString("style", "");
	            
	            // The stylesheet value is stripped of its first character for the application-link
	            // lookup in the same way as the source.
	            String applinkStyle = "";
	            if(StringUtils.isNotBlank(style)) {
	            	applinkStyle = style.substring(1);
	            }
	            appLink = ScriptUtils.getApplicationLinkFromURL(applinkStyle, applicationLinkService);
	            if(appLink == null) {
		            // get stylesheet/body of macro
		            if ( style.trim().length() == 0 ) {
		                // With no style parameter the body becomes the stylesheet, unless it
		                // already served as the XML, in which case no stylesheet remains and the
		                // macro fails; no find/replace is applied to a stylesheet.
		                if ( isBodyUsed )
		                    throw new MacroExecutionException( i18nResolver.getText("org.ellaria.confluence.html.style.parameter.must.be.provided.message-warning") );
		                else
		                    styleString = ScriptUtils.trim( info.getMacroBody() );
		            } else if (StringUtils.isNotBlank(profileName))  {
		                // retrieve profile data
		                ProfileBean profileBean = manageProfileService
		                		.getProfileBeanForProfileName(profileName);
		                
		                // The same profile applies to both parameters, so profile lookup and
		                // security checks run a second time for the stylesheet.
		                if (profileBean != null) {
			                if (MacroSecurityUtils.isSecurityEnabled(bandanaManager)) {
			                	MacroSecurityUtils.securityCheck(bandanaManager, userAccessor, getMacroName(), info, "profile", null);
		            				}
		            				
		    						// on profile we call an additional security check
		    						String url = ProfileHelperAO.getUrlParameter(profileBean, info, "style",
		    								null, bandanaManager, "org.ellaria.confluence.html.allowWhitelistedUrls",
		    								"org.ellaria.confluence.html.blacklistDomains");
		
		    						// Profile stylesheets stay as streams, unlike profile XML,
		    						// which is turned into a string.
		    						styleStream = ProfileHelperAO
		    								.getUrlStream(info, profileBean, url, settingsManager, i18nResolver,
		    										"org.ellaria.confluence.html");
		    				} else {
		    						// Invoke the security check only for non profile parameters
		    						ScriptLibCommonBean scriptLibCommonBean = prepareScriptLibBean(info, "style");
		    				        // Profile named but not found: the full style string is opened
		    				        // as a URL after the allow/deny check.
		    				        getDataAllowUrl(scriptLibCommonBean);
		
		    				        // get stylesheet as stream
					                styleStream = getUrlStream( info, null, style, false, null);
		    				}
		                	
		                } else {
		                /* figure out how to retrieve stylesheet and do it */
		                switch ( ScriptUtils.getResourceType( style, true ) ) {
		                    // This branch reads a file named by the style minus its first
		                    // character, using the same encoding parameter as the XML.
		                    case 1:
		                        styleString = ScriptUtils
		                        		.getFileAsString( getScriptAsFile( style.substring( 1 ) ), encoding );
		                        break;
		    
		                    // This branch checks the style minus its first character against the
		                    // URL lists and opens it as a stream.
		                    case 2:
		    
		                        // Invoke the security check only for non profile parameters
		                        ScriptLibCommonBean scriptLibCommonBean = prepareScriptLibBean(info, "style");
		                        getDataAllowUrl(scriptLibCommonBean);
		    
		                        // get stylesheet as stream
		                        styleStream = getUrlStream( info, null, style.substring( 1 ), false, null );
		    
		                        break;
		    
		                    case 4:
		                        // This branch opens the attachment named by the full style string
		                        // as a stream.
		                        styleStream = getAttachmentAsStream( style, info.getContent().toPageContext() );
		                        break;
		    
		                    case 3:
		                        // This branch loads the template named by the full style string as
		                        // text.
		                        styleString = getTemplateAsString( info, style );
		                        break;
		    
		                    default:
		                        throw new MacroExecutionException( i18nResolver.getText("org.ellaria.confluence.html.unsupported.xslt.stylesheet.message-warning") );
		                }
	                }
		            } else {
		            	// A stylesheet from an application link stays a stream and is copied to
		            	// memory below.
		            	styleStream = ScriptUtils.retrieveDataFromAppLink(info, appLink, applinkStyle, getSessionCookie(info, applinkStyle), i18nResolver, "org.ellaria.confluence.html");
		            }
	            // transform XML
	            
	          //if Not blank, create Input from String rather than Stream
	            if ( xmlString != null )
	                xmlStream = new ByteArrayInputStream(xmlString.getBytes());
	            // When xmlString was set it replaced any stream, converted with getBytes() in the
	            // platform default charset; either way the content is copied into memory so it can
	            // be reset after validation.
	            if(xmlStream != null) {
	            	xmlStream = getReReadableStream(xmlStream);
	            }	            
            
	            //if Not blank, create Input from String rather than Stream
	            if ( styleString != null )
	                styleStream = new ByteArrayInputStream( styleString.getBytes() );
	            // Same rule for the stylesheet: a string, when present, wins over a stream and is
	            // turned into bytes with the default charset.
	            if(styleStream != null) {
	            	styleStream = getReReadableStream(styleStream);
	            }
	            
	            // Both inputs are parsed once here; each validator resets its in-memory stream so
	            // transform reads it from byte 0.
	            validateExternalEntity(info, xmlStream);
	            validateExternalEntityStyles(info, styleStream);
            
	            // The StreamSource wrappers take the validated streams; transform compiles the
	            // stylesheet first and then reads the XML.
	            return transform( info, new StreamSource( styleStream ),  new StreamSource(xmlStream));
			}  catch (MacroExecutionException exception) {
				// A message that HTMLUtils finds holds a hyperlink tag is shown as the macro
				// output rather than raised.
				if (HTMLUtils.checkForhyperlinkTag(exception.getMessage())) {
					return exception.getMessage();
				} else {
					// Rethrown with the message only; the original cause is not attached.
					throw new MacroExecutionException(exception.getMessage());
				}
			} catch (Exception exception) {
	            // Any other failure is logged with its stack trace and reported with its toString
	            // text.
	            log.error( "Unexpected exception.", exception );
	            throw new MacroExecutionException( "Unexpected program error: " + exception.toString() );
	        } finally {
	            // Both streams, including one that stayed null, are passed to closeInputStream on
	            // every exit path.
	            ScriptUtils.closeInputStream( xmlStream );
	            ScriptUtils.closeInputStream( styleStream );
	        }
	    }
    // prepare ScriptLibCommonBean
    private ScriptLibCommonBean prepareScriptLibBean(MacroInfo macroInfo, String paramType)
			throws MacroExecutionException {
		// Builds the request for getDataAllowUrl: no profile helper, no JSON, the given parameter
		// name, and this plugin's whitelist and blacklist configuration keys.
		ScriptLibCommonBean scriptLibCommonBean = new ScriptLibCommonBean();
		scriptLibCommonBean.setMacroInfo(macroInfo);
		scriptLibCommonBean.setProfileHelper(null);
		scriptLibCommonBean.setParameterName(paramType);
		scriptLibCommonBean.setWantJson(false);
		scriptLibCommonBean.setBandanaManager(bandanaManager);
		scriptLibCommonBean.setConfigKey("org.ellaria.confluence.html.allowWhitelistedUrls");
		scriptLibCommonBean.setBlacklistConfigKey("org.ellaria.confluence.html.blacklistDomains");
		return scriptLibCommonBean;
	}
    
    /**
     * Validate XXE - XML external entity injection -  Styles
     * 
     * @param info
     * @param styleStream
     * @throws MacroExecutionException
     */
    private void validateExternalEntityStyles(MacroInfo info, InputStream styleStream)
			throws MacroExecutionException {
		// SAX check of the stylesheet, run only when secure processing is on; entity lookups go to
		// CustomResolver and parse problems to CustomErrorHandler.
		try {
			boolean disableSecureProcessing = getDisableSecureProcessing(info);
			
            if (!disableSecureProcessing) {
		    	XMLReader xmlReader = XMLReaderFactory.createXMLReader();
		    	xmlReader.setEntityResolver(new CustomResolver());
		    	xmlReader.setErrorHandler(new CustomErrorHandler());
				InputSource is = new InputSource(styleStream);
				xmlReader.parse(is);
				resetSourceStream(styleStream);
			}
		} catch (SAXException e) {
		    // Any SAX failure is reported with the transformer-creation message, not with the
		    // parser's own text.
		    throw new MacroExecutionException( i18nResolver.getText("org.ellaria.confluence.html.error.creating.xslt.transformer.message-warning") );
		} catch (IOException e) {
			throw new MacroExecutionException("External entities are disabled, please contact your system administrator. "
					+ "Exception while validating external entity: " + e.toString());
		}
	}
    
    /**
     * Reset source stream after validating external entity
     * 
     * @param sourceStream
     * @throws IOException
     */
    private void resetSourceStream(InputStream sourceStream) throws IOException {
        // Streams from getReReadableStream are ByteArrayInputStream, which supports reset and,
        // with no mark set, returns to position 0; for example, a 500-byte stylesheet read to its
        // end by the parse goes back to byte 0.
        if (sourceStream.markSupported()) {
        	sourceStream.reset();
        }
    }
    
    
    /**
     * Read stream and create a new one for external entity scan
     * 
     * @param xmlStream
     * @return in-memory copy of the stream content
     * @throws IOException
     */
    private InputStream getReReadableStream(InputStream xmlStream) throws IOException {
        // Reads the whole input into memory and closes the source, so the copy is the only stream
        // left open and the full content is held in memory.
        byte[] bytes = IOUtils.toByteArray(xmlStream);
        ScriptUtils.closeInputStream(xmlStream);
        return new ByteArrayInputStream(bytes);
    }

    /**
     * Validate XXE - XML external entity injection
     * 
     * @param info
     * @param xmlStream
     * @throws Exception
     */
    private void validateExternalEntity(MacroInfo info, InputStream xmlStream) throws Exception  {

        // DOM check of the XML, skipped when secure processing is disabled; parser configuration,
        // SAX and I/O failures each become a MacroExecutionException.
        try {
        	boolean disableSecureProcessing = getDisableSecureProcessing(info);
            
        	if (!disableSecureProcessing) {
	            disAllowExternalEntity(xmlStream);
	            resetSourceStream(xmlStream);
			}
        } catch (ParserConfigurationException e) {
            throw new MacroExecutionException("Exception while validating XML: " + e.toString());
        } catch (SAXException e) {
            throw new MacroExecutionException("Exception while validating XML: " + e.toString());
        } catch (IOException e) {
            throw new MacroExecutionException("External entities are disabled, please contact your system administrator. "
            		+ "Exception while validating external entity: " + e.toString());
        } 
	}

    /**
     * Get the value for Disable secure processing either from global or local
     * 
     * @param info
     * @throws MacroExecutionException
     */
    private boolean getDisableSecureProcessing(MacroInfo info) throws MacroExecutionException {
    	// The global setting wins; the per-macro disablesecureprocessing parameter is read only
    	// when the global one is off.
    	boolean disableSecureProcessing = getGlobalDisableSecureProcessing();
    	
        if(!disableSecureProcessing) {
        	disableSecureProcessing = ScriptUtils.getBoolean( "disablesecureprocessing", false, info );
        	
			if (disableSecureProcessing) {
	    		// The local request only takes effect if this security check returns true; for
	    		// example, global off, parameter true and a failed check give false, so validation
	    		// still runs. This method is called up to three times per execution, and each call
	    		// repeats the check.
	    		disableSecureProcessing =  MacroSecurityUtils.securityCheck(bandanaManager, userAccessor, getMacroName(), info, "disableSecureProcessing", null); 
			}
		}

		return disableSecureProcessing;
	}


    /**
     * Validate XXE - XML external entity injection
     * 
     * @param inStream
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     */
	private void disAllowExternalEntity(InputStream inStream) throws ParserConfigurationException, SAXException, IOException {
		// Uses a default DocumentBuilderFactory; the parsed document is discarded, since only the
		// parse and its resolver and error callbacks matter.
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    	builder.setEntityResolver(new CustomResolver());
    	builder.setErrorHandler(new CustomErrorHandler());
    	InputSource is = new InputSource(inStream);
        builder.parse(is);
	}

	/**
     * Transform the XML using the specified stylesheet
     *
     * @param info
     * @param styleSource
     * @param xmlSource
     * @return String with the HTML generated
     */
    protected String transform( MacroInfo info, StreamSource styleSource, StreamSource xmlSource ) throws MacroExecutionException {
        StringWriter out;
        StreamResult result;
        Transformer transformer;
        XsltErrorListener errorListener;

        // create StreamResult object to hold results
        out = new StringWriter();
        // All transform output collects in this StringWriter and is read only after transform
        // returns.
        result = new StreamResult( out );

        /* get parameters common to XSLT macro and transformer */
        String xsltVersion = info.getMacroParams().getString("xsltVersion", "1.0");
        // Only the exact strings "2.0" and "3.0" select Saxon; the default "1.0" or any other
        // value, such as "2", uses the JAXP default factory.
        log.debug("Selected XSLT Version: " + xsltVersion);
        boolean head = ScriptUtils.getBoolean("head", false, info);
        boolean showErrors = ScriptUtils.getBoolean("showerrors", false, info);
        // "wiki" and "xhtml" are matched case-insensitively; any other output value is treated as
        // HTML.
        String output = info.getMacroParams().getString("output", "html");
        boolean xhtml = output.equalsIgnoreCase("xhtml");
        boolean wiki = output.equalsIgnoreCase("wiki");
		// Null when the parameter is absent; handed to the listener before the transform runs.
		String errorLevel = info.getMacroParams().getString("errorLevel", null);

        // create transformer
        transformer = null;
        errorListener = new XsltErrorListener();

        try {
        	// if the XSLT 2 or XSLT 3 is selected then use the factory for Saxon
    		if (StringUtils.isNotBlank(xsltVersion) && Arrays.asList("3.0", "2.0").contains(xsltVersion)) {
    			// Saxon's factory is created directly rather than through JAXP lookup.
    			TransformerFactory factory = new TransformerFactoryImpl();
                if(!getDisableSecureProcessing(info)) {
	                // Secure processing, the custom URI resolver and the error listener are set
	                // only when secure processing is not disabled; otherwise factory defaults
	                // apply.
	                factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
	                factory.setURIResolver(new CustomUriResolver());
	                factory.setErrorListener(errorListener);
                }
				// Compiling the stylesheet consumes styleSource, which is why it had to be reset
				// after validation.
				transformer = factory.newTransformer(styleSource);
			} else {
				TransformerFactory factory = TransformerFactory.newInstance();
                if(!getDisableSecureProcessing(info)) {
			        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
	                factory.setURIResolver(new CustomUriResolver());
	                factory.setErrorListener(errorListener);
                }
		        transformer = factory.newTransformer(styleSource);
			}
        }
        catch (TransformerConfigurationException exception) {
            // Compile failures are wrapped with the exception text in the message.
            throw new MacroExecutionException("Error creating XSLT transformer. " + exception.toString());
        }
        catch (TransformerFactoryConfigurationError exception) {
            throw new MacroExecutionException("Error creating XSLT transformer. " + exception.toString());
        }

        // did we really get a transformer?
        if ( transformer == null ) {
            log.debug( "Error creating transformer." );
            // A factory that returns null instead of throwing still ends with a localized error.
            throw new MacroExecutionException( i18nResolver.getText("org.ellaria.confluence.html.error.creating.xslt.transformer.message-warning") );
        }

        // set error listener, used to accumulate errors
        errorListener.setErrorLevel(errorLevel); // set error level
        // The same listener instance also receives runtime messages, so compile and runtime errors
        // build one list.
        transformer.setErrorListener( errorListener );

        /* set transformer parameters for passed-in parameters */
        setTransformerParameters( info, transformer );

        /* transform XML to result (and catch exceptions and error listener instance) */
        boolean wasTransformSuccessful = true;
        try {
            // The XML stream is read here, from the start thanks to the earlier reset.
            transformer.transform( xmlSource, result );
        }
        catch (TransformerException exception) {
            log.debug( "Expected XSLT transformer exception: {}", exception.toString() );
            // A TransformerException is not rethrown: the method still returns, with the
            // listener's error list as output.
            wasTransformSuccessful = false;
        }
        catch (Exception exception) {
            log.debug( "Unexpected XSLT transformer exception", exception );
            // Any other exception stops the macro and carries its toString text.
            throw new MacroExecutionException( "Unexpected XSLT transformer error: " + exception.toString() );
        }

        /* handle the output and return the result of the transform */
        StringBuilder builder = new StringBuilder();

        if ( wasTransformSuccessful ) {
            // Wiki output is rendered by subRenderer; XHTML has tags removed under the head flag,
            // is rendered, then sanitised; HTML is sanitised first and then has tags removed.
            log.debug( "transformed content with output {}, out: {}", output, out );

            // handle wiki output
            if ( wiki )
                builder.append( subRenderer.render(out.toString(), info.getConversionContext().getPageContext(), RENDER_MODE_WIKI ) );

            // handle XHTML
            else if ( xhtml )

                //Post-RegEx check for HTML sanitisation
                builder.append(HTMLUtils.validateAndSanitizeXsltMacroXss(info, render(info, ScriptUtils.removeSpecificHtmlTags(out.toString(), head)), bandanaManager, userAccessor, getMacroName(), i18nResolver));

            // handle HTML output
            else

                builder.append(ScriptUtils.removeSpecificHtmlTags(HTMLUtils.validateAndSanitizeXsltMacroXss(info, out.toString(), bandanaManager, userAccessor, getMacroName(), i18nResolver),head) );

            // should we show errors?
            if ( showErrors )
                builder.append(generateErrorHtml(info, errorListener.getErrorList())) ;

        } else {

            // show errors
            builder.append(generateErrorHtml(info, errorListener.getErrorList()));
            // After a failed transform the output is the error list plus a div naming the
            // listener's error level.
            builder.append("<div class=\"error\"><span class=\"error\">XSLT transformer was terminated with error level: ").append(errorListener.getErrorLevel()).append(".</span></div>");

        }

        // On success the errors appear only when showerrors is true.
        return builder.toString();
    }


    
    /**
     * Generate the transformation errors.
     */
    protected String generateErrorHtml(MacroInfo info, List<String> errorList) {
        // handle error reporting
        if ( errorList.size() > 0 ) {
            // Errors are wrapped in a noformat wiki macro, one per line; two errors A and B give
            // "{noformat:title=XSLT transformer errors}\nA\nB\n{noformat}", which is then
            // rendered.
            StringBuilder builder = new StringBuilder();
            builder.append("{noformat:title=XSLT transformer errors}\n");

            // write each error
            for ( String line : errorList )
                builder.append(line).append('\n');

            // return error output
            builder.append("{noformat}");
            return subRenderer.render( builder.toString(), info.getConversionContext().getPageContext(), RENDER_MODE_WIKI );
        }
        // An empty list adds nothing, so a clean run with showerrors on looks the same as one with
        // it off.
        return  "";
    }

    /*
     * Set transformer parameters from named macro parameters. Ignore parameters already used by the macro,
     * or starting with ":" (such as ":on"). Ignore parameters with a blank name.
     */
    @SuppressWarnings("unchecked")
    protected void setTransformerParameters( MacroInfo info, Transformer transformer ) throws MacroExecutionException {
        // Every macro parameter key is a candidate stylesheet parameter unless filtered out below.
        Set<String> keySet = (Set<String>)info.getMacroParamsMap().keySet();
        for ( String key : keySet ) {
            if ( key == null )
                continue;
            // Keys starting with ":" and the "@body" key are skipped before trimming.
            if ( ! key.startsWith( ":" ) && ! key.equals("@body") ) {
                // don't set blank-named parameters
                key = key.trim();
                // Keys that are blank after trimming are skipped; the trimmed key is also the one
                // used for the value lookup below.
                if ( key.equals("") )
                    continue;
                // don't set macro parameters as stylesheet parameters
                if ( key.equalsIgnoreCase("style" ) )
                    continue;
                if ( key.equalsIgnoreCase("source" ) )
                    continue;
                if ( key.equalsIgnoreCase("output") )
                    continue;
                if ( key.equalsIgnoreCase("head") )
                    continue;
                if ( key.equalsIgnoreCase("encoding") )
                    continue;
                if (key.equalsIgnoreCase("user" )) {
                    continue;
                }
                if (key.equalsIgnoreCase("password")) {
                    continue;
                }
                if (key.equalsIgnoreCase("showErrors")) {
                    continue;
                }
                if (key.equalsIgnoreCase("errorLevel")) {
                    continue;
                }
                // This prefix test is case-sensitive, unlike the name tests above; keys not
                // listed, such as profile, xsltVersion or disablesecureprocessing, reach the
                // stylesheet as parameters.
                if (key.startsWith("atlassian-")) {
                    continue;
                }
                
                // set parameter value on transformer using Object
                String value = info.getMacroParamsMap().get( key );
                log.debug( "Parameter key: {}, value: {}", key, value );
                // The lookup uses the trimmed key, so a key stored with surrounding spaces finds
                // null and is not set; null values are never passed.
                if ( value != null ) {
                    try {
                        // Values go in as strings; any failure stops the macro with the key and
                        // value in the message.
                        transformer.setParameter( key, value );
                    } catch ( Exception exception ) {
                        if ( log.isDebugEnabled() )
                            log.debug( exception.getMessage() );
                        throw new MacroExecutionException( "Error setting transform parameter: " + key + ", with value: " + value + ". " + "Error was: " + exception.toString() );
                    }
                }
            }
        }
    }

    // Bandana

    protected boolean getGlobalDisableSecureProcessing() {
        // Only the exact stored string "on" counts; a missing value or any other text gives false.
        boolean result = "on".equals(bandanaManager.getValue(bandanaContext, "org.ellaria.confluence.html.disableSecureProcessing"));
       
        log.debug("Global disableSecureProcessing on: {}", result);
       
        return result;

    }

}
