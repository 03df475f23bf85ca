/*
 * Confirms the user's identity for Confluence secure administrator (web sudo) access by posting
 * the login form to the authenticate action. It then either marks the attempt as failed or takes
 * session information from the client's cookies.
 */
package org.ellaria.confluence.cli.requesthelpers;

import java.util.HashMap;
import java.util.Map;

import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.DefaultRemoteClient;
import org.ellaria.common.cli.requesthelpers.DefaultRequestHelper;
import org.ellaria.common.cli.requesthelpers.SharedAuthenticationHelper;

public class AuthenticationHelper extends SharedAuthenticationHelper {

    public AuthenticationHelper(DefaultRemoteClient client) {
        super(client);
    }

    public void webSudoLoginRequest(String password) throws CliClient.ClientException, CliClient.RemoteRestException {

        Map<String, String> parameters = new HashMap<>();
        parameters.put("password", client.getPassword());
        parameters.put("authenticate", "Confirm");
        parameters.put("destination", "/admin");
        // The method, content type and form fields are all set on this helper before the request,
        // and the post data is cleared so that only the form fields describe it.
        setRequestType(DefaultRequestHelper.RequestType.POST);
        setContentType(DefaultRequestHelper.RequestContentType.HTML);
        setParameters(parameters);
        setPostData((String) null);

        String request = getWebSudoRequest();
        makeRequest(request);
        // The password was not accepted if the browser was redirected to a permission-violation
        // page or if the response still contains the websudo form. Cookies are read only on
        // success.
        if (getResponseUrl().toString().contains("permissionViolation") || getResponseData().contains("class=\"websudo\"")) {
            webSudoFailed = true;
        } else {
            setInformationFromCookies(client.getCookieManager());
        }
    }

    @Override
    public String getWebSudoRequest() {
        return  "/doauthenticate.action";
    }

}
