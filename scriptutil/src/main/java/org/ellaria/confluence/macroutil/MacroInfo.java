package org.ellaria.confluence.macroutil;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.filters.ServletContextThreadLocal;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * One call of a macro: its parameters, its body, the context it renders in and the request that
 * asked for the page.
 */
public class MacroInfo {

	private final Map<String, String> macroParamsMap;
	private final MacroParameterStorage macroParams;
	private final String macroBody;
	private final ConversionContext conversionContext;

	public MacroInfo(Map<String, String> params, String body, ConversionContext conversionContext) {
		// A null map becomes an empty one, so callers never see null. A map that is given is kept
		// rather than copied, and the parameter storage below reads that same map, so a change
		// made through getMacroParamsMap also shows in getMacroParams.
		this.macroParamsMap = (params == null) ? new LinkedHashMap<String, String>() : params;
		this.macroParams = new MacroParameterStorage(this.macroParamsMap);
		this.macroBody = (body == null) ? "" : body;
		this.conversionContext = conversionContext;
	}

	/**
	 * The parameters, read with a type and a default.
	 */
	public MacroParameterStorage getMacroParams() {
		return macroParams;
	}

	public Map<String, String> getMacroParamsMap() {
		return macroParamsMap;
	}

	/**
	 * The body, "" when the macro has none.
	 */
	public String getMacroBody() {
		return macroBody;
	}

	public ConversionContext getConversionContext() {
		return conversionContext;
	}

	/**
	 * The page or other content the macro is on; null when it renders outside of content.
	 */
	public ContentEntityObject getContent() {
		return (conversionContext == null) ? null : conversionContext.getEntity();
	}

	/**
	 * The request being answered; null when the macro renders outside of a request.
	 */
	public HttpServletRequest getRequest() {
		// The request is read from the current thread on each call, not kept. It is only there on
		// the thread that handles the request.
		return ServletContextThreadLocal.getRequest();
	}

	/**
	 * The parameters of the request; null when there is no request.
	 */
	public RequestParameterStorage getRequestParams() {
		HttpServletRequest request = getRequest();
		// Each call builds a new storage that holds the parameters as they are at that moment.
		return (request == null) ? null : new RequestParameterStorage(request);
	}

	/**
	 * The attributes of the request, which live as long as the request; null when there is none.
	 */
	public RequestAttributeStorage getRequestAttributes() {
		HttpServletRequest request = getRequest();
		return (request == null) ? null : new RequestAttributeStorage(request);
	}

	public ConfluenceUser getCurrentUser() {
		// The user is read from the current thread on each call.
		return AuthenticatedUserThreadLocal.get();
	}
}
